/*
 * Holds one profile while it is previewed and decides whether it may be applied. Availability is a
 * plain equality check against the current saved list. Profiles compare by their normalized
 * components, so any edit to the stored copy makes this preview unavailable. compare lists which
 * visible settings differ from a car's current ones, and count totals them.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.util.List;
import java.util.Objects;

/**
 * One profile under review. It can be applied only while the saved list still holds it unchanged
 * and the caller allows it.
 */
public final class VehicleProfilePreview {
    private final VehicleConfigurationProfile profile;

    public VehicleProfilePreview(VehicleConfigurationProfile profile) {
        this.profile = Objects.requireNonNull(profile);
    }

    public VehicleConfigurationProfile profile() { return profile; }

    /** False once the profile was edited or deleted since the preview opened. */
    public boolean available(List<VehicleConfigurationProfile> profiles) {
        // contains uses record equality, so a profile saved again with identical values still
        // counts as available.
        return profiles.contains(profile);
    }

    public boolean canApply(List<VehicleConfigurationProfile> profiles, boolean allowed) {
        return allowed && available(profiles);
    }

    /** The profile to apply, or null when it may not be applied now. */
    public VehicleConfigurationProfile confirm(List<VehicleConfigurationProfile> profiles, boolean allowed) {
        return canApply(profiles, allowed) ? profile : null;
    }

    /** Which shown settings the profile would change on a car whose settings are current. */
    public Differences compare(VehicleConfigurationProfile current) {
        // Only these eight settings are compared; the name and lockSignalConfirmation are not.
        return new Differences(current.lights() != profile.lights(),
                current.engine().automaticStart() != profile.engine().automaticStart(),
                current.engine().idleShutdownSeconds() != profile.engine().idleShutdownSeconds(),
                current.engine().lightsWithEngine() != profile.engine().lightsWithEngine(),
                current.feedback() != profile.feedback(),
                current.signalAutoCancel() != profile.signalAutoCancel(),
                current.comfortSignals() != profile.comfortSignals(),
                current.drivingMode() != profile.drivingMode());
    }

    public record Differences(boolean lights, boolean autoStart, boolean idleDelay, boolean linked,
            boolean feedback, boolean autoCancel, boolean comfort, boolean drivingMode) {
        /** The driving mode counts only where it is shown. */
        public int count(boolean includeDrivingMode) {
            int count = 0;
            for (boolean changed : new boolean[] {lights, autoStart, idleDelay, linked, feedback, autoCancel, comfort})
                if (changed) count++;
            // With lights and driving mode changed, count(false) is 1 and count(true) is 2.
            return includeDrivingMode && drivingMode ? count + 1 : count;
        }
    }
}
