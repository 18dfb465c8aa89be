/*
 * Turns a car's parts into submitted draw calls. Both public render methods reduce their source to
 * one set of values (frame, wheel, engine, yaw, body offset, steering, travel, MX5 pose) and pass
 * it to the private render. That method sets up the chassis transform, draws the wheels, then
 * lifts the body by the offset and draws the body, the MX5 parts and the engine. Every part goes
 * through draw, which picks the OBJ submit path or the collector's model path and fetches models
 * from AutomobileModels.
 */
package io.github.sylavo.automobility.automobile.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.light.Mx5HoodGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5PopupGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.render.obj.ObjModel;
import io.github.sylavo.automobility.automobile.render.obj.RetainedBodyScope;
import io.github.sylavo.automobility.automobile.render.obj.RetainedWheelScope;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.screen.GarageVehiclePreviewState;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a car's body, wheels, engine and MX5 moving parts (the only attachments are empty). The chassis transform is
 * the one HeadlightLampGeometry.chassis gives the lamps: models are in blocks with y down and the
 * front towards -z, their origin at wheel axle height. The lamps themselves are drawn by the
 * lamp renderers.
 */
public final class AutomobileRenderer {
	private static final Identifier MOTORCAR = Automobility.rl("frame/motorcar");
	private static final Identifier MOTORCAR_WINDOW = Automobility.rl("frame/motorcar_window");
	private static final float STEER_DEGREES = 27f;

	private AutomobileRenderer() {
	}

	public static void render(PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
			float tickDelta, AutomobileEntity automobile) {
		// Same bounce and engine shake as the lamp chassis, so lamps stay on the body.
		float bounce = automobile.getSuspensionBounce(tickDelta) * 0.048f;
		// A cosine of tick time, at most 1/156 of a block, added only while the engine runs.
		float shake = automobile.engineRunning()
				? (float) (Math.cos((automobile.getTime() + tickDelta) * 2.7) / 156)
				: 0f;
		// Wheel travel in blocks, as if the current speed had held since the car was spawned.
		float travel = (automobile.getTime() + tickDelta) * automobile.getHSpeed();
		// Hood and popup parts move only on cars with an opening hood; every other car renders
		// them in the closed pose.
		render(pose, collector, light, overlay, automobile.getFrame(), automobile.getWheels(), automobile.getEngine(),
				automobile.getAutomobileYaw(tickDelta), bounce + shake, automobile.input.steering, travel,
				automobile.hasOpeningHood() ? automobile.getMx5VisualPose(tickDelta) : Mx5VisualPose.CLOSED);
	}

	/** A parked preview car: no yaw, bounce, steering or wheel travel, MX5 parts closed. */
	public static void render(PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
			float tickDelta, GarageVehiclePreviewState.Parts parts) {
		render(pose, collector, light, overlay, parts.frame(), parts.wheel(), parts.engine(), 0f, 0f, 0f, 0f,
				Mx5VisualPose.CLOSED);
	}

	private static void render(PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
			AutomobileFrame frame, AutomobileWheel wheel, AutomobileEngine engine, float yaw, float bodyOffset,
			float steering, float travel, Mx5VisualPose mx5) {
		var body = frame.model();
		float radius = wheel.model().radius();
		pose.pushPose();
		// A half turn about Z points y down and x the other way, then the yaw plus a half turn
		// faces the model's -z front in the car's direction.
		pose.rotate(Axis.ZP.rotation((float) Math.PI));
		pose.rotate(Axis.YP.rotationDegrees(yaw + 180f));
		// With y down, -radius lifts the origin by one wheel radius in blocks, to the axle height
		// of an unscaled wheel.
		pose.translate(0f, -radius / 16f, 0f);
		// Wheels are drawn before the body offset, so bounce and shake move the body but not the
		// wheels.
		if (!wheel.isEmpty()) {
			for (AutomobileFrame.WheelPos at : body.wheelBase().wheels()) {
				wheel(pose, collector, light, overlay, wheel.model(), at, steering, travel);
			}
		}
		pose.translate(0f, bodyOffset, 0f);
		Identifier frameId = body.modelId();
		if (!frame.isEmpty()) {
			Model<?> model = AutomobileModels.getModel(frameId);
			// True only for an OBJ body whose frame id RetainedBodyScope supports and whose JSON
			// placement it accepts; JSON bodies always take the collector path.
			boolean retained = model instanceof ObjModel obj && RetainedBodyScope.supports(frameId)
					&& RetainedBodyScope.identityDefinition(obj.translation(), obj.rotation(), obj.scale());
			draw(pose, collector, model, body.texture(), light, overlay, retained);
			// The motorcar adds a separate window model over the same texture, drawn translucent
			// instead of cutout.
			if (MOTORCAR.equals(frameId)) {
				draw(pose, collector, AutomobileModels.getModel(MOTORCAR_WINDOW), RenderTypes.entityTranslucent(body.texture()),
						light, overlay, false);
			}
			if (Mx5HoodGeometry.appliesTo(frameId)) {
				hinged(pose, collector, Mx5HoodGeometry.MODEL, body.texture(), light, overlay,
						Mx5HoodGeometry.PIVOT, Mx5HoodGeometry.angleDegrees(mx5.hood()));
			}
			if (Mx5PopupGeometry.appliesTo(frameId)) {
				// Each popup lamp has its own model but the same pivot, and its angle follows that
				// side's progress.
				for (boolean left : new boolean[]{true, false}) {
					hinged(pose, collector, left ? Mx5PopupGeometry.LEFT_MODEL : Mx5PopupGeometry.RIGHT_MODEL,
							body.texture(), light, overlay, Mx5PopupGeometry.PIVOT,
							Mx5PopupGeometry.angleDegrees(mx5.progress(left)));
				}
			}
		}
		// The engine is drawn whether or not a frame is present, scaled by the factor
		// NewVehicleExhausts gives for the frame id, inside its own push and pop so the scale does
		// not reach later parts.
		if (!engine.isEmpty()) {
			pose.pushPose();
			float scale = NewVehicleExhausts.engineScale(frameId);
			pose.scale(scale, scale, scale);
			draw(pose, collector, AutomobileModels.getModel(engine.model().modelId()), engine.model().texture(),
					light, overlay, false);
			pose.popPose();
		}
		// Balances the push at the start, leaving the caller's pose unchanged.
		pose.popPose();
	}

