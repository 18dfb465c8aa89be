/*
 * Getter and setter pairs for a per-player garage save nonce UUID and a garage receipt compound
 * tag.
 */
package io.github.sylavo.automobility.util.duck;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface GaragePlayerReceipt {
    UUID automobility$garageSaveNonce();

    void automobility$garageSaveNonce(UUID nonce);

    CompoundTag automobility$garageReceipt();

    void automobility$garageReceipt(CompoundTag receipt);
}
