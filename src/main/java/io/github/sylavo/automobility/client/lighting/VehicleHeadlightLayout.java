/*
 * Maps frame model ids to one or two headlight beam origins and optional rectangular lamp faces,
 * in body pixels divided by 16. Y points downward for positive heights and the front lies toward
 * negative z. A static registry is filled with built-in layouts when the class loads. forFrame
 * returns the registered layout for a model, or otherwise derives a faceless pair from the frame's
 * width, length and front attachment. The constructor makes each face centre coincide with its
 * beam origin, so faces and beams line up by index.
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
 * Headlight positions in a vehicle's unrotated frame.
 * <p>
 * Each lamp's origin is also the beam origin; physical faces, when present,
 * must be centred on those origins.
 */
public record VehicleHeadlightLayout(List<Vec3> lamps, List<LampFace> faces) {
    /** Small offset, in body pixels, that lifts a face off the model surface. */
    private static final double FACE_OFFSET_PX = 0.03;
    /**
     * Keyed by model id; registering the same id again replaces the earlier layout.
     */
    private static final Map<Identifier, VehicleHeadlightLayout> LAYOUTS = new HashMap<>();

    static {
        // Arguments are spread, height, front distance, face width and face height in pixels; for
        // example, the lamps here sit at x = ±5.5/16, y = −1/16 and z = −22.03/16.
        registerBuiltIn("standard", physicalPair(5.5, 1.0, 22.0, 3.5, 1.9));
        registerBuiltIn("motorcar", physicalPair(4.5, 6.5, 22.0, 3.0, 3.0));
        registerBuiltIn("tractor", physicalPair(2.5, 8.5, 19.0, 2.6, 2.6));
        registerBuiltIn("rickshaw", withFaces(List.of(flatFace(0.0, 6.25, 14.5, 3.0, 3.0))));
        registerBuiltIn("c_arr", cartFaces());
        register(RiaLorryLightGeometry.MODEL_ID, RiaLorryLightGeometry.headlights());
    }

    public VehicleHeadlightLayout(List<Vec3> lamps) {
        this(lamps, List.of());
    }

    public VehicleHeadlightLayout(List<Vec3> lamps, List<LampFace> faces) {
        lamps = List.copyOf(lamps);
        faces = List.copyOf(faces);
        // Copies are validated, and there must be one or two finite origins.
        if (lamps.isEmpty() || lamps.size() > 2 || lamps.stream().anyMatch(point -> !point.isFinite())) {
            throw new IllegalArgumentException("A headlight layout needs one or two finite positions");
        }
        if (!faces.isEmpty()) {
            // Faces pair with lamps by index, and each centre must equal its origin exactly.
            if (faces.size() != lamps.size()) {
                throw new IllegalArgumentException("Physical lamp faces must share the beam origins");
            }
            for (int i = 0; i < faces.size(); i++) {
                if (!faces.get(i).center().equals(lamps.get(i))) {
                    throw new IllegalArgumentException("Physical lamp faces must share the beam origins");
                }
            }
        }
        this.lamps = lamps;
        this.faces = faces;
    }

    public static void register(Identifier frameModel, VehicleHeadlightLayout layout) {
        LAYOUTS.put(Objects.requireNonNull(frameModel), Objects.requireNonNull(layout));
    }

    /** Returns a registered placement or derives one from the vehicle's dimensions. */
    public static VehicleHeadlightLayout forFrame(AutomobileFrame frame) {
        return forModel(frame.model().modelId(), frame.width(), frame.model().lengthPx(),
                frame.model().frontAttachmentPos());
    }

    static VehicleHeadlightLayout forModel(Identifier modelId, double width, double lengthPx, double frontAttachmentPx) {
        var registered = LAYOUTS.get(modelId);
        if (registered != null) {
            return registered;
        }

        // The spread is six times the width, clamped to 3–8 pixels: width 1.0 gives 6, and width
        // 2.0 gives 12, which clamps to 8.
        double spread = Math.max(3.0, Math.min(8.0, width * 6.0));
        // The lamps sit 0.2 pixels past whichever is further out, half the length or the front
        // attachment; length 40 with attachment 18 gives 20.2.
        double front = Math.max(lengthPx / 2.0, frontAttachmentPx) + 0.20;
        return pair(spread, 5.0, front);
    }

