/*
 * Changes the base car's drive step when the extended model is on. It scales acceleration,
 * replaces the coast and brake decay, bounds reverse, ramps steering with understeer, blocks
 * burnouts under braking, adds a handbrake drift and decides who owns a drift's release boost. The
 * server broadcasts changes to its driver's brake and drift keys to tracking clients, which use
 * them for other drivers' skid sounds. On the client, cruise adds forward throttle while its lease
 * holds, and a lease that lets go forces the input to be resent. Each hook checks
 * momentum$extended on its own, so a car whose engine an external mod owns keeps the base
 * behaviour.
 */
package io.github.obredor.momentum.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileStats;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.BurnoutBrakePolicy;
import io.github.obredor.momentum.CoreDriftReleaseHandoff;
import io.github.obredor.momentum.MomentumClient;
import io.github.obredor.momentum.MomentumCruiseControl;
import io.github.obredor.momentum.MomentumVehicleDrivingModes;
import io.github.obredor.momentum.OriginalBrakePolicy;
import io.github.obredor.momentum.PedalBrakePolicy;
import io.github.obredor.momentum.ReverseAccelerationPolicy;
import io.github.obredor.momentum.accessor.ExternalEngineDriveAccess;
import io.github.obredor.momentum.accessor.SteeringDebugAccessor;
import io.github.obredor.momentum.accessor.VehicleDrivingStatsAccess;
import io.github.obredor.momentum.api.ExternalEngineDriveApi;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.CruiseMotorClient;
import io.github.obredor.momentum.network.CruiseMotorServer;
import io.github.obredor.momentum.network.ReverseDriveCapability;
import io.github.obredor.momentum.network.ServerKeyState;
import io.github.obredor.momentum.network.VehicleInputPacket;
import io.github.obredor.momentum.sound.ArcadeDriftSkidSound;
import io.github.obredor.momentum.sound.ResponsiveDriftSkidSound;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Momentum's extended driving on Automobility's car: acceleration scale, coast and pedal brake
 * decay, bounded reverse, burnout and drift ownership, cruise throttle and impact cancel, the
 * handbrake drift and its skid sounds. Cars whose engine another mod owns
 * (ExternalEngineDriveApi) keep the base behaviour.
 */
@Mixin(value = AutomobileEntity.class, remap = false)
public abstract class AutomobileDrivingMixin implements SteeringDebugAccessor, ExternalEngineDriveAccess {
    /**
     * Core fields read and written directly; hSpeed is in blocks per tick and is signed, negative
     * when reversing.
     */
    @Shadow private float hSpeed;
    @Shadow private boolean burningOut;
    @Shadow private boolean drifting;
    @Shadow private Holder<AutomobileEngine> engine;
    @Shadow private Holder<AutomobileFrame> frame;
    @Shadow @Final private AutomobileStats stats;

    /**
     * Per-car state deciding whether the core or Momentum releases a drift.
     */
    @Unique private final CoreDriftReleaseHandoff momentum$handoff = new CoreDriftReleaseHandoff();
    /**
     * wasBurning is the burnout state at the start of drive; coreWasHeld is last tick's core drift
     * key; coreRelease is this tick's handoff verdict.
     */
    @Unique private boolean momentum$wasBurning, momentum$coreWasHeld, momentum$coreRelease;
    /**
     * The last broadcast keys and last tick's skid states, so packets and sounds fire only on a
     * change.
     */
    @Unique private boolean momentum$sentBrake, momentum$sentDrift, momentum$arcadeSkid, momentum$responsiveSkid;
    /** The extended model's steering input, moving toward the pressed direction. */
    @Unique private float momentum$steering;

