// Stand-in for Controlify's InputBindingSupplier: a registered binding, read per controller.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.controller.ControllerEntity;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record InputBindingSupplier(Identifier id, Component name, Component category, Set<BindContext> contexts, boolean radial) {
	public InputBinding on(ControllerEntity controller) { return new InputBinding(this, controller); }
}
