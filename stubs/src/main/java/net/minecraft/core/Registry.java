// Stand-in for Minecraft's Registry: named entries of one kind, with holders.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> get(Identifier id);
    Identifier getKey(T value);
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    default T getValue(Identifier id) { return get(id).map(Holder::value).orElse(null); }
    default boolean containsKey(Identifier id) { return get(id).isPresent(); }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
}
