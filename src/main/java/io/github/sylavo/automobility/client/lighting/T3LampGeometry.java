/*
 * Rewrites the lamp panels for the vw_t3 frame model and returns the panels for any other model
 * unchanged.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** T3 lamp faces for the headlight lamp renderer. */
public final class T3LampGeometry {
	public static final Identifier MODEL_ID = Identifier.fromNamespaceAndPath("automobility", "frame/vw_t3");
	/** Running red used for the T3 rear lenses. */
	public static final int RUNNING_REAR_COLOR = 0xFFC62A2A;
	/**
	 * Only rear quads whose colour equals this base position-mode colour are recoloured to
	 * RUNNING_REAR_COLOR; other rear lens colours are kept.
	 */
	private static final int BASE_RUNNING_REAR_COLOR = HeadlightLampGeometry.rearAppearance(VehicleLightMode.POSITION, 0).color();

	private T3LampGeometry() {
	}

	public static boolean appliesTo(Identifier model) {
		return MODEL_ID.equals(model);
	}

	/** Keeps only lens panels, turns front lenses into domes and recolours the base running rear lenses. */
	public static VehicleHeadlightLampRenderer.Panels forModel(
			Identifier model, VehicleHeadlightLampRenderer.Panels vanilla
	) {
		if (!appliesTo(model)) return vanilla;
		// Presizes the output list with 40 entries per front lens and one per other lens; addExact
		// throws instead of wrapping on overflow.
		int emissiveCapacity = 0;
		for (var q : vanilla.emissive()) {
			if (!q.lens()) continue;
			emissiveCapacity = Math.addExact(emissiveCapacity, q.end() == VehicleHeadlightLampRenderer.End.FRONT ? 40 : 1);
		}
		List<VehicleHeadlightLampRenderer.PanelQuad> emissive = new ArrayList<>(emissiveCapacity);
		for (var q : vanilla.emissive()) {
			if (!q.lens()) continue;
			if (q.end() == VehicleHeadlightLampRenderer.End.FRONT) {
				CircularLampGeometry.domeInto(q, emissive);
			} else if (q.end() == VehicleHeadlightLampRenderer.End.REAR
					&& q.color() == BASE_RUNNING_REAR_COLOR) {
				emissive.add(new VehicleHeadlightLampRenderer.PanelQuad(
						q.corners(), q.normal(), RUNNING_REAR_COLOR, q.light(), q.end(), q.lens()));
			} else emissive.add(q);
		}
		// Returns an empty first panel list, with the rebuilt lens quads as the emissive list.
		return new VehicleHeadlightLampRenderer.Panels(List.of(), emissive);
	}
}
