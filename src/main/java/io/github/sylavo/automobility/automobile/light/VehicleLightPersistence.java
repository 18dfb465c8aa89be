/*
 * Restores a saved light mode only when its schema version is 1. Any other version gives OFF, and
 * unknown ids also decode to OFF.
 */
package io.github.sylavo.automobility.automobile.light;

public final class VehicleLightPersistence {
	public static final int SCHEMA_VERSION = 1;
	public static final String VERSION_KEY = "vehicleLightSettingsVersion";
	public static final String MODE_KEY = "vehicleLightMode";

	private VehicleLightPersistence() {}

	public static VehicleLightMode restore(int schemaVersion, int savedModeId) {
		return schemaVersion == SCHEMA_VERSION ? VehicleLightMode.fromId(savedModeId) : VehicleLightMode.OFF;
	}
}
