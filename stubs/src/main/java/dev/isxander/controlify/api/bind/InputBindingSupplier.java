// Stand-in for Controlify's InputBindingSupplier: a registered binding, read per controller.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;
import java.util.Set;
import net.minecraft.resources.Identifier;

public record InputBindingSupplier(Identifier id, Set<BindContext> contexts) {
	public InputBinding on(ControllerEntity controller) { return new InputBinding(this, controller); }
}
