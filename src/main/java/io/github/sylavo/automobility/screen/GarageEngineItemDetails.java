/*
 * Turns a traction battery record from an item's custom data into tooltip lines: nothing when the
 * record is absent, one "unknown" line when it fails validation, and otherwise a charge line and a
 * short ID line.
 */
package io.github.sylavo.automobility.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Display lines for a traction battery stored in an item's custom data. */
public final class GarageEngineItemDetails {
    private GarageEngineItemDetails() {
    }

    public static List<Component> lines(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return List.of();
        }
        CompoundTag raw = data.copyTag();
        if (!raw.contains("powerworks:traction_battery")) {
            return List.of();
        }
        CompoundTag battery = raw.getCompound("powerworks:traction_battery").orElse(null);
        // The record must be version 1 with exact tag types (int version, long stored and
        // capacity, string id); any other shape falls back to unknown rather than to defaulted
        // values.
        if (battery == null
                || !(battery.get("version") instanceof IntTag)
                || battery.getIntOr("version", 0) != 1
                || !(battery.get("stored") instanceof LongTag)
                || !(battery.get("capacity") instanceof LongTag)
                || !(battery.get("id") instanceof StringTag)) {
            return unknown();
        }
        long stored = battery.getLongOr("stored", -1);
        long capacity = battery.getLongOr("capacity", 0);
        String id = battery.getStringOr("id", "");
        try {
            // Requires 0 <= stored <= capacity with a positive capacity. The id must also survive
            // a UUID round trip unchanged, so non-canonical spellings such as uppercase hex are
            // rejected.
            if (capacity <= 0 || stored < 0 || stored > capacity
                    || !UUID.fromString(id).toString().equals(id)) {
                return unknown();
            }
        } catch (IllegalArgumentException error) {
            return unknown();
        }
        // Rounds down, so a nearly full battery reads 99 % rather than 100 %; for example, 999 out
        // of 1000 gives 99.
        int percent = (int) Math.floor(100.0 * stored / capacity);
        return List.of(
                Component.translatable("garage.automobility.engine_battery", percent + " %", stored, capacity),
                Component.translatable("garage.automobility.engine_battery_id",
                        id.substring(id.length() - 8)));
    }

    private static List<Component> unknown() {
        return List.of(Component.translatable("garage.automobility.engine_battery_unknown"));
    }
}
