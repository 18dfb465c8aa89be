/*
 * Holds per-frame-model turn-signal lamp faces: each layout keeps at most one front and one rear
 * face per side, checked when it is built, and a static map from frame model id to layout is
 * filled once when the class initialises. Lookups by frame or model id fall back to a shared empty
 * layout, so callers always get a usable value. Built-in layouts are made of mirrored left/right
 * pairs whose pixel figures are divided by 16 into model units, nudged a hair outward from their
 * mounting surface.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.AutomobileFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Both lists are copied into immutable lists before validation, so later changes to the caller's
 * lists cannot break the checked rules.
 */
public record VehicleTurnSignalLayout(List<VehicleHeadlightLayout.LampFace> frontFaces, List<VehicleHeadlightLayout.LampFace> rearFaces) {
	/**
	 * Outward push in pixels; 0.03 px becomes 0.001875 model units after dividing by 16.
	 */
	private static final double FACE_OFFSET_PX = 0.03;
	/**
	 * These fields must stay above the static block, because Java runs static initialisers in
	 * textual order and the block already uses them.
	 */
	private static final VehicleTurnSignalLayout EMPTY = new VehicleTurnSignalLayout(List.of(), List.of());
	/**
	 * Plain HashMap with no synchronisation; a later put for the same id replaces the earlier
	 * layout.
	 */
	private static final Map<Identifier, VehicleTurnSignalLayout> LAYOUTS = new HashMap<>();

	public VehicleTurnSignalLayout {
		frontFaces = List.copyOf(frontFaces);
		rearFaces = List.copyOf(rearFaces);
		validate(frontFaces, false);
		validate(rearFaces, true);
	}

	static {
		// Registered first, so a built-in below with an equal id would replace it.
		register(RiaLorryLightGeometry.MODEL_ID, RiaLorryLightGeometry.signals());
		registerBuiltIn("standard", pair(flatPair(2.7, -1, -22, 1.4, 1.4, false), flatPair(1.4, -1.5, 18, 1.2, 1.5, true)));
		registerBuiltIn("motorcar", pair(flatPair(2.1, -6.5, -21, 1.4, 1.6, false), flatPair(4.5, -1, 23, 1.6, 1.4, true)));
		registerBuiltIn("tractor", pair(flatPair(2.5, -11.4, -19, 1.6, 1.4, false), flatPair(3.5, -7.2, 12, 1.6, 1.2, true)));
		registerBuiltIn("rickshaw", pair(flatPair(3, 0, -12, 1.4, 1.4, false), flatPair(6, -5.65, 17, 1.4, 0.5, true)));
		registerBuiltIn("shopping_cart", pair(flatPair(4, -0.5, -11, 1.5, 0.75, false), flatPair(4, -0.5, 11, 1.5, 0.75, true)));
		registerBuiltIn("c_arr", pair(cartPair(false), cartPair(true)));
		registerBuiltIn("pineapple", pair(flatPair(5, -4.5, -10, 1.7, 1.6, false), flatPair(5, -4.5, 9, 1.7, 1.6, true)));
	}

	/**
	 * Null ids and null layouts are refused at once with a NullPointerException instead of being
	 * stored.
	 */
	public static void register(Identifier frameModel, VehicleTurnSignalLayout layout) {
		LAYOUTS.put(Objects.requireNonNull(frameModel), Objects.requireNonNull(layout));
	}

	public static VehicleTurnSignalLayout forFrame(AutomobileFrame frame) {
		return forModel(frame.model().modelId());
	}

	/**
	 * Unregistered models get EMPTY, never null, so callers need no null check.
	 */
	static VehicleTurnSignalLayout forModel(Identifier frameModel) {
		return LAYOUTS.getOrDefault(frameModel, EMPTY);
	}

	static VehicleTurnSignalLayout empty() { return EMPTY; }

