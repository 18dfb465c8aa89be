// Stand-in for Minecraft's ItemStackWithSlot: a stack and its container slot, saved as the stack's fields plus "Slot".
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStackWithSlot input) {
            return ItemStack.CODEC.encodeStart(ops, input.stack()).flatMap(encoded -> ops.getMap(encoded).map(fields -> {
                Map<String, T> map = new LinkedHashMap<>(fields);
                map.put("Slot", ops.createByte((byte) input.slot()));
                return ops.createMap(map);
            }));
        }

        @Override
        public <T> DataResult<ItemStackWithSlot> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (!map.containsKey("Slot")) return DataResult.error(() -> "Missing Slot");
                Map<String, T> fields = new LinkedHashMap<>(map);
                DataResult<Number> slot = ops.getNumberValue(fields.remove("Slot"));
                return slot.flatMap(n -> ItemStack.CODEC.parse(ops, ops.createMap(fields))
                        .map(stack -> new ItemStackWithSlot(n.byteValue() & 255, stack)));
            });
        }
    };

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
