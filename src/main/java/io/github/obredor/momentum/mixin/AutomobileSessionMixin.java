/*
 * Makes the right to drive an AutomobileEntity depend on ServerPhysicsSessions.canDrive on the
 * server. It blocks unverified players from taking the empty driver seat or displacing a rider,
 * from being reported as the controlling passenger and from applying input. It re-checks the
 * actual driver each tick and ejects them if they are not allowed. On the client, the digital
 * inputs sent are forced to false when MomentumConfig.clientDrivingBlocked is set.
 */
package io.github.obredor.momentum.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.ServerPhysicsSessions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = AutomobileEntity.class, remap = false, priority = 1100)
public abstract class AutomobileSessionMixin {

    @Inject(method = "canAddPassenger", at = @At("HEAD"), cancellable = true)
    private void momentum$checkDriverAdmission(Entity passenger, CallbackInfoReturnable<Boolean> cir) {
        AutomobileEntity car = (AutomobileEntity) (Object) this;
        if (car.level().isClientSide() || !(passenger instanceof ServerPlayer player)) return;
        if (ServerPhysicsSessions.canDrive(player)) return;
        if (!(car.getFirstPassenger() instanceof Player)) {
            ServerPhysicsSessions.warn(player);
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canKickPassengerOut", at = @At("HEAD"), cancellable = true)
    private void momentum$denyUnverifiedDriverReplacement(
            Entity passenger,
            Player incoming,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning false when an unverified player is the incoming one stops them from displacing
        // the current passenger. A warning is sent first.
        if (!(incoming instanceof ServerPlayer player)
                || ServerPhysicsSessions.canDrive(player)) return;
        ServerPhysicsSessions.warn(player);
        cir.setReturnValue(false);
    }

    @ModifyReturnValue(method = "getControllingPassenger", at = @At("RETURN"))
    private LivingEntity momentum$denyUnverifiedVehicleMovement(LivingEntity original) {
        // Returning null makes the car see no controlling passenger for an unverified player, so
        // their presence cannot steer it.
        return original instanceof ServerPlayer player
                && !ServerPhysicsSessions.canDrive(player) ? null : original;
    }

    @Inject(method = "applyClientInputState", at = @At("HEAD"), cancellable = true)
    private void momentum$denyUnverifiedInput(
            boolean forward,
            boolean backward,
            float side,
            boolean drift,
            boolean horn,
            CallbackInfoReturnable<Boolean> cir) {
        AutomobileEntity car = (AutomobileEntity) (Object) this;
        // The first passenger is treated as the input source. Returning false cancels applying the
        // input state for an unverified one.
        if (car.level().isClientSide()
                || !(car.getFirstPassenger() instanceof ServerPlayer player)
                || ServerPhysicsSessions.canDrive(player)) return;
        cir.setReturnValue(false);
    }

    /**
     * With require = 1, startup fails if the expireStaleClientInput call cannot be found. Running
     * just before it catches a driver who lost permission after boarding: their inputs are cleared
     * and the car marked dirty, then the player is dismounted.
     */
    @Inject(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lio/github/sylavo/automobility/entity/AutomobileEntity;expireStaleClientInput()V", shift = At.Shift.BEFORE),
            require = 1)
    private void momentum$recheckActualDriverBeforePhysics(CallbackInfo ci) {
        AutomobileEntity car = (AutomobileEntity) (Object) this;
        if (car.level().isClientSide()
                || !(car.getFirstPassenger() instanceof ServerPlayer player)
                || !car.isDriving(player)
                || ServerPhysicsSessions.canDrive(player)) return;
        ServerPhysicsSessions.warn(player);
        car.input.clearInputs();
        car.markDirty();
        player.stopRiding();
    }

    @ModifyArgs(
            method = "provideClientInput",
            at = @At(value = "INVOKE",
                     target = "Lio/github/sylavo/automobility/entity/AutomobileEntity$Input;setDigitalInputs(ZZZZZZ)Z"),
            require = 1)
    private void momentum$neutralizeUnknownPhysicsPeer(Args args) {
        // All six boolean arguments to setDigitalInputs are overwritten rather than the call being
        // skipped, so an all-released state is still provided.
        if (!MomentumConfig.clientDrivingBlocked()) return;
        for (int i = 0; i < 6; i++) args.set(i, false);
    }
}
