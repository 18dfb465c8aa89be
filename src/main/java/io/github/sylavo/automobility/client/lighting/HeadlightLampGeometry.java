/*
 * Builds render-side lamp data: a chassis transform matrix, the bezel and lens quads of a lamp
 * face, and lens appearances for each lamp kind and state. Every lit state uses FULL_BRIGHT light
 * with emissive set. Unlit states keep the caller's uniformFrontLight and are not emissive. Bezel
 * and lens share rectangle and differ only in size and in their offset along the face normal.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * The bezel and lens rectangles are derived from a lamp face of the lighting
 * layout.
 */
public final class HeadlightLampGeometry {
    public static final int FULL_BRIGHT = 15728880;
    public static final int BEZEL_COLOR = 0xFF15181C;
    public static final int BRAKE_COLOR = 0xFFFF222A;
    public static final int REVERSE_COLOR = 0xFFFFF8EE;
    /**
     * Moves the bezel a tiny distance against the face normal, so it sits behind the lens, which
     * uses offset 0.
     */
    private static final double BEZEL_RECESS = -0.000625d;

    private HeadlightLampGeometry() {
    }

    public static Matrix4f chassis(
            float verticalOffset,
            Quaternionfc angularRotation,
            float yaw,
            float wheelRadiusPx,
            float bounce,
            float engineShake) {
        // Lifts by verticalOffset, applies the body rotation, flips 180° about Z and turns to yaw
        // + 180°, then drops by the wheel radius converted at 16 pixels per block, adjusted by
        // bounce and shake. JOML post-multiplies, so that final translate acts on vertices first.
        return new Matrix4f()
                .translate(0.0f, verticalOffset, 0.0f)
                .rotate(angularRotation)
                .rotateZ((float) Math.PI)
                .rotateY((float) Math.toRadians(yaw + 180.0f))
                .translate(0.0f, -wheelRadiusPx / 16.0f + bounce + engineShake, 0.0f);
    }

    public static List<Vec3> bezel(VehicleHeadlightLayout.LampFace face) {
        return rectangle(face, face.width(), face.height(), BEZEL_RECESS);
    }

    public static List<Vec3> lens(VehicleHeadlightLayout.LampFace face) {
        // The lens covers 80% of the face width and 70% of its height and is centred on the bezel.
        return rectangle(face, face.width() * 0.8d, face.height() * 0.7d, 0.0d);
    }

    private static List<Vec3> rectangle(
            VehicleHeadlightLayout.LampFace face,
            double width,
            double height,
            double normalOffset) {
        // Corners run center−right−down, center−right+down, center+right+down, center+right−down,
        // going once around the rectangle; a width of 0.4 puts each side 0.2 from the center.
        Vec3 center = face.center().add(face.normal().scale(normalOffset));
        Vec3 right = face.right().scale(width / 2.0d);
        Vec3 down = face.down().scale(height / 2.0d);
        return List.of(
                center.subtract(right).subtract(down),
                center.subtract(right).add(down),
                center.add(right).add(down),
                center.add(right).subtract(down));
    }

    public static LensAppearance appearance(VehicleLightMode effectiveMode, int uniformFrontLight) {
        if (effectiveMode == VehicleLightMode.OFF) {
            return new LensAppearance(0xFF394B55, uniformFrontLight, false);
        }
        if (effectiveMode == VehicleLightMode.POSITION) {
            return new LensAppearance(0xFF817D70, FULL_BRIGHT, true);
        }
        // HIGH gets its own color; any other mode that is neither OFF nor POSITION uses the second
        // color.
        return new LensAppearance(effectiveMode == VehicleLightMode.HIGH ? 0xFFFFFCF3 : 0xFFFFF4DC, FULL_BRIGHT, true);
    }

    public static LensAppearance rearAppearance(VehicleLightMode effectiveMode, int uniformFrontLight) {
        return rearAppearance(effectiveMode, false, uniformFrontLight);
    }

    /**
     * A lit brake takes precedence over the position state of the rear lamp.
     */
    public static LensAppearance rearAppearance(
            VehicleLightMode effectiveMode,
            boolean brakeLit,
            int uniformFrontLight) {
        if (brakeLit) {
            return new LensAppearance(BRAKE_COLOR, FULL_BRIGHT, true);
        }
        return effectiveMode == VehicleLightMode.OFF
                ? new LensAppearance(0xFF572127, uniformFrontLight, false)
                : new LensAppearance(0xFF781014, FULL_BRIGHT, true);
    }

    public static LensAppearance reverseAppearance(boolean lit, int uniformFrontLight) {
        return lit
                ? new LensAppearance(REVERSE_COLOR, FULL_BRIGHT, true)
                : new LensAppearance(0xFF687076, uniformFrontLight, false);
    }

    public static LensAppearance signalAppearance(boolean lit, int uniformFrontLight) {
        return lit
                ? new LensAppearance(0xFFFFAE24, FULL_BRIGHT, true)
                : new LensAppearance(0xFF5B3815, uniformFrontLight, false);
    }

    public record LensAppearance(int color, int light, boolean emissive) {
    }
}
