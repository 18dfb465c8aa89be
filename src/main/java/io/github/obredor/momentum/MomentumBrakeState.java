package io.github.obredor.momentum;

/** Shared brake state for Momentum's client systems. */
public class MomentumBrakeState {
    public static volatile boolean rawBrakeHeld = false;
    public static volatile boolean brakeHeld = false;

    /**
     * Stores the raw brake input and the brake state filtered by whether
     * Momentum is active. The raw value is written first.
     */
    public static void sampleInput(boolean rawBrakeHeld, boolean momentumFilteringActive) {
        // Raw is written first, so a reader can briefly see the new raw value with the old
        // filtered one.
        MomentumBrakeState.rawBrakeHeld = rawBrakeHeld;
        // Filtered brake is true only when Momentum filtering is active and raw brake is held.
        MomentumBrakeState.brakeHeld = momentumFilteringActive && rawBrakeHeld;
    }

    public static float brakeZoomOffset = 0.0f;

    /** Shared brake-zoom display state. */
    public static final BrakeZoomDisplayState brakeZoomDisplay = new BrakeZoomDisplayState();
}
