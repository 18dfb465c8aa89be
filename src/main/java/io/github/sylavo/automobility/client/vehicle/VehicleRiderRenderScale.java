package io.github.sylavo.automobility.client.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** Draws riders smaller in cabins too low for a full-size player, in place of the vanilla scale. */
public final class VehicleRiderRenderScale {
	/** The vanilla player render scale. */
	private static final float PLAYER_SCALE = 0.9375f;
	private static final Map<Identifier, Float> CABINS = Map.of(
			Identifier.fromNamespaceAndPath("automobility", "frame/mx5_na"), 0.85f);

	private VehicleRiderRenderScale() {
	}

	/** Returns false, leaving the pose alone, for other frames or a non-finite seat. */
	public static boolean apply(Identifier frameModel, double seatX, PoseStack pose) {
		Float factor = frameModel == null ? null : CABINS.get(frameModel);
		if (factor == null || !Double.isFinite(seatX)) return false;
		float scale = PLAYER_SCALE * factor;
		pose.scale(scale, scale, scale);
		return true;
	}
}
