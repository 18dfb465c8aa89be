/*
 * Lists the driving modes in a fixed order whose ordinal is the stored and sent id, so reordering
 * the constants changes what saved ids mean.
 */
package io.github.sylavo.automobility.automobile.driving;

/** A car's driving mode. Ids are persisted as "vehicleDrivingMode" and sent as one byte. */
public enum VehicleDrivingMode {
	INHERIT,
	TOURING,
	BALANCED,
	SPORT;

	/**
	 * values() returns a new array on every call, so one copy is kept.
	 */
	private static final VehicleDrivingMode[] VALUES = values();

	public int id() {
		return ordinal();
	}

	public static boolean isValidId(int id) {
		return id >= 0 && id < VALUES.length;
	}

	/** Unknown ids decode to INHERIT. */
	public static VehicleDrivingMode fromId(int id) {
		return isValidId(id) ? VALUES[id] : INHERIT;
	}

	/** Cycles INHERIT, TOURING, BALANCED, SPORT and back to INHERIT. */
	public VehicleDrivingMode next() {
		return VALUES[(ordinal() + 1) % VALUES.length];
	}
}
