// Stand-in for Controlify's InputBindingBuilder: the id, name, category, contexts and radial entry of a new binding.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class InputBindingBuilder {
	Identifier id;
	Component name, category;
	Set<BindContext> contexts = Set.of();
	boolean radial;

	public InputBindingBuilder id(Identifier id) { this.id = id; return this; }
	public InputBindingBuilder name(Component name) { this.name = name; return this; }
	public InputBindingBuilder category(Component category) { this.category = category; return this; }
	public InputBindingBuilder allowedContexts(BindContext... contexts) { this.contexts = Set.of(contexts); return this; }
	public InputBindingBuilder radialCandidate(Identifier icon) { this.radial = true; return this; }
	public InputBindingBuilder radialCandidate(boolean radial) { this.radial = radial; return this; }

	/** The binding this builder describes; the id is required. */
	public InputBindingSupplier build() {
		if (id == null) throw new IllegalStateException("Binding has no id");
		return new InputBindingSupplier(id, name != null ? name : Component.translatable(id.toLanguageKey("controlify.binding")),
				category, contexts, radial);
	}
}