	/**
	 * Positive x counts as left; a face at x = 0 is refused by validate, so no face is ever
	 * ambiguous here.
	 */
	static boolean isLeft(VehicleHeadlightLayout.LampFace face) { return face.center().x > 0; }

	/**
	 * Each end may hold zero, one or two faces. A face is refused if its centre lies within 1e-6
	 * of x = 0, or if its normal does not point outward (rear +z, front -z). The negated
	 * comparisons also refuse a NaN z. Two faces must fall on opposite sides.
	 */
	private static void validate(List<VehicleHeadlightLayout.LampFace> faces, boolean rear) {
		if (faces.size() > 2) throw new IllegalArgumentException("At most two signal faces at each end");
		for (var face : faces) {
			if (Math.abs(face.center().x) < 1.0E-6 || (rear ? !(face.normal().z > 0) : !(face.normal().z < 0))) {
				throw new IllegalArgumentException("Signal faces need a side and an outward end normal");
			}
		}
		if (faces.size() == 2 && isLeft(faces.getFirst()) == isLeft(faces.getLast())) {
			throw new IllegalArgumentException("Each end permits one face per side");
		}
	}

	private static void registerBuiltIn(String name, VehicleTurnSignalLayout layout) {
		register(Identifier.fromNamespaceAndPath("automobility", "frame/" + name), layout);
	}

	private static VehicleTurnSignalLayout pair(List<VehicleHeadlightLayout.LampFace> front, List<VehicleHeadlightLayout.LampFace> rear) {
		return new VehicleTurnSignalLayout(front, rear);
	}

	/**
	 * Builds the two faces at x = -spread and +spread. For the standard front, spread 2.7 gives x
	 * = ±0.16875, and surfaceZ -22 shifted by -0.03 gives z = -22.03/16 = -1.376875, with width
	 * 1.4/16 = 0.0875. The rear mirrors the right vector to -x, and the offset sign flips so the
	 * face still sits just outside its surface.
	 */
	private static List<VehicleHeadlightLayout.LampFace> flatPair(double spread, double y, double surfaceZ, double width, double height, boolean rear) {
		var right = new Vec3(rear ? -1 : 1, 0, 0);
		var down = new Vec3(0, 1, 0);
		double z = (surfaceZ + (rear ? FACE_OFFSET_PX : -FACE_OFFSET_PX)) / 16.0;
		return List.of(
			new VehicleHeadlightLayout.LampFace(new Vec3(-spread / 16.0, y / 16.0, z), right, down, width / 16.0, height / 16.0),
			new VehicleHeadlightLayout.LampFace(new Vec3(spread / 16.0, y / 16.0, z), right, down, width / 16.0, height / 16.0)
		);
	}

	/**
	 * down and normal are perpendicular unit vectors in the y-z plane tilted by theta; the front
	 * normal's z is -cos and the rear's is +cos, which is what validate requires.
	 */
	private static List<VehicleHeadlightLayout.LampFace> cartPair(boolean rear) {
		double theta = 0.3926999997419088;
		double sin = Math.sin(theta), cos = Math.cos(theta);
		var down = new Vec3(0, cos, rear ? -sin : sin);
		var normal = new Vec3(0, sin, rear ? cos : -cos);
		// Lamp centres on the tilted cart panel, pushed slightly out along its normal.
		double y = (-5.0 + 12.0 * sin + cos) / 16.0;
		double z = (rear ? 12.0 + 12.0 * cos - sin : -12.0 - 12.0 * cos + sin) / 16.0;
		var offset = normal.scale(FACE_OFFSET_PX / 16.0);
		var right = new Vec3(rear ? -1 : 1, 0, 0);
		return List.of(
			new VehicleHeadlightLayout.LampFace(new Vec3(-4.0 / 16.0, y, z).add(offset), right, down, 1.4 / 16.0, 1.6 / 16.0),
			new VehicleHeadlightLayout.LampFace(new Vec3(4.0 / 16.0, y, z).add(offset), right, down, 1.4 / 16.0, 1.6 / 16.0)
		);
	}
}