	/**
	 * A wheel at its base position with its bottom on the ground; front wheels steer, all roll
	 * with the travel, and wheels on the +x side are turned to face outwards.
	 */
	private static void wheel(PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
			AutomobileWheel.WheelModel model, AutomobileFrame.WheelPos at, float steering, float travel) {
		// rolling is the wheel radius in blocks after its scale, e.g. 2.75 px at scale 1 is
		// 0.171875 blocks.
		float scale = at.scale(), rolling = model.radius() * scale / 16f;
		pose.pushPose();
		// A wheel scaled below 1 has a lower axle, so it moves down (y points down here) by the
		// radius it lost to keep its bottom on the ground; radius 2.75 at scale 0.5 drops 1.375
		// px.
		pose.translate(at.right() / 16f, (1f - scale) * model.radius() / 16f, -at.forward() / 16f);
		// A steering value of 1 turns the front wheels 27 degrees.
		if (at.front()) pose.rotate(Axis.YP.rotationDegrees(-steering * STEER_DEGREES));
		// The rolling angle in radians is distance over radius: 1 block of travel at 0.171875
		// blocks is about 5.8 radians. The checks keep a zero radius or a non-finite travel from
		// producing an invalid rotation.
		if (rolling > 0f && Float.isFinite(travel)) pose.rotate(Axis.XP.rotation(travel / rolling));
		if (at.right() > 0f) pose.rotate(Axis.YP.rotationDegrees(180f));
		pose.scale(scale, scale, scale);
		// Whether a wheel is retained depends on its model id and scale, as RetainedWheelScope
		// decides.
		draw(pose, collector, AutomobileModels.getModel(model.modelId()), model.texture(), light, overlay,
				RetainedWheelScope.supports(model.modelId(), scale));
		pose.popPose();
	}

	/** A part turned about the X axis through its pivot, as Mx5PopupGeometry.chassis poses it. */
	private static void hinged(PoseStack pose, SubmitNodeCollector collector, Identifier id, Identifier texture,
			int light, int overlay, Vec3 pivot, float degrees) {
		pose.pushPose();
		// Move to the pivot, turn, move back: the net effect is a rotation about the pivot instead
		// of the model origin.
		pose.translate(pivot.x, pivot.y, pivot.z);
		pose.rotate(Axis.XP.rotationDegrees(degrees));
		pose.translate(-pivot.x, -pivot.y, -pivot.z);
		draw(pose, collector, AutomobileModels.getModel(id), texture, light, overlay, false);
		pose.popPose();
	}

	private static void draw(PoseStack pose, SubmitNodeCollector collector, Model<?> model, Identifier texture,
			int light, int overlay, boolean retained) {
		// Opaque parts use the cutout entity render type.
		draw(pose, collector, model, RenderTypes.entityCutout(texture), light, overlay, retained);
	}

	private static void draw(PoseStack pose, SubmitNodeCollector collector, Model<?> model, RenderType type,
			int light, int overlay, boolean retained) {
		// OBJ models submit their own geometry, and any other model goes through the collector.
		if (model instanceof ObjModel obj) {
			obj.submit(pose, collector, type, light, overlay, -1, retained);
		} else {
			submit(pose, collector, model, type, light, overlay);
		}
	}

	/**
	 * The type parameter ties the model to its state type so submitModel can be called with a
	 * Model<?>; no render state is passed and the tint is -1.
	 */
	private static <S> void submit(PoseStack pose, SubmitNodeCollector collector, Model<S> model,
			RenderType type, int light, int overlay) {
		collector.submitModel(model, null, pose, type, light, overlay, -1, null, 0);
	}
}
