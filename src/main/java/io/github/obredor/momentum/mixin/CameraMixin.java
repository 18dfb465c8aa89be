package io.github.obredor.momentum.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.obredor.momentum.MomentumBrakeState;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies MomentumBrakeState's smoothed brake-zoom offset to the calculated camera FOV,
 * never letting the result drop below 1.
 */
@Mixin(value = Camera.class, priority = 1100)
public class CameraMixin {

    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"), require = 1)
    private float momentum$applyBrakeZoom(float original, float tickDelta) {
        float offset = MomentumBrakeState.brakeZoomDisplay.sample(tickDelta);
        // A zero offset returns the original FOV untouched.
        if (offset == 0f) {
            return original;
        }
        // For example, 70 with an offset of 10 gives 60, and an offset of 80 gives 1.
        return Math.max(1f, original - offset);
    }
}
