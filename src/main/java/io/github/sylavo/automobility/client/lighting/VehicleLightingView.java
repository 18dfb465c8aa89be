/*
 * Captures the camera position and culling frustum for a frame, and scores light bounds and points
 * by frustum visibility and squared distance. Quality and graphics settings are cached statically
 * per level and game tick, so one tick's frames all see the same values.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.client.vehicle.VehicleClientEffects;
import io.github.sylavo.automobility.client.vehicle.VehicleCustomGraphicsSettings;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsPreferences;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.lang.ref.WeakReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record VehicleLightingView(Vec3 position, Frustum frustum) {
    /**
     * A weak reference, so the cache does not keep an unloaded level reachable.
     */
    private static WeakReference<ClientLevel> qualityLevel = new WeakReference<>(null);
    private static long qualityTick = Long.MIN_VALUE;
    private static VehicleLightQuality quality = VehicleLightQuality.BALANCED;
    private static VehicleCustomGraphicsSettings graphics = VehicleCustomGraphicsSettings.forPreset(quality);

    // Preferences are sampled once per level tick so a frame uses one consistent setting.
    public static VehicleLightQuality quality(Minecraft client) {
        ClientLevel level = client.level;
        if (level == null) return VehicleClientEffects.preferences().quality();
        // Refreshes when the level changes or its game time moves; with no level, preferences are
        // read directly on each call.
        if (qualityLevel.get() != level || qualityTick != level.getGameTime()) {
            qualityLevel = new WeakReference<>(level);
            qualityTick = level.getGameTime();
            VehicleEffectsPreferences applied = VehicleClientEffects.preferences();
            quality = applied.quality();
            graphics = applied.graphics();
        }
        return quality;
    }

    public static VehicleCustomGraphicsSettings graphics(Minecraft client) {
        // Refreshes the cache before graphics is read.
        quality(client);
        return client.level == null
                ? VehicleClientEffects.preferences().graphics()
                : graphics;
    }

    public static VehicleLightQuality spillQuality(Minecraft client) {
        return graphics(client).spill().quality();
    }

    public static double presentationTime(Minecraft client) {
        // The partial tick is clamped to [0, 1] and treated as 0 when not finite; client.level
        // must be non-null here.
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        return (double) client.level.getGameTime() + (Float.isFinite(partial) ? Math.max(0, Math.min(1, partial)) : 0);
    }

    public static VehicleLightingView capture(Minecraft client) {
        Camera camera = client.gameRenderer.mainCamera();
        Vec3 position = camera.position();
        // Returns null when the camera position is missing or not finite.
        return position != null && position.isFinite() ? new VehicleLightingView(position, camera.getCullFrustum()) : null;
    }

    public boolean visible(AABB bounds) {
        // A null frustum counts every box as visible.
        return frustum == null || frustum.isVisible(bounds);
    }

    /**
     * Scores by squared distance to the nearest point of the box: a camera inside scores 1/16, one
     * 4 blocks away 1/32, and a box outside the frustum 0.
     */
    public double score(AABB bounds) {
        if (!visible(bounds)) return 0;
        double x = Math.max(bounds.minX, Math.min(bounds.maxX, position.x));
        double y = Math.max(bounds.minY, Math.min(bounds.maxY, position.y));
        double z = Math.max(bounds.minZ, Math.min(bounds.maxZ, position.z));
        return 1 / (16 + position.distanceToSqr(x, y, z));
    }

    public double pointScore(Vec3 point) {
        // Points outside the frustum keep 5% of their score instead of dropping to zero.
        return (frustum == null || frustum.pointInFrustum(point.x, point.y, point.z) ? 1.0 : 0.05)
                / (16 + point.distanceToSqr(position));
    }
}
