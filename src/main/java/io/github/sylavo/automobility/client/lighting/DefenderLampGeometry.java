/*
 * Swaps the lens panels of the automobility frame/defender_90 model for domed circular geometry.
 * forModel returns other models' panels unchanged. For this model it builds 40
 * CircularLampGeometry quads per emissive lens panel into a single list. The non-lens emissive
 * panels are not carried over.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/// Replaces the lens panels of the Defender 90 frame model with the shared
/// circular lamp dome geometry.
public final class DefenderLampGeometry {
	public static final Identifier MODEL_ID =
			Identifier.fromNamespaceAndPath("automobility", "frame/defender_90");
	public static final int SEGMENTS = 20;
	public static final double DOME_RATIO = 0.045;
	public static final double SURFACE_OFFSET = 0.0005;

	private DefenderLampGeometry() {
	}

	public static boolean appliesTo(Identifier model) {
		return MODEL_ID.equals(model);
	}

	public static VehicleHeadlightLampRenderer.Panels forModel(
			Identifier model,
			VehicleHeadlightLampRenderer.Panels panels
	) {
		if (!appliesTo(model)) {
			return panels;
		}
		var lensCapacity = 0;
		for (var panel : panels.emissive()) {
			if (panel.lens()) {
				// addExact throws ArithmeticException instead of wrapping if the reserved capacity
				// overflows int.
				lensCapacity = Math.addExact(
						lensCapacity,
						40
				);
			}
		}
		var emitted = new ArrayList<VehicleHeadlightLampRenderer.PanelQuad>(
				lensCapacity
		);
		for (var panel : panels.emissive()) {
			if (panel.lens()) {
				CircularLampGeometry.domeInto(panel, emitted);
			}
		}
		// The first list is always empty here, and every domed lens quad goes into the second.
		return new VehicleHeadlightLampRenderer.Panels(List.of(), emitted);
	}

	public static List<VehicleHeadlightLampRenderer.PanelQuad> dome(
			VehicleHeadlightLampRenderer.PanelQuad panel
	) {
		return CircularLampGeometry.dome(panel);
	}

}
