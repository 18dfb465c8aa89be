/*
 * Single accessor returning a garage CompoundTag from whatever object implements it.
 */
package io.github.sylavo.automobility.util.duck;

import net.minecraft.nbt.CompoundTag;

public interface GarageRawInput {
    CompoundTag automobility$garageRawCopy();
}
