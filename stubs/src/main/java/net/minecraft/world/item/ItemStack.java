// Stand-in for Minecraft's ItemStack: an item, a count and data components; saved as {id, count, components}.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) { return encode(ops, stack, false); }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) { return decode(ops, input, false); }
    };
    /** Like CODEC, but the empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) { return encode(ops, stack, true); }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) { return decode(ops, input, true); }
    };
    private final Item item;
    private int count;
    /**
     * Holds only components set on this stack; the game layers changes over the item's default
     * components, so get there also returns defaults that this map returns as null.
     */
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, new HashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, getItem().getDefaultMaxStackSize());
    }

    /**
     * Passes straight to the item in this stub; the game first returns PASS for a player who may
     * not build unless the stack may be placed on that block, and awards the item-used stat after
     * a successful use.
     */
    public InteractionResult useOn(UseOnContext context) {
        return isEmpty() ? InteractionResult.PASS : item.useOn(context);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /** A copy of the components; equal stacks give equal maps. */
    public Map<DataComponentType<?>, Object> getComponents() {
        return Map.copyOf(components);
    }

    /**
     * Always the item's name in this stub; the game returns a custom name component first when the
     * stack has one.
     */
    public Component getHoverName() {
        return getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }

    /**
     * Only set components are written; the game's format also records removed default components
     * under keys starting with "!", which decode below rejects as unknown.
     */
    private static <T> DataResult<T> encode(DynamicOps<T> ops, ItemStack stack, boolean optional) {
        if (stack.isEmpty()) return optional ? DataResult.success(ops.createMap(Map.of())) : DataResult.error(() -> "Item must not be minecraft:air");
        Map<String, T> map = new LinkedHashMap<>();
        map.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
        map.put("count", ops.createInt(stack.count));
        Map<String, T> encoded = new LinkedHashMap<>();
        for (var entry : stack.components.entrySet()) {
            if (entry.getKey().isTransient()) continue;
            DataResult<T> value = encodeComponent(ops, entry.getKey(), entry.getValue());
            if (value.isError()) return value;
            encoded.put(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey())), value.getOrThrow());
        }
        if (!encoded.isEmpty()) map.put("components", ops.createMap(encoded));
        return DataResult.success(ops.createMap(map));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input, boolean optional) {
        DataResult<Map<String, T>> read = ops.getMap(input);
        if (read.isError()) return DataResult.error(() -> "Not an item stack: " + input);
        Map<String, T> map = read.getOrThrow();
        if (map.isEmpty() && optional) return DataResult.success(EMPTY);
        if (!map.containsKey("id")) return DataResult.error(() -> "Missing item id");
        Identifier id = Identifier.tryParse(ops.getStringValue(map.get("id")).result().orElse(""));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item: " + id);
        int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).result().orElse(0) : 1;
        if (count <= 0 || count > 99) return DataResult.error(() -> "Bad item count: " + count);
        ItemStack stack = new ItemStack(item, count);
        if (map.containsKey("components")) {
            DataResult<Map<String, T>> components = ops.getMap(map.get("components"));
            if (components.isError()) return DataResult.error(() -> "Bad components");
            for (var entry : components.getOrThrow().entrySet()) {
                Identifier key = Identifier.tryParse(entry.getKey());
                DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(key);
                if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown component: " + entry.getKey());
                DataResult<?> value = type.codec().parse(ops, entry.getValue());
                if (value.isError()) return DataResult.error(() -> "Bad component " + entry.getKey());
                stack.components.put(type, value.getOrThrow());
            }
        }
        return DataResult.success(stack);
    }
}
