/*
 * Answers the platform's controller queries from Controlify: the current input mode, and whether
 * each driving binding is digitally held on the controller in use.
 */
package io.github.sylavo.automobility.fabric.controller.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.InputBindingSupplier;

import io.github.sylavo.automobility.platform.Platform;

/** Controller state through Controlify: the driving bindings and whether a controller is in use. */
public final class ControlifyController implements Platform.Controller {
	/**
	 * These are set by binding registration. While one is still null, its query returns false.
	 */
	public static InputBindingSupplier accelerateBinding, brakeBinding, driftBinding;

	@Override
	public boolean inControllerMode() {
		return ControlifyApi.get().currentInputMode().isController();
	}

	@Override public boolean accelerating() { return held(accelerateBinding); }
	@Override public boolean braking() { return held(brakeBinding); }
	@Override public boolean drifting() { return held(driftBinding); }

	private static boolean held(InputBindingSupplier binding) {
		// The result is also false when Controlify has no current controller.
		return binding != null && ControlifyApi.get().getCurrentController().map(c -> binding.on(c).digitalNow()).orElse(false);
	}
}
