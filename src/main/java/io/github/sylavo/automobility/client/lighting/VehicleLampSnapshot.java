/*
 * Holds the light mode, signal mode, blink phase, and brake and reverse flags, read together from
 * an AutomobileEntity by capture.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.Objects;

/** One frame's immutable view of the vehicle's externally visible lamp state. */
public record VehicleLampSnapshot(
        VehicleLightMode lightMode, VehicleSignalMode signalMode, boolean signalLit,
        boolean brakeLit, boolean reverseLit
) {
    public VehicleLampSnapshot {
        // Both modes must be present; the flags have no null case.
        Objects.requireNonNull(lightMode);
        Objects.requireNonNull(signalMode);
    }

    public VehicleLampSnapshot(VehicleLightMode lightMode, VehicleSignalMode signalMode, boolean signalLit) {
        // Brake and reverse are left unlit.
        this(lightMode, signalMode, signalLit, false, false);
    }

    public static VehicleLampSnapshot capture(AutomobileEntity car) {
        return new VehicleLampSnapshot(car.getEffectiveVehicleLightMode(), car.getVisibleVehicleSignalMode(),
                car.vehicleVisibleSignalLit(), car.vehicleBrakeLightsLit(), car.vehicleReverseLightsLit());
    }

    /** Whether any position, signal, brake or reverse lamp may be lit. */
    public boolean hasPotentialSmallLight() {
        // A signal mode other than OFF counts even while its blink phase is dark.
        return lightMode.hasPositionLights() || signalMode != VehicleSignalMode.OFF
                || brakeLit || reverseLit;
    }
}
