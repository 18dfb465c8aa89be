/*
 * Keeps at most capacity prepared values keyed by an owner integer. Each value is tagged with its
 * baked model reference, a copy of its beam list and the raw bits of its refinement. get returns
 * the value only when the model is the same reference and every beam component and the refinement
 * match bit for bit; otherwise it counts a miss and leaves the stale entry in place for put to
 * overwrite. put evicts the least recently accessed owners, retain drops owners outside a live
 * set, and snapshot reports counters.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Bounded least-recently-used cache of prepared values per owner, valid only
 * for the same source identity, bit-identical beams and refinement.
 */
final class HeadlightPreparedCache<V> {
    private final int capacity;
    /**
     * Access order is on, so both get and put move an entry to the end, and the first key in
     * iteration order is the least recently used one. A get that finds a stale entry still counts
     * as an access.
     */
    private final LinkedHashMap<Integer, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);

    private long hits;
    private long misses;
    private long builds;

    HeadlightPreparedCache(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Positive capacity required");
        }

        this.capacity = capacity;
    }

    V get(int owner, Object bakedModel, List<HeadlightBeam> sources, float refinement) {
        Entry<V> entry = entries.get(owner);
        // Comparing raw bits means 0.0f and -0.0f count as different refinements, while the same
        // NaN bit pattern counts as equal.
        if (entry == null || entry.bakedModel != bakedModel
                || entry.refinement != Float.floatToRawIntBits(refinement)
                || !same(entry.sources, sources)) {
            misses++;
            return null;
        }

        hits++;
        return entry.value;
    }

    void put(int owner, Object bakedModel, List<HeadlightBeam> sources, float refinement, V value) {
        if (bakedModel == null || value == null) {
            throw new IllegalArgumentException("Owned immutable value required");
        }

        // Copying the beam list means later changes to the caller's list cannot alter the stored
        // key.
        entries.put(owner, new Entry<>(bakedModel, List.copyOf(sources),
            Float.floatToRawIntBits(refinement), value));
        builds++;

        // Each put adds at most one entry, so normally this loop removes no more than one owner.
        while (entries.size() > capacity) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    void retain(Set<Integer> liveOwners) {
        // Counters are left unchanged; only the entries whose owner is missing from liveOwners go.
        entries.keySet().removeIf(owner -> !liveOwners.contains(owner));
    }

    void clear() {
        entries.clear();
    }

    Snapshot snapshot() {
        return new Snapshot(hits, misses, builds, entries.size());
    }

    record Snapshot(long hits, long misses, long builds, int entries) {
    }

    private static boolean same(List<HeadlightBeam> a, List<HeadlightBeam> b) {
        if (a.size() != b.size()) {
            return false;
        }

        for (int i = 0; i < a.size(); i++) {
            HeadlightBeam left = a.get(i);
            HeadlightBeam right = b.get(i);

            if (!same(left.origin(), right.origin())
                    || !same(left.forward(), right.forward())
                    || !same(left.right(), right.right())
                    || !same(left.up(), right.up())
                    || !bits(left.range(), right.range())
                    || !bits(left.horizontalTangent(), right.horizontalTangent())
                    || !bits(left.verticalTangent(), right.verticalTangent())) {
                return false;
            }
        }

        return true;
    }

    private static boolean same(Vec3 a, Vec3 b) {
        return bits(a.x, b.x) && bits(a.y, b.y) && bits(a.z, b.z);
    }

    private static boolean bits(double a, double b) {
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }

    private record Entry<V>(
        Object bakedModel,
        List<HeadlightBeam> sources,
        int refinement,
        V value
    ) {
    }
}
