/*
 * Lets VehicleRiderRenderScale take over player model scaling on the client for a rider seated in
 * an AutomobileEntity. The vehicle frame's model id and the rider's rendered cabin seat x decide
 * the outcome, and vanilla scaling is skipped only when apply reports that it handled the pose.
 */
package io.github.sylavo.automobility.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.client.vehicle.VehicleRiderRenderScale;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
@SuppressWarnings("target")
public class VehicleRiderRenderScaleMixin {
	@Inject(
			method = "scale(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private void automobility$scaleVehicleRider(AvatarRenderState state, PoseStack pose, CallbackInfo ci) {
		ClientLevel level = Minecraft.getInstance().level;
		// The rider is looked up in the client level by the render state's entity id. With no
		// loaded level, no matching player, or a player not in an automobile, vanilla scaling
		// runs.
		if (level == null || !(level.getEntity(state.id) instanceof Player player)
				|| !(player.getVehicle() instanceof AutomobileEntity auto)) {
			return;
		}
		AutomobileFrame.FrameModel model = auto.getFrame().model();
		Vec3 seat = auto.getRenderedCabinSeat(player);
		// A rider with no rendered cabin seat also keeps vanilla scaling.
		if (seat == null) {
			return;
		}
		if (VehicleRiderRenderScale.apply(model.modelId(), seat.x(), pose)) {
			ci.cancel();
		}
	}
}
