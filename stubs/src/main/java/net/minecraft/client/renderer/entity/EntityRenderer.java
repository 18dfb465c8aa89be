// Stand-in for Minecraft's EntityRenderer: extracts an entity's render state and submits what it draws.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected EntityRenderer(EntityRendererProvider.Context context) {
	}

	public abstract S createRenderState();

	public final S createRenderState(T entity, float partialTick) {
		S state = createRenderState();
		extractRenderState(entity, state, partialTick);
		return state;
	}

	public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float tickDelta) {
		// Distance is a fixed 128-block limit here; the game asks the entity, whose limit grows
		// with its size and the view scale.
		return entity.distanceToSqr(camX, camY, camZ) < 128 * 128
				&& (frustum == null || frustum.isVisible(getBoundingBoxForCulling(entity, tickDelta).inflate(0.5)));
	}

	protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
		return entity.getBoundingBoxForCulling();
	}

	public void extractRenderState(T entity, S state, float partialTick) {
		state.id = entity.getId();
		state.x = entity.xOld + (entity.getX() - entity.xOld) * partialTick;
		state.y = entity.yOld + (entity.getY() - entity.yOld) * partialTick;
		state.z = entity.zOld + (entity.getZ() - entity.zOld) * partialTick;
		state.isInvisible = entity.isInvisible();
	}

	public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
