// Stand-in for Controlify's InputBinding: a binding's state on one controller, live only while one of its contexts is.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.controller.ControllerEntity;
import net.minecraft.client.Minecraft;

public final class InputBinding {
	private final InputBindingSupplier binding;
	private final ControllerEntity controller;

	InputBinding(InputBindingSupplier binding, ControllerEntity controller) {
		this.binding = binding;
		this.controller = controller;
	}

	private boolean live() {
		return binding.contexts().isEmpty() || binding.contexts().stream().anyMatch(c -> c.isActive(Minecraft.getInstance()));
	}

	public boolean digitalNow() { return live() && controller.held(binding.id()); }

	public boolean justPressed() { return live() && controller.justPressed(binding.id()); }
}
