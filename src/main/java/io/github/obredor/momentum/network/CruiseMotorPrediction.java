/*
 * Holds a replaceable function that gives a car's predicted cruise-motor target; until install is
 * called it returns NaN for every car.
 */
package io.github.obredor.momentum.network;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.function.ToDoubleFunction;

/** Late-bound source of the predicted cruise-motor target. */
public final class CruiseMotorPrediction {
    private static ToDoubleFunction<AutomobileEntity> target = car -> Double.NaN;

    private CruiseMotorPrediction() {}

    public static void install(ToDoubleFunction<AutomobileEntity> value) { target = value; }
    public static double targetFor(AutomobileEntity car) { return target.applyAsDouble(car); }
}
