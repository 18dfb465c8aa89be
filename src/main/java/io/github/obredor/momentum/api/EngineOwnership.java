/*
 * Keeps a concurrent set of registered engine registry keys and answers whether a given engine key
 * or holder is among them. Holders with no key and null inputs never match, and registering a null
 * key throws.
 */
package io.github.obredor.momentum.api;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

final class EngineOwnership {
    private final Set<ResourceKey<?>> engines = ConcurrentHashMap.newKeySet();

    void register(ResourceKey<?> engine) {
        engines.add(Objects.requireNonNull(engine, "engine"));
    }

    boolean owns(Holder<?> engine) {
        return engine != null && engine.unwrapKey().map(this::ownsKey).orElse(false);
    }

    boolean ownsKey(ResourceKey<?> engine) {
        return engine != null && engines.contains(engine);
    }
}
