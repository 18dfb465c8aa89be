/*
 * Adds two persisted values to every server player and exposes them through GaragePlayerReceipt: a
 * garage save nonce UUID and a receipt compound tag. Both are read at the end of the player's load
 * and written at the end of its save, under automobility-prefixed keys. The receipt is copied on
 * every get and set, so callers never hold the stored tag itself.
 */
package io.github.sylavo.automobility.mixin;

import com.mojang.serialization.Codec;

import io.github.sylavo.automobility.util.duck.GaragePlayerReceipt;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
@SuppressWarnings("target")
public abstract class GaragePlayerReceiptMixin implements GaragePlayerReceipt {
	/**
	 * Starts empty, and an empty receipt writes no key on save.
	 */
	@Unique
	private CompoundTag automobility$receipt = new CompoundTag();
	@Unique
	private UUID automobility$saveNonce;

	@Override
	public UUID automobility$garageSaveNonce() {
		return automobility$saveNonce;
	}

	@Override
	public void automobility$garageSaveNonce(UUID value) {
		automobility$saveNonce = value;
	}

	@Override
	public CompoundTag automobility$garageReceipt() {
		return automobility$receipt.copy();
	}

	@Override
	public void automobility$garageReceipt(CompoundTag value) {
		automobility$receipt = value.copy();
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void automobility$readReceipt(ValueInput input, CallbackInfo ci) {
		try {
			// If the nonce is absent or unparsable, the field ends up null, so the next save
			// writes no nonce key.
			automobility$saveNonce = UUID.fromString(input.getStringOr("automobility:garageSaveNonce", ""));
		} catch (IllegalArgumentException invalid) {
			automobility$saveNonce = null;
		}
		Optional<CompoundTag> raw = input.read("automobility:garageInventoryReceipt", CompoundTag.CODEC);
		automobility$receipt = raw.map(CompoundTag::copy).orElseGet(CompoundTag::new);
		// If the key exists but does not decode as a compound, the receipt becomes an empty tag
		// marked malformed. Because the marked tag is no longer empty, it is saved back in that
		// form.
		if (raw.isEmpty() && input.read("automobility:garageInventoryReceipt", Codec.PASSTHROUGH).isPresent()) {
			automobility$receipt.putBoolean("malformed", true);
		}
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void automobility$saveReceipt(ValueOutput output, CallbackInfo ci) {
		if (automobility$saveNonce != null) {
			output.putString("automobility:garageSaveNonce", automobility$saveNonce.toString());
		}
		if (!automobility$receipt.isEmpty()) {
			output.store("automobility:garageInventoryReceipt", CompoundTag.CODEC, automobility$receipt.copy());
		}
	}
}
