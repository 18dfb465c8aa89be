// Stand-in for Minecraft's Camera: follows an entity, backs off by the zoom distance when detached, gives the FOV.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private Minecraft minecraft = Minecraft.getInstance();
	private Entity entity;
	private boolean detached;
	private Vec3 position = Vec3.ZERO;
	private float distance;
	private Frustum cullFrustum;

	public void setup(Entity entity, boolean detached, float partialTick) {
		this.entity = entity;
		this.detached = detached;
		alignWithEntity(partialTick);
	}

	public void alignWithEntity(float partialTick) {
		if (entity == null) return;
		// Ignores partialTick, unlike Minecraft, which interpolates between ticks.
		Vec3 eye = entity.getEyePosition();
		distance = detached ? getMaxZoom(4.0F) : 0.0F;
		position = eye.subtract(entity.getLookAngle().scale(distance));
	}

	/**
	 * Minecraft shortens this by raycasts against blocks; here it stays as requested.
	 */
	protected float getMaxZoom(float requested) { return requested; }

	public float calculateFov(float partialTick) { return 70.0F; }

	public Entity entity() { return entity; }
	public boolean isDetached() { return detached; }
	public Vec3 position() { return position; }
	/** The distance the camera backed off from the eye in the last alignment. */
	public float distance() { return distance; }
	public Frustum getCullFrustum() { return cullFrustum; }
	public void setCullFrustum(Frustum frustum) { this.cullFrustum = frustum; }
}
