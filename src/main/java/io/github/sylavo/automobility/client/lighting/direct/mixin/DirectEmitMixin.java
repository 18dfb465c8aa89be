/*
 * Wraps the headlight renderer's static emit so that each batch is first offered to the direct
 * lighting path, with the original emit kept as the fallback.
 */
package io.github.sylavo.automobility.client.lighting.direct.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylavo.automobility.client.lighting.direct.DirectFeature;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "io.github.sylavo.automobility.client.lighting.VehicleHeadlightRenderer", remap = false)
public abstract class DirectEmitMixin {
    @WrapMethod(method = "emit")
    private static void emit(@Coerce Object batch, Vec3 origin, PoseStack.Pose pose, VertexConsumer buffer, Operation<Void> original) {
        // Falls back to the original emit when the direct path is disabled or declines the batch.
        if (DirectFeature.enabled() && DirectFeature.renderBatch(batch, buffer, out -> original.call(batch, origin, pose, out))) {
            return;
        }
        original.call(batch, origin, pose, buffer);
    }
}
