package io.github.sylavo.automobility.automobile.render;

import io.github.sylavo.automobility.automobile.AutomobileEngine;

import net.minecraft.resources.Identifier;

/** Exhaust outlet positions and engine scales for the new vehicle frames. */
public final class NewVehicleExhausts {
	private static final Identifier DEFENDER = Identifier.parse("automobility:frame/defender_90");
	private static final Identifier T3 = Identifier.parse("automobility:frame/vw_t3");
	private static final Identifier MX5 = Identifier.parse("automobility:frame/mx5_na");

	private static final AutomobileEngine.ExhaustPos DEFENDER_OUTLET = new AutomobileEngine.ExhaustPos(-10.0f, -1.3f, 32.91f, -90.0f, 0.0f);
	private static final AutomobileEngine.ExhaustPos T3_OUTLET = new AutomobileEngine.ExhaustPos(-10.0f, -1.25f, 38.25f, -90.0f, 0.0f);
	private static final AutomobileEngine.ExhaustPos MX5_OUTLET = new AutomobileEngine.ExhaustPos(8.0f, -0.8f, 32.3f, -90.0f, 0.0f);

	private NewVehicleExhausts() {}

	/**
	 * Returns the outlet for one of the three known frames. Any other frame, including a null
	 * model, gets null.
	 */
	public static AutomobileEngine.ExhaustPos frameOutlet(Identifier model) {
		if (DEFENDER.equals(model)) {
			return DEFENDER_OUTLET;
		}
		if (T3.equals(model)) {
			return T3_OUTLET;
		}
		return MX5.equals(model) ? MX5_OUTLET : null;
	}

	// Engines without an exhaust get no frame outlet.
	public static AutomobileEngine.ExhaustPos frameOutlet(Identifier model, boolean engineHasExhaust) {
		return engineHasExhaust ? frameOutlet(model) : null;
	}

	// Uniform scale for the mounted engine on each frame; other frames keep full size.
	public static float engineScale(Identifier model) {
		// The T3 engine is drawn at 0.4 and the MX5 engine at 0.65. A null or unknown model stays
		// at 1.0.
		return T3.equals(model) ? 0.4f : MX5.equals(model) ? 0.65f : 1.0f;
	}
}
