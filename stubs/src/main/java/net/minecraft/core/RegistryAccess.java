// Stand-in for Minecraft's RegistryAccess: every registry, looked up in the root registry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen BUILTIN = new Frozen() {};

    /**
     * Looks only in the built-in root registry here; Minecraft's registry access also holds
     * data-driven registries.
     */
    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return BuiltInRegistries.REGISTRY.get(key.identifier()).map(h -> (Registry<E>) h.value());
    }

    @SuppressWarnings("unchecked")
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) HolderLookup.Provider.super.<E>lookupOrThrow(key);
    }

    interface Frozen extends RegistryAccess {}
}
