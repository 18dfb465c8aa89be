/*
 * Normalizes a saved settings profile as it is built. Every instance holds a stripped, valid name,
 * sanitized engine settings, feedback without the horn, and a driving mode. Record equality
 * compares these normalized values, so profiles that differ only in spaces around the name are
 * equal.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

import java.util.Objects;

/**
 * A named snapshot of a car's settings, kept on this client. The name is trimmed and must be 1 to
 * 32 characters without control characters; horn feedback is stored without the horn, as the
 * server strips it anyway. A missing driving mode, as in older files, reads as INHERIT.
 */
public record VehicleConfigurationProfile(String name, VehicleEngineSettings engine, VehicleLightMode lights,
        VehicleAccessState.Feedback feedback, boolean signalAutoCancel, boolean comfortSignals,
        boolean lockSignalConfirmation, VehicleDrivingMode drivingMode) {
    private static final int MAX_NAME_LENGTH = 32;

    public VehicleConfigurationProfile {
        // Stripping comes before the checks, so a blank name fails as empty and the length limit
        // counts only the trimmed text.
        name = Objects.requireNonNull(name, "name").strip();
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH || name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid profile name");
        engine = Objects.requireNonNull(engine, "engine").sanitized();
        // The lights mode is only checked for null; it is kept as given.
        Objects.requireNonNull(lights, "lights");
        feedback = Objects.requireNonNull(feedback, "feedback").withoutHorn();
        if (drivingMode == null) drivingMode = VehicleDrivingMode.INHERIT;
    }
}
