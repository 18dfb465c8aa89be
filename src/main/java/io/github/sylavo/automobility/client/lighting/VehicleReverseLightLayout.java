/*
 * Stores, per frame model, up to two reversing-lamp rectangles at the back of the vehicle, in
 * block units. A static block registers built-in layouts under automobility:frame/<name>. forFrame
 * and forModel look them up and fall back to a shared empty layout. Every layout passes the
 * constructor's check, so each face's normal has positive z.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.AutomobileFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Rear-facing reverse-light surfaces for each frame model. */
public record VehicleReverseLightLayout(List<VehicleHeadlightLayout.LampFace> rearFaces) {
    public VehicleReverseLightLayout {
        rearFaces = List.copyOf(rearFaces);
        // The list is copied before checking, and a zero z normal is rejected as well as a
        // negative one.
        if (rearFaces.size() > 2 || rearFaces.stream().anyMatch(face -> face.normal().z <= 0)) {
            throw new IllegalArgumentException("At most two outward rear reversing faces");
        }
    }

    private static final VehicleReverseLightLayout EMPTY = new VehicleReverseLightLayout(List.of());
    private static final double FACE_OFFSET_PX = 0.03;
    /**
     * This field must stay declared above the static block, which writes into it during class
     * initialization.
     */
    private static final Map<Identifier, VehicleReverseLightLayout> LAYOUTS = new HashMap<>();

    static {
        // For example, standard's flatPair(0.4, -1.5, 18, 0.65, 1.4) puts faces at x = ±0.025, y =
        // -0.09375 and z = 18.03 / 16 = 1.126875, each 0.040625 wide and 0.0875 high.
        registerBuiltIn("standard", flatPair(0.4, -1.5, 18, 0.65, 1.4));
        registerBuiltIn("motorcar", flatPair(1.6, -1, 23, 1.8, 1.2));
        registerBuiltIn("tractor", flatPair(1, -4.9, 12, 1.4, 1.6));
        registerBuiltIn("rickshaw", flatPair(6, -2.35, 17, 1.2, 0.45));
        registerBuiltIn("shopping_cart", flatPair(1.5, -2, 11, 1.8, 1.5));
        registerBuiltIn("c_arr", cartPair());
        register(RiaLorryLightGeometry.MODEL_ID, RiaLorryLightGeometry.reverse());
        registerBuiltIn("pineapple", flatPair(1.8, -8, 9, 1.8, 2));
    }

    public static void register(Identifier frameModel, VehicleReverseLightLayout layout) {
        // A later registration for the same model replaces the earlier layout, and a null id or
        // layout throws.
        LAYOUTS.put(Objects.requireNonNull(frameModel), Objects.requireNonNull(layout));
    }

    public static VehicleReverseLightLayout forFrame(AutomobileFrame frame) {
        return forModel(frame.model().modelId());
    }

    static VehicleReverseLightLayout forModel(Identifier model) {
        // An unregistered model gets the empty layout rather than null.
        return LAYOUTS.getOrDefault(model, EMPTY);
    }

    private static void registerBuiltIn(String name, List<VehicleHeadlightLayout.LampFace> faces) {
        register(Identifier.fromNamespaceAndPath("automobility", "frame/" + name),
                new VehicleReverseLightLayout(faces));
    }

    private static List<VehicleHeadlightLayout.LampFace> flatPair(
            double x, double y, double z, double width, double height
    ) {
        // Faces here always use the rear orientation: tangentX points to -x and the 0.03 px offset
        // is added, moving each face outward in +z.
        Vec3 tangentX = new Vec3(-1, 0, 0);
        Vec3 tangentY = new Vec3(0, 1, 0);
        return List.of(
                new VehicleHeadlightLayout.LampFace(new Vec3(-x / 16, y / 16, (z + FACE_OFFSET_PX) / 16),
                        tangentX, tangentY, width / 16, height / 16),
                new VehicleHeadlightLayout.LampFace(new Vec3(x / 16, y / 16, (z + FACE_OFFSET_PX) / 16),
                        tangentX, tangentY, width / 16, height / 16)
        );
    }

    private static List<VehicleHeadlightLayout.LampFace> cartPair() {
        // This is the same tilted geometry as the marker cart faces. The centre is the pivot (y -5
        // px, z 12 px) plus 1 px along tangentY and 12 px along normal, offset 0.03 px along the
        // normal. Only x (±1.5 px) and the size (1.8 by 1.5 px) differ.
        double angle = 0.3926999997419088;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        Vec3 tangentY = new Vec3(0, cos, -sin);
        Vec3 normal = new Vec3(0, sin, cos);
        double y = (-5 + 12 * sin + cos) / 16;
        double z = (12 + 12 * cos - sin) / 16;
        Vec3 offset = normal.scale(FACE_OFFSET_PX / 16);
        Vec3 tangentX = new Vec3(-1, 0, 0);
        return List.of(
                new VehicleHeadlightLayout.LampFace(new Vec3(-1.5 / 16, y, z).add(offset),
                        tangentX, tangentY, 1.8 / 16, 1.5 / 16),
                new VehicleHeadlightLayout.LampFace(new Vec3(1.5 / 16, y, z).add(offset),
                        tangentX, tangentY, 1.8 / 16, 1.5 / 16)
        );
    }
}
