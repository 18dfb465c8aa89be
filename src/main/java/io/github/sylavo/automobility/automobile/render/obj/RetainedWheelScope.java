/*
 * Allows retained rendering only for three automobility wheel models at a wheelbase scale of
 * exactly 1.0f; a null model, or any other namespace, path or scale, gives false.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import net.minecraft.resources.Identifier;

/** Wheel models eligible for retained rendering at unit wheelbase scale. */
public final class RetainedWheelScope {
	private RetainedWheelScope() {
	}

	public static boolean supports(Identifier model, float wheelbaseScale) {
		return wheelbaseScale == 1.0f
				&& model != null
				&& model.getNamespace().equals("automobility")
				&& switch (model.getPath()) {
					case "wheel/defender_terrain", "wheel/t3_steel", "wheel/mx5_alloy" -> true;
					default -> false;
				};
	}
}
