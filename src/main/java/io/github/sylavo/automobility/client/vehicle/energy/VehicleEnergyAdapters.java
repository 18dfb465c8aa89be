/*
 * Builds optional readers that pull fuel or battery levels from vehicle entities through
 * reflection, but only when the gate has approved the exact integration classes. initialize runs
 * once and resolves every class, method and constant up front. read then asks the battery reader
 * first and falls back to the fuel reader. A reader that throws while building or reading is
 * logged and left or set to null, so later reads skip it.
 */
package io.github.sylavo.automobility.client.vehicle.energy;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.client.vehicle.VehicleEnergyReading;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.lang.reflect.Method;

public final class VehicleEnergyAdapters {
	/**
	 * Null means the adapter is unavailable or has been disabled after a failure.
	 */
	private static Reader fuel;
	private static Reader battery;
	private static boolean initialized;

	private VehicleEnergyAdapters() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		// Set before any work, so a failed setup is not retried on later calls.
		initialized = true;
		ClassLoader loader = VehicleEnergyAdapters.class.getClassLoader();
		if (EnergyCompatibilityGate.pumps()) {
			try {
				// Passing false loads the class without running its static initializers.
				Class<?> type = Class.forName("dev.rosenvik.pumpsandpistons.FuelledAutomobile", false, loader);
				Class<?> access = Class.forName("dev.rosenvik.pumpsandpistons.compat.automobility.api.AutomobilityIntegrationAccess", false, loader);
				// Every method is looked up here, so a missing member disables the adapter during
				// setup rather than on each read.
				Method enabled = access.getMethod("fuelEnabled");
				Method amount = type.getMethod("pumpsandpistons$getFuelMl");
				Method capacity = type.getMethod("pumpsandpistons$getCapacityMl");
				Method stored = type.getMethod("pumpsandpistons$getFuelType");
				Method required = type.getMethod("pumpsandpistons$getRequiredFuelType");
				fuel = auto -> {
					// Boolean.TRUE.equals also treats a null result from the static toggle as
					// disabled.
					if (!type.isInstance(auto) || !Boolean.TRUE.equals(enabled.invoke(null))) {
						return VehicleEnergyReading.NONE;
					}
					Object needed = required.invoke(auto);
					// A required fuel type whose enum constant is named NONE means the vehicle
					// takes no fuel, so no reading is shown.
					if (!(needed instanceof Enum<?> expected) || expected.name().equals("NONE")) {
						return VehicleEnergyReading.NONE;
					}
					long current = ((Number) amount.invoke(auto)).longValue();
					long maximum = ((Number) capacity.invoke(auto)).longValue();
					Object value = stored.invoke(auto);
					// Enum constants are compared by identity. For example, with DIESEL required
					// and 500 of another named type stored, wrong is true; with 0 stored it is
					// false.
					boolean wrong = current > 0 && value instanceof Enum<?> actual && !actual.name().equals("NONE") && value != needed;
					return VehicleEnergyReading.of(VehicleEnergyReading.Kind.FUEL, current, maximum, wrong, expected.name().equals("DIESEL"));
				};
			} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
				Automobility.LOG.warn("Optional fuel HUD adapter unavailable; keeping the producer HUD", failure);
			}
		}
		if (EnergyCompatibilityGate.powerworks()) {
			try {
				Class<?> type = Class.forName("com.offchunk.powerworks.compat.automobility.VehicleBatteryAccess", false, loader);
				Class<?> bridge = Class.forName("com.offchunk.powerworks.compat.automobility.AutomobilityBridge", false, loader);
				Method energy = type.getMethod("powerworks$getSyncedEnergy");
				Method electric = type.getMethod("powerworks$isElectricVehicle");
				// The capacity is read once from a static field. A non-positive value is thrown as
				// a ReflectiveOperationException so that the shared catch below disables the
				// adapter.
				long maximum = bridge.getField("BATTERY_CAPACITY").getLong(null);
				if (maximum <= 0) {
					throw new ReflectiveOperationException("Invalid qualified battery capacity");
				}
				battery = auto -> {
					if (!type.isInstance(auto) || !Boolean.TRUE.equals(electric.invoke(auto))) {
						return VehicleEnergyReading.NONE;
					}
					return VehicleEnergyReading.of(VehicleEnergyReading.Kind.BATTERY, ((Number) energy.invoke(auto)).longValue(), maximum, false, false);
				};
			} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
				Automobility.LOG.warn("Optional battery HUD adapter unavailable; keeping producer notices", failure);
			}
		}
	}

	/**
	 * Triggers lazy setup so callers need not call initialize first.
	 */
	public static boolean hasFuel() {
		initialize();
		return fuel != null;
	}

	public static boolean hasBattery() {
		initialize();
		return battery != null;
	}

	/** An absent battery reading is not a failure: the fuel adapter may still answer. */
	public static VehicleEnergyReading read(AutomobileEntity auto) {
		initialize();
		if (battery != null) {
			try {
				VehicleEnergyReading value = battery.read(auto);
				if (value.present()) {
					return value;
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
				// A failing adapter is dropped for the rest of the session, but the fuel adapter
				// is still tried in this same call.
				battery = null;
				Automobility.LOG.warn("Battery HUD adapter stopped; preserving producer notices", failure);
			}
		}
		if (fuel != null) {
			try {
				return fuel.read(auto);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
				fuel = null;
				Automobility.LOG.warn("Fuel HUD adapter stopped; preserving producer HUD", failure);
			}
		}
		return VehicleEnergyReading.NONE;
	}

	public interface Reader {
		/**
		 * Declares ReflectiveOperationException so the lambdas can call Method.invoke directly
		 * without wrapping it.
		 */
		VehicleEnergyReading read(AutomobileEntity auto) throws ReflectiveOperationException;
	}
}
