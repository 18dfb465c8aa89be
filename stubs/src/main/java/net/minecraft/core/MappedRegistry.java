// Stand-in for Minecraft's MappedRegistry: a registry kept in insertion order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A value already held under another key is not refused here, unlike Minecraft, which throws.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        if (byId.containsKey(entry.identifier())) throw new IllegalStateException("Adding duplicate key '" + entry + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value);
        byId.put(entry.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) { return get(entry.identifier()); }
    @Override public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }
    @Override public Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
