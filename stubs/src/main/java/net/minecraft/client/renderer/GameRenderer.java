// Stand-in for Minecraft's GameRenderer: the camera, and one recorded frame of the level's entities.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GameRenderer {
	private final Minecraft minecraft;
	private final Camera mainCamera = new Camera();
	private final Lighting lighting = new Lighting();
	private final RenderTarget mainRenderTarget;
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
		this.mainRenderTarget = new RenderTarget(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
	}

	public Camera mainCamera() {
		return mainCamera;
	}

	public Lighting lighting() {
		return lighting;
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}

	public EntityRenderDispatcher entityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	/** What one entity's renderer submitted in a frame, drawn into counters. */
	public record EntityDraw(Entity entity, EntityRenderer<?, ?> renderer, EntityRenderState state,
			SubmitNodeStorage submissions) {
		@Override
		public String toString() {
			return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId()
					+ " " + renderer.getClass().getSimpleName()
					+ (state instanceof LivingEntityRenderState living ? String.format(" bodyRot=%.1f", living.bodyRot) : "");
		}
	}

	/**
	 * Sets up the camera and its frustum, then extracts and submits every entity in view; the
	 * submissions are drawn after all entities have submitted, as the feature pass does.
	 */
	public List<EntityDraw> renderLevel(float partialTick) {
		// Only entities are handled here, and what they submit is counted rather than drawn; the
		// game's renderLevel returns nothing and also renders terrain, particles and the sky.
		List<EntityDraw> draws = new ArrayList<>();
		Entity viewer = minecraft.getCameraEntity();
		if (minecraft.level == null || viewer == null) return draws;
		WorldRenderEvents.START_MAIN.invoker().onStartMain(new WorldRenderContext(this));
		mainCamera.setup(viewer, !minecraft.options.getCameraType().isFirstPerson(), partialTick);
		Vec3 cam = mainCamera.position();
		Vec3 look = viewer.getLookAngle();
		boolean vertical = Math.abs(look.y) > 0.999;
		Matrix4f view = new Matrix4f().lookAlong((float) look.x, (float) look.y, (float) look.z, 0, vertical ? 0 : 1, vertical ? 1 : 0);
		// Near and far planes are fixed at 0.05 and 1024 here, where the game takes the far plane
		// from the render distance.
		Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mainCamera.calculateFov(partialTick)),
				(float) mainRenderTarget.width / mainRenderTarget.height, 0.05F, 1024.0F);
		Frustum frustum = new Frustum(view, projection);
		frustum.prepare(cam.x, cam.y, cam.z);
		mainCamera.setCullFrustum(frustum);
		CameraRenderState camera = new CameraRenderState();
		for (Entity entity : minecraft.level.entitiesForRendering()) {
			if (entity == viewer && !mainCamera.isDetached()) continue;
			EntityDraw draw = submit(entity, frustum, cam, camera, partialTick);
			if (draw != null) draws.add(draw);
		}
		draws.forEach(draw -> new FeatureRenderDispatcher(draw.submissions()).renderAllFeatures());
		return draws;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private EntityDraw submit(Entity entity, Frustum frustum, Vec3 cam, CameraRenderState camera, float partialTick) {
		EntityRenderer renderer = entityRenderDispatcher.getRenderer(entity);
		if (renderer == null || !renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z, partialTick)) return null;
		EntityRenderState state = renderer.createRenderState(entity, partialTick);
		state.distanceToCameraSq = entity.distanceToSqr(cam);
		PoseStack pose = new PoseStack();
		pose.translate(state.x - cam.x, state.y - cam.y, state.z - cam.z);
		SubmitNodeStorage storage = new SubmitNodeStorage();
		renderer.submit(state, pose, storage, camera);
		return new EntityDraw(entity, renderer, state, storage);
	}
}
