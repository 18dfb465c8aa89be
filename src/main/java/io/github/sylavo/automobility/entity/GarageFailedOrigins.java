/*
 * Keeps, per storage object, a set of chunk positions as longs that failed as origins, for the
 * life of the process or until closed is called. fail records a position, failed tests one, and
 * filter returns a copy of a scanned set with the failed positions removed. All methods
 * synchronize on the class, so concurrent callers see a consistent map.
 */
package io.github.sylavo.automobility.entity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Process-local memory of failed origin chunks per storage. Failed chunks are
 * filtered out of scanned sets until the storage is closed.
 */
public final class GarageFailedOrigins {
    /**
     * Identity map: two storage objects that are equal but distinct keep separate sets.
     */
    private static final Map<Object, LongSet> FAILED = new IdentityHashMap<>();

    private GarageFailedOrigins() {}

    public static synchronized void fail(Object storage, long order) {
        FAILED.computeIfAbsent(Objects.requireNonNull(storage), key -> new LongOpenHashSet()).add(order);
    }

    public static synchronized boolean failed(Object storage, long order) {
        var failed = FAILED.get(storage);
        return failed != null && failed.contains(order);
    }

    /**
     * The scanned set is copied before removal, so the caller's set is never modified.
     */
    public static synchronized LongSet filter(Object storage, LongSet scanned) {
        var filtered = new LongOpenHashSet(scanned);
        var failed = FAILED.get(storage);
        if (failed != null) filtered.removeAll(failed);
        return filtered;
    }

    /**
     * Discards every recorded failure for the storage.
     */
    public static synchronized void closed(Object storage) { FAILED.remove(storage); }
}