    private static void registerBuiltIn(String name, VehicleHeadlightLayout layout) {
        register(Identifier.fromNamespaceAndPath("automobility", "frame/" + name), layout);
    }

    // Measurements are in body pixels.
    private static VehicleHeadlightLayout physicalPair(double spreadPx, double heightPx,
                                                       double frontPx, double widthPx, double heightSizePx) {
        return withFaces(List.of(
                flatFace(-spreadPx, heightPx, frontPx, widthPx, heightSizePx),
                flatFace(spreadPx, heightPx, frontPx, widthPx, heightSizePx)
        ));
    }

    private static LampFace flatFace(double xPx, double heightPx, double frontPx,
                                     double widthPx, double heightSizePx) {
        return new LampFace(
                new Vec3(xPx / 16.0, -heightPx / 16.0, -(frontPx + FACE_OFFSET_PX) / 16.0),
                new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0),
                widthPx / 16.0, heightSizePx / 16.0
        );
    }

    /** Cart headlight placement on the tilted front, expressed as body pixels/16. */
    private static VehicleHeadlightLayout cartFaces() {
        // The tilt of the front surface in radians; its sine and cosine build the face axes.
        double angle = 0.3926999997419088;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        Vec3 down = new Vec3(0.0, cos, sin);
        // This equals down × right for right = (1,0,0), so it matches LampFace.normal and is
        // perpendicular to down.
        Vec3 normal = new Vec3(0.0, sin, -cos);
        double y = (-5.0 + 12.0 * sin + cos) / 16.0;
        double z = (-12.0 - 12.0 * cos + sin) / 16.0;
        // Lift the faces slightly off the surface along its normal.
        Vec3 offset = normal.scale(FACE_OFFSET_PX / 16.0);
        return withFaces(List.of(
                new LampFace(new Vec3(-6.5 / 16.0, y, z).add(offset),
                        new Vec3(1.0, 0.0, 0.0), down, 2.6 / 16.0, 1.9 / 16.0),
                new LampFace(new Vec3(6.5 / 16.0, y, z).add(offset),
                        new Vec3(1.0, 0.0, 0.0), down, 2.6 / 16.0, 1.9 / 16.0)
        ));
    }

    private static VehicleHeadlightLayout withFaces(List<LampFace> faces) {
        // Centres become the lamp origins, so the constructor's equality check always passes here.
        return new VehicleHeadlightLayout(faces.stream().map(LampFace::center).toList(), faces);
    }

    private static VehicleHeadlightLayout pair(double spreadPx, double heightPx, double frontPx) {
        return new VehicleHeadlightLayout(List.of(
                new Vec3(-spreadPx / 16.0, -heightPx / 16.0, -frontPx / 16.0),
                new Vec3(spreadPx / 16.0, -heightPx / 16.0, -frontPx / 16.0)
        ));
    }

    /** A rectangular physical emitter whose normal is {@code down × right}. */
    public record LampFace(Vec3 center, Vec3 right, Vec3 down, double width, double height) {
        public LampFace {
            // Axes must be unit length and perpendicular to within 1e-6, which keeps normal() a
            // valid unit vector.
            if (center == null || right == null || down == null || !center.isFinite()
                    || !right.isFinite() || !down.isFinite() || !Double.isFinite(width)
                    || !Double.isFinite(height) || width <= 0.0 || height <= 0.0
                    || Math.abs(right.lengthSqr() - 1.0) > 1.0E-6
                    || Math.abs(down.lengthSqr() - 1.0) > 1.0E-6
                    || Math.abs(right.dot(down)) > 1.0E-6) {
                throw new IllegalArgumentException("A lamp face needs finite dimensions and perpendicular unit axes");
            }
        }

        public Vec3 normal() {
            // For the flat faces, with right (1,0,0) and down (0,1,0), this gives (0,0,−1), which
            // points out the front.
            return down.cross(right).normalize();
        }
    }
}
