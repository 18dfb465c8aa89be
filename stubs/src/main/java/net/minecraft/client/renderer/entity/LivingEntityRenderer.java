// Stand-in for Minecraft's LivingEntityRenderer: turns to the body yaw, scales, and submits the entity's model.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>>
		extends EntityRenderer<T, S> {
	protected final M model;

	protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
		super(context);
		this.model = model;
	}

	public abstract Identifier getTextureLocation(S state);

	@Override
	public void extractRenderState(T entity, S state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.bodyRot = solveBodyRot(entity, entity.getYRot(), partialTick);
	}

	private static float solveBodyRot(LivingEntity entity, float headYaw, float partialTick) {
		// Body yaw is just the current yaw, not interpolated; the game lerps the body yaw and
		// keeps it near the head.
		return headYaw;
	}

	@Override
	public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		pose.pushPose();
		pose.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
		scale(state, pose);
		pose.scale(-1.0F, -1.0F, 1.0F);
		pose.translate(0.0F, -1.501F, 0.0F);
		// No feature layers such as armour are submitted here.
		if (!state.isInvisible) {
			collector.submitModel(model, state, pose, RenderTypes.entityCutout(getTextureLocation(state)),
					state.lightCoords, OverlayTexture.NO_OVERLAY, -1, null, 0);
		}
		pose.popPose();
		super.submit(state, pose, collector, camera);
	}

	protected void scale(S state, PoseStack pose) {
	}
}
