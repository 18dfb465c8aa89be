// Stand-in for Minecraft's RegistryAccess: every registry, looked up in the root registry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen BUILTIN = new Frozen() {};

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
        return BuiltInRegistries.REGISTRY.get(key.identifier()).map(h -> (Registry<E>) h.value());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
    }

    interface Frozen extends RegistryAccess {}
}
