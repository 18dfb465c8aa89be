/*
 * Remembers one car, world and driver by reference so cruise can be checked against, and dropped
 * when, any of them changes.
 */
package io.github.obredor.momentum;

/** Binds cruise to one whole (car, world, driver) tuple. */
public final class CruiseVehicleContext {
    private Object car;
    private Object world;
    private Object driver;

    public void bind(Object actualCar, Object actualWorld, Object actualDriver) {
        if (actualCar == null || actualWorld == null || actualDriver == null) {
            throw new IllegalArgumentException("Cruise requires a car, world and driver");
        }
        car = actualCar;
        world = actualWorld;
        driver = actualDriver;
    }

    public boolean matches(Object actualCar, Object actualWorld, Object actualDriver) {
        // All three are compared by identity, and an unbound context never matches, even if every
        // argument is null.
        return car != null && car == actualCar && world == actualWorld && driver == actualDriver;
    }

    public boolean differs(Object actualCar, Object actualWorld, Object actualDriver) {
        // An unbound context never differs either, so callers can tell nothing bound from a
        // different tuple.
        return car != null && !matches(actualCar, actualWorld, actualDriver);
    }

    public void clear() {
        car = null;
        world = null;
        driver = null;
    }
}
