package io.github.obredor.momentum;

/** Decides when a brake press must not start a burnout. */
public final class BurnoutBrakePolicy {
    private BurnoutBrakePolicy() {}

    /**
     * True when the brake is held while moving forward and no other owner,
     * running burnout, acceleration or unsafe drift is involved.
     */
    public static boolean suppressStart(boolean enabled, boolean externalOwner,
                                        boolean alreadyBurning, boolean accelerating,
                                        boolean interactionPassedBase,
                                        boolean rawBrakeHeld, float forwardSpeed,
                                        boolean drifting) {
        // All eight conditions must hold. Speed must exceed 0.05, so at rest or when reversing the
        // brake never suppresses a start.
        return enabled && !externalOwner && !alreadyBurning && !accelerating
                && interactionPassedBase && rawBrakeHeld && forwardSpeed > 0.05
                && !drifting;
    }
}
