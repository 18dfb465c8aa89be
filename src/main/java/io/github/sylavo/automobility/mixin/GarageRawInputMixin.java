/*
 * Gives TagValueInput a method that returns a copy of the whole compound tag it reads from. Garage
 * code can then inspect the raw save data beyond the typed getters without altering it.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.util.duck.GarageRawInput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.TagValueInput;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(TagValueInput.class)
public abstract class GarageRawInputMixin implements GarageRawInput {
	@Shadow
	@Final
	private CompoundTag input;

	@Override
	public CompoundTag automobility$garageRawCopy() {
		return input.copy();
	}
}
