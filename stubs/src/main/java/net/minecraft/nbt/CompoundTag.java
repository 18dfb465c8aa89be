// Stand-in for Minecraft's CompoundTag: named tags, with Optional getters and "Or" defaults.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value));
        }
        @Override public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            // When the input is already NBT, the same compound comes back uncopied, whereas
            // Minecraft's codec hands back a copy.
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag c ? DataResult.success(c)
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    /**
     * Keys keep insertion order here, so write and toString follow it; Minecraft's CompoundTag
     * uses a plain HashMap with no set order.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public int sizeInBytes() {
        int size = 48;
        for (Map.Entry<String, Tag> e : tags.entrySet()) size += 28 + 2 * e.getKey().length() + 36 + e.getValue().sizeInBytes();
        return size;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Set<String> keySet() { return tags.keySet(); }
    public void forEach(BiConsumer<String, Tag> action) { tags.forEach(action); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }
    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }
    public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }
    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }
    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }
    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }
    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }
    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }
    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty();
    }
    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else put(k, v.copy());
        });
        return this;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> {
            if (b.length() > 1) b.append(',');
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(v);
        });
        return b.append('}').toString();
    }
}
