/*
 * Least-recently-used cache bounded by both entry count and total weight, and emptied whenever the
 * caller selects a different world or model set. Calling selectGeneration before get and put for
 * the current world keeps entries from another generation out of view. put evicts the least
 * recently accessed entries until the new one fits both limits. Counts of hits, misses, evictions
 * and generation changes are read through snapshot.
 */
package io.github.sylavo.automobility.client.lighting;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Small generation-scoped cache for headlight geometry. The caller selects
 * the generation by world and model set; a change clears all entries.
 */
public final class HeadlightGeometryCache<K, V> {
    private final int maxEntries;
    private final int maxWeight;
    /**
     * Access order is on, so get moves an entry to the tail and the iterator head is always the
     * least recently used.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * The world is held weakly; once collected it reads as null, which differs from any new world
     * and forces a clear. Models are held strongly and compared by identity.
     */
    private WeakReference<Object> world = new WeakReference<>(null);
    private Object models;
    private int weight;
    private long hits;
    private long misses;
    private long evictions;
    private long generationChanges;

    public HeadlightGeometryCache(int maxEntries, int maxWeight) {
        if (maxEntries <= 0 || maxWeight <= 0) {
            throw new IllegalArgumentException("Invalid geometry cache bounds");
        }
        this.maxEntries = maxEntries;
        this.maxWeight = maxWeight;
    }

    public void selectGeneration(Object world, Object models) {
        Objects.requireNonNull(world);
        Objects.requireNonNull(models);
        if (this.world.get() != world || this.models != models) {
            entries.clear();
            weight = 0;
            this.world = new WeakReference<>(world);
            this.models = models;
            generationChanges++;
        }
    }

    public V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            misses++;
            return null;
        }
        hits++;
        return entry.value;
    }

    public boolean put(K key, V value, int entryWeight) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        // A weight above maxWeight can never fit, so it is refused before any entry is touched.
        if (entryWeight <= 0 || entryWeight > maxWeight) {
            return false;
        }
        // Removing the old mapping first returns its weight, so a replacement is never counted
        // twice and never evicts itself.
        Entry<V> previous = entries.remove(key);
        if (previous != null) {
            weight -= previous.weight;
        }
        // Evicts until a slot is free and weight + entryWeight ≤ maxWeight; with maxWeight 100,
        // weight 90 and entryWeight 20, eviction stops once weight reaches 80 or less. The
        // comparison is written as a subtraction so it cannot overflow int.
        while (!entries.isEmpty() && (entries.size() >= maxEntries || weight > maxWeight - entryWeight)) {
            Iterator<Map.Entry<K, Entry<V>>> iterator = entries.entrySet().iterator();
            Entry<V> eldest = iterator.next().getValue();
            iterator.remove();
            weight -= eldest.weight;
            evictions++;
        }
        entries.put(key, new Entry<>(value, entryWeight));
        weight += entryWeight;
        return true;
    }

    public Snapshot snapshot() {
        return new Snapshot(entries.size(), weight, hits, misses, evictions, generationChanges);
    }

    public record Snapshot(
            int entries,
            int weight,
            long hits,
            long misses,
            long evictions,
            long generationChanges
    ) {
    }

    private record Entry<V>(V value, int weight) {
    }
}
