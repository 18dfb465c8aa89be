// Stand-in for Minecraft's TagValueOutput: ValueOutput writing a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    private TagValueOutput(DynamicOps<Tag> ops, CompoundTag output) {
        this.ops = ops; this.output = output;
    }

    /**
     * reporter is ignored, so a value its codec cannot encode is dropped without a report, where
     * Minecraft's TagValueOutput reports it.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(RegistryOps.create(NbtOps.INSTANCE, lookup), new CompoundTag());
    }

    public CompoundTag buildResult() { return output; }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(ops, value).result().ifPresent(tag -> output.put(key, tag));
    }
    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }
    @Override public void putIntArray(String key, int[] value) { output.putIntArray(key, value); }
    @Override public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag(); output.put(key, child);
        return new TagValueOutput(ops, child);
    }
    @Override public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag(); output.put(key, list);
        return new ValueOutputList() {
            @Override public ValueOutput addChild() { CompoundTag c = new CompoundTag(); list.add(c); return new TagValueOutput(ops, c); }
            @Override public void discardLast() { list.remove(list.size() - 1); }
        };
    }
    @Override public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag(); output.put(key, list);
        return new TypedOutputList<>() {
            @Override public void add(T value) { codec.encodeStart(ops, value).result().ifPresent(list::add); }
        };
    }
}
