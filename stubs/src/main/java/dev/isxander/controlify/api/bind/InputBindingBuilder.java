// Stand-in for Controlify's InputBindingBuilder: the id and contexts of a new binding (nothing here shows its name, category or radial entry).
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class InputBindingBuilder {
	private Identifier id;
	private Set<BindContext> contexts = Set.of();

	public InputBindingBuilder id(Identifier id) { this.id = id; return this; }
	/**
	 * Name, category and radial settings are ignored here; Controlify's builder stores the name
	 * and category for display.
	 */
	public InputBindingBuilder name(Component name) { return this; }
	public InputBindingBuilder category(Component category) { return this; }
	public InputBindingBuilder allowedContexts(BindContext... contexts) { this.contexts = Set.of(contexts); return this; }
	public InputBindingBuilder radialCandidate(Identifier icon) { return this; }
	public InputBindingBuilder radialCandidate(boolean radial) { return this; }

	/** The binding this builder describes; the id is required. */
	public InputBindingSupplier build() {
		if (id == null) throw new IllegalStateException("Binding has no id");
		return new InputBindingSupplier(id, contexts);
	}
}
