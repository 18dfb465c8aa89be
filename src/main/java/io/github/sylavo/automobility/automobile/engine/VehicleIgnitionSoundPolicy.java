package io.github.sylavo.automobility.automobile.engine;

/** Classifies engines for ignition sound selection. */
public final class VehicleIgnitionSoundPolicy {
	private VehicleIgnitionSoundPolicy() {
	}

	/** Whether the engine is the Power Works electric engine. */
	public static boolean electric(String namespace, String enginePath) {
		// Both strings must match exactly and case-sensitively; null arguments give false.
		return "powerworks".equals(namespace) && "electric".equals(enginePath);
	}
}
