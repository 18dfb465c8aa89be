/*
 * Entry point that picks the Controlify adapter for the detected API family and forwards pre-init
 * to it. It first clears the ready flag and installs an empty input source, so with an unsupported
 * API nothing is ever polled. The legacy adapter is created from its class name through the family
 * helper. The flag is set only after the chosen adapter's pre-init returns.
 */
package io.github.obredor.momentum.controlify;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;

import io.github.sylavo.automobility.fabric.controller.controlify.ControlifyApiFamily;
import io.github.obredor.momentum.Momentum;
import io.github.obredor.momentum.MomentumControllerInput;

public final class MomentumControlifyCompat implements ControlifyEntrypoint {
    /**
     * If the adapter's pre-init throws, this stays false.
     */
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onControlifyPreInit(PreInitContext context) {
        initialized = false;
        MomentumControllerInput.install(MomentumControllerInput::none);
        ControlifyApiFamily family = ControlifyApiFamily.detect(getClass().getClassLoader());
        if (family == ControlifyApiFamily.UNSUPPORTED) {
            Momentum.LOGGER.warn("Unsupported Controlify public API; Momentum controller integration disabled. " +
                "Keyboard controls remain available.");
            return;
        }
        ControlifyEntrypoint adapter = family == ControlifyApiFamily.MODERN
            ? new ModernMomentumControlifyAdapter()
            : ControlifyApiFamily.createLegacyAdapter(
                "io.github.obredor.momentum.controlify.LegacyMomentumControlifyAdapter",
                getClass().getClassLoader(),
                ControlifyEntrypoint.class);
        adapter.onControlifyPreInit(context);
        initialized = true;
        Momentum.LOGGER.info("MOMENTUM_CONTROLIFY_READY family={} bindings=4", family);
    }

    @Override
    public void onControlifyInit(InitContext context) {}

    @Override
    public void onControllersDiscovered(ControlifyApi controlify) {}
}
