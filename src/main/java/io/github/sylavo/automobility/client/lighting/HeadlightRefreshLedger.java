/*
 * Hands out refresh grants to a fixed cohort of at most 32 owners under two budgets. warmup gives
 * each cohort owner at most one grant for the ledger's whole life, adding its cost to the running
 * warmup total. forced allows one grant per tick, resets its spending whenever a newer tick
 * arrives, and refuses older ticks. claim marks a grant as attempted and succeeds only if the
 * grant is still current and its frame and epoch match the ones given. Warmup grants are never
 * removed, so warmupTombstones counts every owner that ever received one.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Bounds automatic refresh cost; each grant can be claimed at most once.
 */
public final class HeadlightRefreshLedger {
    public enum Kind {
        WARMUP,
        FORCED
    }

    public static final class Grant {
        private final UUID owner;
        private final long frame;
        private final long epoch;
        private final Kind kind;
        private final VehicleLightingPolicy.CoverageQuota quota;
        /**
         * Set on the first claim even when the frame or epoch mismatches, so a mismatched claim
         * still uses up the grant.
         */
        private boolean attempted;

        private Grant(UUID owner, long frame, long epoch, Kind kind,
                      VehicleLightingPolicy.CoverageQuota quota) {
            this.owner = owner;
            this.frame = frame;
            this.epoch = epoch;
            this.kind = kind;
            this.quota = quota;
        }

        public Kind kind() {
            return kind;
        }

        public VehicleLightingPolicy.CoverageQuota quota() {
            return quota;
        }
    }

    private final Set<UUID> cohort;
    private final HeadlightRefreshWork warmupEnvelope;
    private final HeadlightRefreshWork forcedEnvelope;
    private final Map<UUID, Grant> warmups = new HashMap<>();
    private HeadlightRefreshWork warmupSpent = HeadlightRefreshWork.ZERO;
    private HeadlightRefreshWork forcedSpent = HeadlightRefreshWork.ZERO;
    /**
     * Starts at the minimum so that the first forced call for any tick is accepted.
     */
    private long tickHighWater = Long.MIN_VALUE;
    private Grant forced;

    public HeadlightRefreshLedger(Collection<UUID> initialCohort,
                                  HeadlightRefreshWork warmupEnvelope,
                                  HeadlightRefreshWork forcedEnvelope) {
        // Set.copyOf drops duplicates, so a size mismatch reveals them; for example [a, a] copies
        // to a set of size 1 against a list of size 2.
        cohort = Set.copyOf(initialCohort);
        if (cohort.size() != initialCohort.size() || cohort.size() > 32) {
            throw new IllegalArgumentException("Unique bounded initial cohort required");
        }

        this.warmupEnvelope = Objects.requireNonNull(warmupEnvelope);
        this.forcedEnvelope = Objects.requireNonNull(forcedEnvelope);
    }

    public Grant warmup(UUID owner, long frame, long epoch,
                        VehicleLightingPolicy.CoverageQuota quota) {
        // Once an owner holds a warmup grant, every later request returns null, whether or not
        // that grant was claimed.
        if (!cohort.contains(owner) || warmups.containsKey(owner)) {
            return null;
        }

        HeadlightRefreshWork next = warmupSpent.plus(HeadlightRefreshWork.of(quota));
        if (!next.fits(warmupEnvelope)) {
            // A refused warmup records nothing, so the same owner may ask again later with a
            // smaller quota.
            return null;
        }

        Grant grant = new Grant(owner, frame, epoch, Kind.WARMUP, quota);
        warmups.put(owner, grant);
        warmupSpent = next;
        return grant;
    }

    public Grant forced(UUID owner, long frame, long tick, long epoch,
                        VehicleLightingPolicy.CoverageQuota quota) {
        if (!cohort.contains(owner) || tick < tickHighWater) {
            return null;
        }
        // A newer tick discards the previous tick's grant, which makes any earlier forced grant
        // stale for claim.
        if (tick > tickHighWater) {
            tickHighWater = tick;
            forced = null;
            forcedSpent = HeadlightRefreshWork.ZERO;
        }
        if (forced != null) {
            return null;
        }

        // Only this single cost is checked, because at most one forced grant exists per tick.
        HeadlightRefreshWork cost = HeadlightRefreshWork.of(quota);
        if (!cost.fits(forcedEnvelope)) {
            return null;
        }

        forced = new Grant(owner, frame, epoch, Kind.FORCED, quota);
        forcedSpent = cost;
        return forced;
    }

    public boolean claim(Grant grant, long actualFrame, long actualEpoch) {
        if (grant == null || grant.attempted
                || (grant.kind == Kind.WARMUP ? warmups.get(grant.owner) != grant : forced != grant)) {
            return false;
        }

        grant.attempted = true;
        // A frame or epoch mismatch returns false, but the grant stays attempted and cannot be
        // retried.
        return grant.frame == actualFrame && grant.epoch == actualEpoch;
    }

    public HeadlightRefreshWork warmupSpent() {
        return warmupSpent;
    }

    public HeadlightRefreshWork forcedSpent() {
        return forcedSpent;
    }

    public int warmupTombstones() {
        return warmups.size();
    }
}
