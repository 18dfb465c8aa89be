/*
 * Lets each AutomobileStats instance know which automobile owns it, holding that link weakly. The
 * final getComfortableSpeed result uses that car's baseline config and mode settings. Without a
 * live owner, the gameplay config and its inherited mode are used. When Momentum or its movement
 * section is disabled, the original value is left as is.
 */
package io.github.obredor.momentum.mixin;

import io.github.sylavo.automobility.automobile.AutomobileStats;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.MomentumVehicleDrivingModes;
import io.github.obredor.momentum.accessor.VehicleDrivingStatsAccess;
import io.github.obredor.momentum.config.MomentumConfig;

import java.lang.ref.WeakReference;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales AutomobileStats.getComfortableSpeed by the bound vehicle's driving mode,
 * falling back to the gameplay config when no vehicle is bound.
 */
@Mixin(value = AutomobileStats.class, remap = false)
public class AutomobileStatsMixin implements VehicleDrivingStatsAccess {
    /**
     * Null until bound. The weak reference lets the entity be collected even while this stats
     * object is still reachable.
     */
    @Unique
    private WeakReference<AutomobileEntity> momentum$drivingOwner;

    @Override
    public void momentum$bindDrivingOwner(AutomobileEntity automobile) {
        // Rebinding replaces any previous owner. The latest bound automobile wins.
        momentum$drivingOwner = new WeakReference<>(automobile);
    }

    @Inject(method = "getComfortableSpeed", at = @At("RETURN"), cancellable = true)
    private void momentum$scaleComfortableSpeed(CallbackInfoReturnable<Float> cir) {
        // A never-bound stats object and a collected owner both end up here as null.
        AutomobileEntity owner = momentum$drivingOwner == null ? null : momentum$drivingOwner.get();
        MomentumConfig config = owner == null ? MomentumConfig.gameplay() : MomentumVehicleDrivingModes.baselineFor(owner);
        // If either flag is off, the injection returns early and the original comfortable speed
        // stands.
        if (!config.enabled
                || !config.movement.enabled) return;
        MomentumVehicleDrivingModes.Settings mode = owner == null ? MomentumVehicleDrivingModes.inherited(config)
                : MomentumVehicleDrivingModes.settingsFor(owner);
        cir.setReturnValue(MomentumVehicleDrivingModes.scaleComfortableSpeed(
                cir.getReturnValue(), config, mode));
    }
}
