/*
 * Hooks into Controlify's entrypoint lifecycle and does all its work in pre-init. It checks which
 * public API family is loaded. Only for the modern family does it register the driving bindings
 * through the adapter and then install a Controlify-backed controller on the platform. Init and
 * controller discovery need nothing.
 */
package io.github.sylavo.automobility.fabric.controller.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.platform.Platform;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The "controlify" entrypoint. Only the modern API family is supported; with any other the
 * bindings are left out and the keyboard controls remain.
 */
public final class ControlifyCompat implements ControlifyEntrypoint {
	/** The bindings this mod registered, filled by the adapter. */
	public static final Set<InputBindingSupplier> AUTOMOBILITY_BINDINGS = new LinkedHashSet<>();

	@Override
	public void onControlifyPreInit(PreInitContext context) {
		ControlifyApiFamily family = ControlifyApiFamily.detect(getClass().getClassLoader());
		// Returning here leaves the platform's default controller in place, and that controller
		// never reports controller mode.
		if (family != ControlifyApiFamily.MODERN) {
			Automobility.LOG.warn("Unsupported Controlify public API ({}); Automobility controller bindings disabled", family);
			return;
		}
		// The adapter is expected to fill AUTOMOBILITY_BINDINGS and the binding fields that
		// ControlifyController reads.
		new ModernControlifyAdapter().onControlifyPreInit(context);
		// Installed only once the bindings exist, so the HUD never asks a half-set-up integration.
		Platform.get().setController(new ControlifyController());
	}

	@Override
	public void onControlifyInit(InitContext context) {}

	@Override
	public void onControllersDiscovered(ControlifyApi controlify) {}
}
