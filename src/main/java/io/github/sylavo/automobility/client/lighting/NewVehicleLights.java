/*
 * Registers light layouts for three built-in frames, each described by symmetric pairs of lamp
 * faces. For every frame, register builds one identifier and stores a headlight, marker, reverse
 * and turn-signal layout under it in four separate registries, so all four share the same key. The
 * front and rear helpers differ only in the right axis they hand to pair, which mirrors each lamp
 * across X = 0.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.Automobility;

import net.minecraft.world.phys.Vec3;

public final class NewVehicleLights {
    /**
     * Front faces use +X as right and rear faces use -X, which flips face orientation between the
     * two ends; both share the (0, 1, 0) down axis.
     */
    private static final Vec3 RIGHT = new Vec3(1, 0, 0);
    private static final Vec3 REAR_RIGHT = new Vec3(-1, 0, 0);
    private static final Vec3 DOWN = new Vec3(0, 1, 0);

    private NewVehicleLights() {}

    public static void register() {
        register("defender_90",
                front(0.59375, -0.48125, -1.96875, 0.3109375, 0.35535714285714287),
                front(0.75625, -0.2625, -1.955625, 0.0984375, 0.1125),
                rear(0.59375, -0.3625, 1.940625, 0.1328125, 0.1517857142857143),
                rear(0.59375, -0.209375, 1.940625, 0.1171875, 0.13392857142857142),
                front(0.59375, -0.2625, -1.955625, 0.13124999999999998, 0.15),
                rear(0.59375, -0.521875, 1.940625, 0.1328125, 0.1517857142857143));
        // The T3 and MX-5 frames pass an empty list as the second argument, so the first list of
        // their marker layout is empty and only the rear-helper faces remain.
        register("vw_t3",
                front(0.59375, -0.68125, -2.31875, 0.3125, 0.35714285714285715),
                java.util.List.of(),
                rear(0.59375, -0.54375, 2.30425, 0.16874999999999998, 0.125),
                rear(0.59375, -0.4, 2.30425, 0.16874999999999998, 0.09999999999999999),
                front(0.59375, -0.36875, -2.294875, 0.1875, 0.09999999999999999),
                rear(0.59375, -0.69375, 2.30425, 0.16874999999999998, 0.11875));
        register("mx5_na",
                front(0.48125, -0.634375, -1.505625, 0.25937499999999997, 0.29642857142857143),
                java.util.List.of(),
                rear(0.459375, -0.32, 2.010625, 0.20625, 0.090625),
                rear(0.32499999999999996, -0.32, 2.010625, 0.051250000000000004, 0.08124999999999999),
                front(0.48125, -0.28125, -1.991875, 0.19625, 0.05),
                rear(0.605625, -0.32, 2.010625, 0.06562499999999999, 0.08124999999999999));
    }

    private static void register(String frame,
            java.util.List<VehicleHeadlightLayout.LampFace> heads,
            java.util.List<VehicleHeadlightLayout.LampFace> markers,
            java.util.List<VehicleHeadlightLayout.LampFace> marker,
            java.util.List<VehicleHeadlightLayout.LampFace> reverses,
            java.util.List<VehicleHeadlightLayout.LampFace> front,
            java.util.List<VehicleHeadlightLayout.LampFace> rear) {
        net.minecraft.resources.Identifier id = Automobility.rl("frame/" + frame);
        // Headlight centers are derived from the faces in the same order, so center i belongs to
        // face i.
        VehicleHeadlightLayout.register(id, new VehicleHeadlightLayout(
                heads.stream().map(VehicleHeadlightLayout.LampFace::center).toList(), heads));
        VehicleMarkerLightLayout.register(id, new VehicleMarkerLightLayout(markers, marker));
        VehicleReverseLightLayout.register(id, new VehicleReverseLightLayout(reverses));
        VehicleTurnSignalLayout.register(id, new VehicleTurnSignalLayout(front, rear));
    }

    private static java.util.List<VehicleHeadlightLayout.LampFace> front(
            double spread, double y, double z, double width, double height) {
        return pair(spread, y, z, width, height, RIGHT);
    }

    private static java.util.List<VehicleHeadlightLayout.LampFace> rear(
            double spread, double y, double z, double width, double height) {
        return pair(spread, y, z, width, height, REAR_RIGHT);
    }

    /**
     * Returns an immutable two-face list with centers at -spread and +spread; for example
     * front(0.59375, -0.48125, -1.96875, ...) puts lamps at x = -0.59375 and x = 0.59375, both at
     * y -0.48125 and z -1.96875, with the same width, height and axes.
     */
    private static java.util.List<VehicleHeadlightLayout.LampFace> pair(
            double spread, double y, double z, double width, double height, Vec3 right) {
        return java.util.List.of(
                new VehicleHeadlightLayout.LampFace(new Vec3(-spread, y, z), right, DOWN, width, height),
                new VehicleHeadlightLayout.LampFace(new Vec3(spread, y, z), right, DOWN, width, height));
    }
}
