/*
 * Maps Iris presence, API availability and a three-state pipeline flag to a pass: without Iris the
 * result is MAIN, with no API or a null flag it is API_UNAVAILABLE, and otherwise true gives
 * SHADOW and false gives MAIN.
 */
package io.github.sylavo.automobility.client.lighting;

/** Decides which Iris pass is being rendered. */
public final class VehicleRenderPassPolicy {
    private VehicleRenderPassPolicy() {
    }

    public enum Pass {
        MAIN,
        SHADOW,
        API_UNAVAILABLE
    }

    public static Pass evaluate(
            boolean irisInstalled, boolean apiAvailable, Boolean pipelineCallbackKnown
    ) {
        if (!irisInstalled) return Pass.MAIN;
        if (!apiAvailable || pipelineCallbackKnown == null) return Pass.API_UNAVAILABLE;
        return pipelineCallbackKnown ? Pass.SHADOW : Pass.MAIN;
    }
}
