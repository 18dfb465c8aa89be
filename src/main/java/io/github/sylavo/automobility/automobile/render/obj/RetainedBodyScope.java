/*
 * Names the three frame models allowed retained body rendering and tests whether a model
 * definition's transform is exactly the identity.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/** Frame models eligible for retained body rendering. */
public final class RetainedBodyScope {
	private static final Identifier T3 = Identifier.fromNamespaceAndPath("automobility", "frame/vw_t3");
	private static final Identifier DEFENDER = Identifier.fromNamespaceAndPath("automobility", "frame/defender_90");
	private static final Identifier MX5 = Identifier.fromNamespaceAndPath("automobility", "frame/mx5_na");

	private RetainedBodyScope() {
	}

	public static boolean supports(Identifier model) {
		return T3.equals(model) || DEFENDER.equals(model) || MX5.equals(model);
	}

	/**
	 * True only for zero translation, zero rotation and unit scale on every axis; any other value
	 * fails.
	 */
	public static boolean identityDefinition(Vector3f translation, Vector3f rotation, Vector3f scale) {
		return translation.equals(0.0F, 0.0F, 0.0F)
				&& rotation.equals(0.0F, 0.0F, 0.0F)
				&& scale.equals(1.0F, 1.0F, 1.0F);
	}
}
