package io.github.sylavo.automobility.client.lighting;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class RiaLorryLightGeometry {
	static final Identifier MODEL_ID = Identifier.fromNamespaceAndPath("riautomobility", "frame/lorry");

	private RiaLorryLightGeometry() {
	}

	// Model pixel coordinates; Y is downward and Z is rearward.
	static VehicleHeadlightLayout headlights() {
		// pair divides by 16 to turn pixels into blocks: 12.77273 becomes about 0.798.
		var faces = pair(12.77273, -13.22727, -9.11364, -57.93909, 5.6, 7.6, false);
		return new VehicleHeadlightLayout(faces.stream().map(VehicleHeadlightLayout.LampFace::center).toList(), faces);
	}

	static VehicleMarkerLightLayout markers() {
		// The lorry has no entries in the first marker list.
		return new VehicleMarkerLightLayout(java.util.List.of(), pair(20.77273, -21.22727, -7.11364, 70.12091, 1.6, 3.6, true));
	}

	static VehicleReverseLightLayout reverse() {
		return new VehicleReverseLightLayout(pair(8.77273, -9.22727, -7.11364, 70.12091, 1.6, 3.6, true));
	}

	static VehicleTurnSignalLayout signals() {
		var front = pair(17.77273, -18.22727, -10.11364, -57.93909, 3.6, 9.6, false);
		var rear = pair(20.77273, -21.22727, -10.11364, 70.12091, 1.6, 1.6, true);
		return new VehicleTurnSignalLayout(front, rear);
	}

	private static java.util.List<VehicleHeadlightLayout.LampFace> pair(double x1, double x2, double y, double z, double width, double height, boolean rear) {
		// Rear faces take a -X right axis and front faces +X, so their normals (down x right) point
		// +Z and -Z; +Y matches the downward model Y.
		var right = new Vec3(rear ? -1 : 1, 0, 0);
		var down = new Vec3(0, 1, 0);
		return java.util.List.of(new VehicleHeadlightLayout.LampFace(new Vec3(x1 / 16, y / 16, z / 16), right, down, width / 16, height / 16), new VehicleHeadlightLayout.LampFace(new Vec3(x2 / 16, y / 16, z / 16), right, down, width / 16, height / 16));
	}
}
