// Stand-in for Minecraft's TagValueInput: ValueInput reading a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(HolderLookup.Provider lookup, CompoundTag input) {
        this.lookup = lookup;
        // A null lookup gives plain NbtOps in this stub; Minecraft always builds its ops from the
        // lookup.
        this.ops = lookup == null ? NbtOps.INSTANCE : RegistryOps.create(NbtOps.INSTANCE, lookup);
        this.input = input;
    }

    /**
     * reporter is ignored, so a codec parse failure just gives an empty result here, where
     * Minecraft's TagValueInput reports it to the ProblemReporter.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(lookup, input);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }
    @Override public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(c -> new TagValueInput(lookup, c));
    }
    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(lookup, new CompoundTag())); }
    @Override public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(list -> {
            List<CompoundTag> compounds = new ArrayList<>();
            for (Tag t : list) t.asCompound().ifPresent(compounds::add);
            return new Children(lookup, compounds);
        });
    }
    @Override public ValueInputList childrenListOrEmpty(String key) { return childrenList(key).orElseGet(() -> new Children(lookup, List.of())); }
    @Override public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> {
            List<T> values = new ArrayList<>();
            for (Tag t : list) codec.parse(ops, t).result().ifPresent(values::add);
            return new Typed<>(values);
        });
    }
    @Override public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) { return list(key, codec).orElseGet(() -> new Typed<>(List.of())); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    private record Children(HolderLookup.Provider lookup, List<CompoundTag> inputs) implements ValueInputList {
        @Override public Stream<ValueInput> stream() { return inputs.stream().map(c -> new TagValueInput(lookup, c)); }
        @Override public Iterator<ValueInput> iterator() { return stream().iterator(); }
    }

    private record Typed<T>(List<T> values) implements TypedInputList<T> {
        @Override public Stream<T> stream() { return values.stream(); }
        @Override public Iterator<T> iterator() { return values.iterator(); }
    }
}