    @Unique
    private AutomobileEntity momentum$self() {
        return (AutomobileEntity) (Object) this;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void momentum$bindStats(CallbackInfo ci) {
        // Binds the stats to this car only when the stats object implements the accessor.
        if ((Object) stats instanceof VehicleDrivingStatsAccess access) access.momentum$bindDrivingOwner(momentum$self());
    }

    /** Extended movement for this car: Momentum and its movement on, and no external engine owner. */
    @Unique
    private boolean momentum$extended() {
        MomentumConfig config = MomentumVehicleDrivingModes.baselineFor(momentum$self());
        return config.enabled && config.movement.enabled && !ExternalEngineDriveApi.ownsDrive(momentum$self());
    }

    /** Steering at speed; a client leaves the ground test to the skid sounds, which fall silent in the air. */
    @Unique
    private boolean momentum$driftMotion() {
        AutomobileEntity self = momentum$self();
        // hSpeed above 0.2 is over 14.4 km/h; a negative speed never qualifies, so reversing does
        // not count as drift motion.
        return self.getControllingPassenger() != null && self.input.steering != 0 && hSpeed > 0.2F
            && (self.level().isClientSide() || self.onGround());
    }

    /** The driver's Momentum drift key: the server's key state, or on a client what it knows. */
    @Unique
    private boolean momentum$handbrakeHeld() {
        AutomobileEntity self = momentum$self();
        // A client has no server key state, so it asks MomentumClient, which uses the local key
        // for its own car and the last broadcast for others.
        if (self.level().isClientSide()) return MomentumClient.driftHeld(self);
        return self.getControllingPassenger() instanceof Player driver && ServerKeyState.getDrift(driver.getUUID());
    }

    @Unique
    private boolean momentum$brakeKeyHeld() {
        return momentum$self().getControllingPassenger() instanceof Player driver && ServerKeyState.getBrake(driver.getUUID());
    }

    @Unique
    private float momentum$pedalDecay() {
        MomentumConfig config = MomentumVehicleDrivingModes.baselineFor(momentum$self());
        // When the frame has no registry key, empty strings are passed as its namespace and path.
        var id = frame.unwrapKey().map(key -> key.identifier()).orElse(null);
        return PedalBrakePolicy.decay(hSpeed, MomentumVehicleDrivingModes.settingsFor(momentum$self()).brakeDecay(),
            config.movement.forwardPedalScale, config.movement.vehiclePedalBalance,
            id == null ? "" : id.getNamespace(), id == null ? "" : id.getPath());
    }

    @Override
    public boolean momentum$isArcadeDriftActive() {
        // The arcade drift follows the core's own drift input, whether or not the extended model
        // is on.
        return momentum$self().input.holdingDrift && momentum$driftMotion();
    }

    @Override
    public boolean momentum$isResponsiveDriftActive() {
        return momentum$extended() && momentum$handbrakeHeld() && momentum$driftMotion();
    }

    @Override
    public float momentum$getEngineSpeed() {
        return hSpeed;
    }

    @Override
    public Holder<AutomobileEngine> momentum$driveEngine() {
        return engine;
    }

    @Override
    public ExternalEngineDriveApi.DriveState momentum$externalDriveState() {
        MomentumConfig config = MomentumVehicleDrivingModes.baselineFor(momentum$self());
        boolean enabled = config.enabled && config.movement.enabled;
        // Reports the pedal decay only when the model is enabled; otherwise it reports the
        // original fixed decay.
        return new ExternalEngineDriveApi.DriveState(enabled,
            MomentumVehicleDrivingModes.settingsFor(momentum$self()).coastDecay(),
            enabled ? momentum$pedalDecay() : OriginalBrakePolicy.ORDINARY_DECAY,
            momentum$self().rawBrakePedalHeld(), momentum$handbrakeHeld(), drifting || burningOut);
    }

    @Inject(method = "drive", at = @At("HEAD"))
    private void momentum$beforeDrive(boolean driver, CallbackInfo ci) {
        // Recorded before drive runs, so the burnout hook can tell a new burnout from one already
        // in progress.
        momentum$wasBurning = burningOut;
    }

    /** A held brake must not start a burnout while rolling forward. */
    @Inject(method = "drive", at = @At(value = "FIELD", target = "Lio/github/sylavo/automobility/entity/AutomobileEntity;burningOut:Z",
        opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void momentum$suppressBurnout(boolean driver, CallbackInfo ci) {
        AutomobileEntity self = momentum$self();
        // Runs right after drive writes burningOut, and can only clear it, never set it.
        if (burningOut && BurnoutBrakePolicy.suppressStart(momentum$extended(), ExternalEngineDriveApi.ownsDrive(self),
                momentum$wasBurning, self.input.accelerating && !self.input.braking, true,
                self.rawBrakePedalHeld(), hSpeed, drifting)) burningOut = false;
    }

    /** The throttle scaled by Momentum's acceleration scale when extended. */
    @ModifyExpressionValue(method = "drive", at = @At(value = "INVOKE",
        target = "Lio/github/sylavo/automobility/automobile/AutomobileStats;getAcceleration()F"))
    private float momentum$acceleration(float acceleration) {
        return momentum$extended() ? acceleration * MomentumVehicleDrivingModes.settingsFor(momentum$self()).accelerationScale() : acceleration;
    }

    /** Coasting on the ground loses Momentum's coast decay per tick, not the core's 4 %, when extended. */
    @ModifyConstant(method = "drive", constant = @Constant(floatValue = 0.96F))
    private float momentum$coast(float share) {
        if (!momentum$extended()) return share;
        float speed = Math.abs(hSpeed), decay = MomentumVehicleDrivingModes.settingsFor(momentum$self()).coastDecay();
        // With a decay of 0.01 and a speed of 0.5, the share is 0.98, so the speed drops by
        // exactly 0.01 to 0.49; at or below the decay itself, the share is 0 and the car stops.
        return speed > decay ? 1F - decay / speed : 0F;
    }

    /** Braking: Momentum's pedal decay when extended, otherwise the original model's fixed decay. */
    @WrapOperation(method = "drive", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F", ordinal = 0))
    private float momentum$brake(float floor, float proposed, Operation<Float> original) {
        // The original is called first, so the result stays unchanged for a car whose engine an
        // external mod owns.
        float result = original.call(floor, proposed);
        AutomobileEntity self = momentum$self();
        if (ExternalEngineDriveApi.ownsDrive(self)) return result;
        // With hSpeed 0.5, a pedal decay of 0.04 and a floor of 0, the brake gives 0.46.
        if (momentum$extended()) return Math.max(floor, hSpeed - momentum$pedalDecay());
        return OriginalBrakePolicy.runningResult(result, hSpeed, floor, burningOut, self.input.accelerating,
            self.input.braking, self.rawBrakePedalHeld(), drifting);
    }

    /** Reverse acceleration is bounded per step when both sides negotiated reverse drive. */
    @WrapOperation(method = "drive", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F", ordinal = 1))
    private float momentum$reverse(float floor, float proposed, Operation<Float> original) {
        float result = original.call(floor, proposed);
        return ReverseAccelerationPolicy.constrain(hSpeed, result, floor,
            ReverseDriveCapability.negotiated(momentum$self()), momentum$extended());
    }

    /**
     * Extended steering: the input moves toward the pressed direction by rampRate per tick and back
     * to centre by centerRate, and the turn lessens with speed (1 block per tick in full) by
     * understeer, shaped by understeerCurve.
     */
    @ModifyVariable(method = "drive", at = @At("STORE"), name = "steering")
    private float momentum$steer(float pressed) {
        if (!momentum$extended()) return pressed;
        MomentumVehicleDrivingModes.Settings settings = MomentumVehicleDrivingModes.settingsFor(momentum$self());
        float rate = pressed != 0F ? settings.rampRate() : settings.centerRate();
        // Moves at most rate per tick: pressing from 0 with a rampRate of 0.12 gives 0.12, then
        // 0.24; releasing returns it by centerRate.
        momentum$steering += Math.clamp(pressed - momentum$steering, -rate, rate);
        float speed = Math.min(1F, Math.abs(hSpeed));
        // With an understeer of 0.18 and a curve of 1.2, full speed turns at 0.82 of the input,
        // and a standstill turns in full.
        return momentum$steering * (1F - settings.understeer() * (float) Math.pow(speed, settings.understeerCurve()));
    }

    /** Adds the handbrake drift, and hands the release of a drift to the core or to Momentum. */
    @Inject(method = "drive", at = @At(value = "FIELD", target = "Lio/github/sylavo/automobility/entity/AutomobileEntity;drifting:Z",
        opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void momentum$drift(boolean driver, CallbackInfo ci) {
        AutomobileEntity self = momentum$self();
        boolean coreHeld = self.input.holdingDrift, extended = momentum$extended();
        momentum$handoff.bindDriver(self.getControllingPassenger());
        // Decided from last tick's and this tick's core drift key, before Momentum may start a
        // drift of its own.
        momentum$coreRelease = momentum$handoff.beforeDriftTick(extended, !ExternalEngineDriveApi.ownsDrive(self),
            momentum$coreWasHeld, coreHeld);
        momentum$coreWasHeld = coreHeld;
        // Can only start a drift; ending one is left to the core's drive code.
        if (!drifting && extended && momentum$handbrakeHeld() && momentum$driftMotion()) drifting = true;
        momentum$handoff.afterDriftTick(extended && drifting);
    }

    /** The drift boost on release stays the core's; a release Momentum owns gives none. */
    @ModifyExpressionValue(method = "drive", at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"))
    private int momentum$releaseBoost(int boost) {
        // The boost is zeroed only in the extended model, when neither this tick's verdict nor the
        // handoff gives the release to the core.
        return momentum$extended() && !momentum$coreRelease && !momentum$handoff.coreOwnsRelease() ? 0 : boost;
    }

    @Inject(method = "drive", at = @At("TAIL"))
    private void momentum$afterDrive(boolean driver, CallbackInfo ci) {
        AutomobileEntity self = momentum$self();
        // The speed is passed in km/h, the unit of the impact cancel threshold.
        if (self.horizontalCollision) CruiseMotorServer.cancelOnImpact(self, Math.abs(hSpeed) * 72F);
    }

    /** Tells the clients that render this car when its driver's Momentum keys change. */
    @Inject(method = "serverTick", at = @At("TAIL"))
    private void momentum$syncKeys(CallbackInfo ci) {
        boolean brake = momentum$brakeKeyHeld(), drift = momentum$handbrakeHeld();
        // Both fields start false, so a driver holding neither key sends nothing.
        if (brake == momentum$sentBrake && drift == momentum$sentDrift) return;
        momentum$sentBrake = brake;
        momentum$sentDrift = drift;
        AutomobileEntity self = momentum$self();
        VehicleInputPacket packet = new VehicleInputPacket(self.getId(), brake, drift);
        // Sent only to the players tracking this car whose client registered the channel.
        for (ServerPlayer player : PlayerLookup.tracking(self)) {
            if (ServerPlayNetworking.canSend(player, VehicleInputPacket.TYPE)) ServerPlayNetworking.send(player, packet);
        }
    }

    @Inject(method = "clientTick", at = @At("TAIL"))
    private void momentum$skidSounds(CallbackInfo ci) {
        AutomobileEntity self = momentum$self();
        boolean arcade = momentum$isArcadeDriftActive(), responsive = momentum$isResponsiveDriftActive();
        // A new sound is played only on the tick a drift state turns on.
        if (arcade && !momentum$arcadeSkid) Minecraft.getInstance().getSoundManager().play(new ArcadeDriftSkidSound(self));
        if (responsive && !momentum$responsiveSkid) Minecraft.getInstance().getSoundManager().play(new ResponsiveDriftSkidSound(self));
        momentum$arcadeSkid = arcade;
        momentum$responsiveSkid = responsive;
    }

    /** Cruise holds the throttle while its lease covers this car. */
    @ModifyVariable(method = "provideClientInput", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private boolean momentum$cruiseThrottle(boolean forward) {
        // Only ever adds forward throttle; a forward key the driver already pressed is left as it
        // is.
        return forward || MomentumCruiseControl.drives(momentum$self());
    }

    /** After the cruise motor lets go, the input is sent at once even when the keys did not change. */
    @ModifyExpressionValue(method = "provideClientInput", at = @At(value = "INVOKE",
        target = "Lio/github/sylavo/automobility/entity/AutomobileEntity$Input;setDigitalInputs(ZZZZZZ)Z"))
    private boolean momentum$resyncInput(boolean changed) {
        // The resync is consumed first on every call, so the flag clears even when the keys
        // changed anyway.
        return CruiseMotorClient.consumeInputResync(momentum$self()) || changed;
    }
}
