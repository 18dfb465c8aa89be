// Stand-in for Controlify's ControlifyApi: the input mode and the current controller.
package dev.isxander.controlify.api;

import dev.isxander.controlify.Controlify;
import dev.isxander.controlify.controller.ControllerEntity;
import java.util.Optional;

public interface ControlifyApi {
	static ControlifyApi get() { return Controlify.instance(); }

	InputMode currentInputMode();

	Optional<ControllerEntity> getCurrentController();

	enum InputMode {
		KEYBOARD_MOUSE, CONTROLLER;

		public boolean isController() { return this == CONTROLLER; }
	}
}
