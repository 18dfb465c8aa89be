/*
 * Holds, per frame model, the outline lamp rectangles at each end of a vehicle, in block units
 * relative to the model. A static registry keyed by model id is filled at class load with built-in
 * shapes measured in pixels. Lookups through forFrame or forModel fall back to a shared empty
 * layout. Every instance goes through the checking constructor, so no layout has more than two
 * faces at an end or a face pointing the wrong way.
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
 * Exterior outline lamp faces for one frame model. Each list contains at most
 * two faces; all faces point out of their end of the body.
 */
public record VehicleMarkerLightLayout(
        List<VehicleHeadlightLayout.LampFace> frontFaces,
        List<VehicleHeadlightLayout.LampFace> rearFaces
) {
    /**
     * Lists are copied before checking, so later changes to the caller's lists cannot break the
     * limits. Front normals need negative z and rear normals positive z, and a zero z fails at
     * either end.
     */
    public VehicleMarkerLightLayout {
        frontFaces = List.copyOf(frontFaces);
        rearFaces = List.copyOf(rearFaces);
        if (frontFaces.size() > 2 || rearFaces.size() > 2) {
            throw new IllegalArgumentException("A marker layout permits at most two faces at each end");
        }
        if (frontFaces.stream().anyMatch(f -> f.normal().z >= 0)
                || rearFaces.stream().anyMatch(f -> f.normal().z <= 0)) {
            throw new IllegalArgumentException("Marker faces must point out of the corresponding end");
        }
    }

    private static final VehicleMarkerLightLayout EMPTY =
            new VehicleMarkerLightLayout(List.of(), List.of());
    /**
     * Faces sit 0.03 px outside the given plane, before the divide by 16: flatPair adds it at the
     * rear and subtracts it at the front.
     */
    private static final double FACE_OFFSET_PX = 0.03;
    /**
     * This field must stay declared above the static block, which writes into it during class
     * initialization.
     */
    private static final Map<Identifier, VehicleMarkerLightLayout> LAYOUTS = new HashMap<>();

    static {
        // Built-in ids take the form automobility:frame/<name>. Only the shopping cart and
        // pineapple frames get faces at both ends here; the others get a rear pair.
        registerBuiltIn("standard", rearPair(3.5, -1.5, 18, 2.6, 1.9));
        registerBuiltIn("motorcar", rearPair(6.25, -6.5, 20, 3.0, 3.0));
        registerBuiltIn("tractor", rearPair(3.5, -5, 12, 2.6, 2.6));
        registerBuiltIn("rickshaw", rearPair(6, -4, 17, 1.6, 2.6));
        registerBuiltIn("shopping_cart", new VehicleMarkerLightLayout(
                flatPair(4, -2, -11, 2, 1.5, false),
                flatPair(4, -2, 11, 2, 1.5, true)
        ));
        registerBuiltIn("c_arr", cartRear());
        register(RiaLorryLightGeometry.MODEL_ID, RiaLorryLightGeometry.markers());
        registerBuiltIn("pineapple", new VehicleMarkerLightLayout(
                flatPair(5, -8, -10, 2.6, 2.6, false),
                flatPair(5, -8, 9, 2.6, 2.6, true)
        ));
    }

    public static void register(Identifier frameModel, VehicleMarkerLightLayout layout) {
        // A later registration for the same model replaces the earlier layout, and a null id or
        // layout throws.
        LAYOUTS.put(Objects.requireNonNull(frameModel), Objects.requireNonNull(layout));
    }

    public static VehicleMarkerLightLayout forFrame(AutomobileFrame frame) {
        return forModel(frame.model().modelId());
    }

    static VehicleMarkerLightLayout forModel(Identifier frameModel) {
        // An unregistered model gets the shared empty layout, never null, so callers can iterate
        // its lists directly.
        return LAYOUTS.getOrDefault(frameModel, EMPTY);
    }

    private static void registerBuiltIn(String name, VehicleMarkerLightLayout layout) {
        register(Identifier.fromNamespaceAndPath("automobility", "frame/" + name), layout);
    }

    /**
     * For example, standard's rearPair(3.5, -1.5, 18, 2.6, 1.9) yields faces centred at x =
     * ±0.21875, y = -0.09375 and z = 18.03 / 16 = 1.126875, each 0.1625 wide and 0.11875 high.
     */
    private static VehicleMarkerLightLayout rearPair(double x, double y, double z, double width, double height) {
        return new VehicleMarkerLightLayout(List.of(), flatPair(x, y, z, width, height, true));
    }

    private static List<VehicleHeadlightLayout.LampFace> flatPair(
            double x, double y, double z, double width, double height, boolean rear
    ) {
        // The horizontal tangent is reversed at the rear. The constructor's direction check reads
        // LampFace.normal(), so any change here must keep that check passing.
        Vec3 tangentX = new Vec3(rear ? -1 : 1, 0, 0);
        Vec3 tangentY = new Vec3(0, 1, 0);
        double faceZ = (z + (rear ? FACE_OFFSET_PX : -FACE_OFFSET_PX)) / 16;
        return List.of(
                new VehicleHeadlightLayout.LampFace(new Vec3(-x / 16, y / 16, faceZ), tangentX, tangentY, width / 16, height / 16),
                new VehicleHeadlightLayout.LampFace(new Vec3(x / 16, y / 16, faceZ), tangentX, tangentY, width / 16, height / 16)
        );
    }

    private static VehicleMarkerLightLayout cartRear() {
        // The face is tilted about the x axis by this angle, with tangentY and normal as the
        // rotated y and z axes. Its centre is the pivot (y -5 px, z 12 px) plus 1 px along
        // tangentY and 12 px along normal, which expands to the y and z formulas below.
        double angle = 0.3926999997419088;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        Vec3 tangentY = new Vec3(0, cos, -sin);
        Vec3 normal = new Vec3(0, sin, cos);
        double y = (-5 + 12 * sin + cos) / 16;
        double z = (12 + 12 * cos - sin) / 16;
        // Dividing by 8 gives 2.6 by 1.9 px in block units, the same size as the standard frame's
        // rear faces.
        double width = 1.3 / 8;
        double height = 0.95 / 8;
        // Here the 0.03 px offset follows the tilted normal rather than plain z.
        Vec3 offset = normal.scale(FACE_OFFSET_PX / 16);
        Vec3 tangentX = new Vec3(-1, 0, 0);
        return new VehicleMarkerLightLayout(
                List.of(),
                List.of(
                        new VehicleHeadlightLayout.LampFace(new Vec3(-6.5 / 16, y, z).add(offset), tangentX, tangentY, width, height),
                        new VehicleHeadlightLayout.LampFace(new Vec3(6.5 / 16, y, z).add(offset), tangentX, tangentY, width, height)
                )
        );
    }
}
