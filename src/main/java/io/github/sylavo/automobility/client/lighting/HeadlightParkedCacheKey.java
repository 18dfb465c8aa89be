/*
 * Immutable key for cached parked headlight lighting. The constructor copies the beams and rejects
 * null parts or an empty beam list, and matches compares the key with observed values. The cache
 * is compared by identity, the quota and beams by equals, and an incomplete observation never
 * matches.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.List;
import java.util.Objects;

/**
 * Identity of cached parked headlight lighting. A match requires the same
 * cache instance, epoch, topology, quota and beams.
 */
public record HeadlightParkedCacheKey(
        Object cache,
        List<HeadlightBeam> beams,
        VehicleLightingPolicy.CoverageQuota quota,
        long epoch,
        int topology
) {
    public HeadlightParkedCacheKey {
        Objects.requireNonNull(cache);
        // List.copyOf throws on a null list or null elements and detaches the key from later
        // changes to the caller's list.
        beams = List.copyOf(beams);
        Objects.requireNonNull(quota);
        Objects.requireNonNull(quota.base());
        Objects.requireNonNull(quota.detail());
        if (beams.isEmpty()) throw new IllegalArgumentException("A static light source needs actual beams");
    }

    public boolean matches(
            Object observedCache,
            List<HeadlightBeam> observedBeams,
            VehicleLightingPolicy.CoverageQuota observedQuota,
            long observedAnchorEpoch,
            int observedTopology,
            boolean observedComplete
    ) {
        return observedComplete
                && cache == observedCache
                && epoch == observedAnchorEpoch
                && topology == observedTopology
                && quota.equals(observedQuota)
                && beams.equals(observedBeams);
    }
}
