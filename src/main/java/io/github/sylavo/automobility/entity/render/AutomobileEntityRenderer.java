/*
 * Renders an automobile entity. Extraction copies the interpolated chassis pose into a State, and
 * submit queues headlight beams and lamps and then the body under the vertical offset and
 * rotation. Culling is widened for lit or hood-open vehicles. The culling box also covers lamp
 * volumes and the opening hood, whose bounds use a separately built State from
 * headlightCullingState.
 */
package io.github.sylavo.automobility.entity.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylavo.automobility.automobile.light.Mx5HoodGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.render.AutomobileModels;
import io.github.sylavo.automobility.automobile.render.AutomobileRenderer;
import io.github.sylavo.automobility.client.lighting.HeadlightLampGeometry;
import io.github.sylavo.automobility.client.lighting.VehicleHeadlightLampRenderer;
import io.github.sylavo.automobility.client.lighting.VehicleHeadlightRenderer;
import io.github.sylavo.automobility.client.lighting.VehicleLampSnapshot;
import io.github.sylavo.automobility.client.lighting.VehicleSmallLampRenderer;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class AutomobileEntityRenderer extends EntityRenderer<AutomobileEntity, AutomobileEntityRenderer.State> {
    public AutomobileEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Stores the provider context statically in AutomobileModels on each construction.
        AutomobileModels.setModelProvider(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(AutomobileEntity entity, Frustum frustum, double camX, double camY, double camZ, float tickDelta) {
        // Lit or hood-open vehicles with a non-empty frame skip the default check and render
        // within 96 blocks (compared squared) when the culling box, inflated by half a block, is
        // in the frustum.
        if ((entity.getProjectionLightMode() != VehicleLightMode.OFF
                || entity.isHoodOpen() || VehicleSmallLampRenderer.hasPotentialLight(entity))
                && !entity.getFrame().isEmpty()) {
            return entity.distanceToSqr(camX, camY, camZ) <= 96 * 96
                    && frustum.isVisible(getBoundingBoxForCulling(entity, tickDelta).inflate(0.5));
        }
        return super.shouldRender(entity, frustum, camX, camY, camZ, tickDelta);
    }

    @Override
    public void extractRenderState(AutomobileEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractChassisState(entity, state, partialTick);
    }

    @Override
    protected AABB getBoundingBoxForCulling(AutomobileEntity entity, float partialTick) {
        // Small-lamp bounds are built on top of the headlight bounds, so the result covers both.
        AABB bounds = VehicleSmallLampRenderer.cullingBounds(entity, partialTick,
                VehicleHeadlightRenderer.cullingBounds(entity, partialTick));
        if (!entity.hasOpeningHood()) {
            return bounds;
        }
        State renderState = headlightCullingState(entity, partialTick);
        if (renderState == null) {
            // With no usable interpolated state, the entity box grown by 3 blocks on each side is
            // merged as a generous hood bound.
            return bounds.minmax(entity.getBoundingBoxForCulling().inflate(3));
        }
        AutomobileEntity automobile = renderState.automobile;
        // A running engine adds a small shake of cos(time * 2.7) / 156, at most about 0.0064; a
        // stopped engine adds none.
        float engineOffset = automobile.engineRunning()
                ? (float) (Math.cos((automobile.getTime() + partialTick) * 2.7) / 156)
                : 0f;
        // Rebuilds the chassis matrix from the interpolated pose, wheel radius and suspension
        // bounce scaled by 0.048, then places the hood bounds at the interpolated world position.
        Matrix4f chassisTransform = HeadlightLampGeometry.chassis(
                renderState.verticalOffset,
                renderState.angularRotation,
                renderState.yaw,
                automobile.getWheels().model().radius(),
                automobile.getSuspensionBounce(partialTick) * 0.048f,
                engineOffset);
        return bounds.minmax(Mx5HoodGeometry.cullingBounds(
                entity.getBoundingBoxForCulling(),
                chassisTransform,
                new Vec3(renderState.x, renderState.y, renderState.z)));
    }

    /**
     * Builds a fresh State outside the normal extraction pass. Returns null for a riding entity,
     * an empty frame, or a partialTick that is NaN or outside 0..1.
     */
    public static State headlightCullingState(AutomobileEntity entity, float partialTick) {
        if (entity.isPassenger()
                || entity.getFrame().isEmpty()
                || !Float.isFinite(partialTick)
                || partialTick < 0f
                || partialTick > 1f) {
            return null;
        }
        State state = new State();
        // Interpolates between the last and current tick: xOld 10, x 12 and partialTick 0.5 give
        // 11.
        state.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        extractChassisState(entity, state, partialTick);
        // Any non-finite coordinate, yaw, offset or quaternion component also yields null, so no
        // bounds are built from NaN.
        if (!Double.isFinite(state.x) || !Double.isFinite(state.y) || !Double.isFinite(state.z)
                || !Float.isFinite(state.yaw)
                || !Float.isFinite(state.verticalOffset)
                || !Float.isFinite(state.angularRotation.x())
                || !Float.isFinite(state.angularRotation.y())
                || !Float.isFinite(state.angularRotation.z())
                || !Float.isFinite(state.angularRotation.w())) {
            return null;
        }
        return state;
    }

    private static void extractChassisState(AutomobileEntity entity, State state, float partialTick) {
        state.automobile = entity;
        state.tickDelta = partialTick;
        state.yaw = entity.getAutomobileYaw(partialTick);
        state.mx5VisualPose = entity.getMx5VisualPose(partialTick);
        state.verticalOffset = entity.getDisplacement().getVerticalOffset(partialTick, entity);
        // The quaternion is final and written by every extraction into this State, so it is reset
        // to identity before getAngular fills it.
        entity.getDisplacement().getAngular(partialTick, state.angularRotation.identity());
    }

    @Override
    public void submit(State ctx, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState camera) {
        super.submit(ctx, matrices, queue, camera);
        // Invisible vehicles still get the base submission above, but no lamps or body.
        if (ctx.isInvisible) return;
        // Nothing to draw until extraction has set the automobile.
        if (ctx.automobile == null) return;
        // Beams and lamps are queued before the push, so they get the stack without the offset and
        // rotation applied below.
        VehicleHeadlightRenderer.submit(ctx, matrices, queue);
        // One lamp snapshot is captured per submit and shared by both lamp renderers.
        VehicleLampSnapshot preparedLamps = VehicleLampSnapshot.capture(ctx.automobile);
        VehicleHeadlightLampRenderer.submit(ctx, matrices, queue, preparedLamps);
        VehicleSmallLampRenderer.submit(ctx, matrices, queue, preparedLamps);
        matrices.pushPose();
        matrices.translate(0, ctx.verticalOffset, 0);
        matrices.rotate(ctx.angularRotation);
        AutomobileRenderer.render(
                matrices,
                queue,
                ctx.lightCoords,
                OverlayTexture.NO_OVERLAY,
                ctx.tickDelta,
                ctx.automobile
        );
        // Popping restores the stack so the chassis transform does not leak into later
        // submissions.
        matrices.popPose();
    }

    public static class State extends EntityRenderState {
        public final Quaternionf angularRotation = new Quaternionf();
        public AutomobileEntity automobile;
        public float tickDelta;
        public float yaw;
        public float verticalOffset;
        public Mx5VisualPose mx5VisualPose = Mx5VisualPose.CLOSED;
    }
}
