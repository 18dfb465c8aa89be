/*
 * Tracks, per bound driver, whether the core drift key's release belongs to this handoff. Each
 * tick runs beforeDriftTick then afterDriftTick. A tick with the feature disabled marks the core
 * as selected. The next enabled tick claims ownership if the vehicle is compatible and the key was
 * held. Binding a different driver wipes all flags.
 */
package io.github.obredor.momentum;

/** Tracks whether the core drift handling owns the release of the current drift. */
public final class CoreDriftReleaseHandoff {
    private Object driver;
    private boolean coreWasSelected;
    private boolean coreOwnsRelease;

    public boolean bindDriver(Object candidate) {
        // Identity, not equals, decides a change; rebinding null still clears the flags but
        // returns false.
        boolean changed = candidate != driver;
        if (changed || candidate == null) {
            driver = candidate;
            coreWasSelected = false;
            coreOwnsRelease = false;
        }
        return changed;
    }

    public boolean isBoundDriver(Object candidate) {
        return candidate != null && candidate == driver;
    }

    public boolean beforeDriftTick(boolean enabled, boolean compatibleVehicle,
                                   boolean coreWasHeld, boolean coreIsHeld) {
        if (driver == null) {
            coreWasSelected = false;
            coreOwnsRelease = false;
            return false;
        }
        if (!enabled) {
            coreWasSelected = true;
            coreOwnsRelease = false;
            return false;
        }
        // A disabled tick's selection counts only for the very next enabled tick, since
        // coreWasSelected is cleared right after.
        boolean candidate = coreWasSelected && compatibleVehicle && coreWasHeld;
        if (candidate) coreOwnsRelease = true;
        coreWasSelected = false;
        if (!compatibleVehicle) coreOwnsRelease = false;
        // True only on the held-to-released edge while owning.
        return coreOwnsRelease && coreWasHeld && !coreIsHeld;
    }

    public boolean coreOwnsRelease() {
        return coreOwnsRelease;
    }

    public void afterDriftTick(boolean compatibleVehicleIsDrifting) {
        if (!compatibleVehicleIsDrifting) coreOwnsRelease = false;
    }
}
