/*
 * Tracks, for each owner in a fixed sorted cohort of one to sixteen UUIDs, whether cached
 * headlight work tied to a token may be reused while the owner is dirty. exact and collected
 * create or renew an entry after real work has run. dirty then returns REUSE while the entry is
 * younger than PERIOD and before its staggered due time, REFRESH from that time on if inputs are
 * unchanged, and LEGACY otherwise, dropping the entry. A stored entry is kept or reused only with
 * an identical token, a non-negative time that has not gone backwards, and a tick equal to or one
 * past the last one. Counters feed snapshot.
 */
package io.github.sylavo.automobility.client.lighting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Decides per owner whether dirty headlight work may reuse a cached result,
 * refresh it on a staggered period, or fall back to the legacy path.
 */
final class HeadlightMovingRefreshPolicy {
    /**
     * 50 ms on the nanosecond clock that snapshot reports reuse age in.
     */
    static final long PERIOD = 50_000_000L;

    enum Decision {
        LEGACY,
        REUSE,
        REFRESH
    }

    private static final class Entry {
        final Object token;
        long validAt;
        long lastSeen;
        long lastTick;
        /**
         * A negative due means no deadline yet; the next dirty call schedules one.
         */
        long due = -1L;

        Entry(Object token, long validAt, long tick) {
            this.token = token;
            this.lastSeen = validAt;
            this.validAt = validAt;
            this.lastTick = tick;
        }
    }

    private final List<UUID> owners;
    private final Map<UUID, Entry> entries = new HashMap<>();
    private long reuses;
    private long refreshes;
    private long fallbacks;
    private long maxReuseAge;

    HeadlightMovingRefreshPolicy(Collection<UUID> owners) {
        ArrayList<UUID> ordered = new ArrayList<>(owners);
        ordered.sort(Comparator.naturalOrder());
        // Sorting makes each owner's index, and so its phase offset, independent of the order of
        // the given collection.
        if (ordered.isEmpty() || ordered.size() > 16 || new HashSet<>(ordered).size() != ordered.size()) {
            throw new IllegalArgumentException("Bounded unique cohort");
        }
        this.owners = List.copyOf(ordered);
    }

    List<UUID> owners() {
        return owners;
    }

    static boolean newCache(Object previous, Object replacement) {
        return replacement != null && replacement != previous;
    }

    void revoke(UUID owner) {
        entries.remove(owner);
    }

    private boolean clock(Entry entry, long now, long tick) {
        // Fails when time runs backwards or a tick is skipped; the MAX_VALUE check keeps lastTick
        // + 1 from overflowing.
        return now >= 0L
                && now >= entry.lastSeen
                && (tick == entry.lastTick
                || entry.lastTick != Long.MAX_VALUE && tick == entry.lastTick + 1L);
    }

    /**
     * Records the normal path after dirty work has run. A matching entry is
     * marked valid again with no pending deadline; a missing one is created
     * only when requested.
     */
    void exact(UUID owner, Object token, long now, long tick, boolean unchanged) {
        if (!owners.contains(owner) || token == null || now < 0L) return;
        Entry entry = entries.get(owner);
        // Token identity, not equals; a different token or a broken clock drops the old entry.
        if (entry != null && (entry.token != token || !clock(entry, now, tick))) {
            entries.remove(owner);
            entry = null;
        }
        if (entry == null) {
            // A missing entry is created only when the work left things unchanged.
            if (unchanged) entries.put(owner, new Entry(token, now, tick));
            return;
        }
        entry.lastSeen = now;
        entry.validAt = now;
        entry.lastTick = tick;
        // Clearing the deadline makes the next dirty call pick a fresh phase.
        entry.due = -1L;
    }

    void collected(UUID owner, Object token, long now, long tick) {
        if (!owners.contains(owner) || token == null || now < 0L) return;
        // Replaces any entry outright, with no token or clock check against the old one.
        entries.put(owner, new Entry(token, now, tick));
    }

    Decision dirty(UUID owner, Object token, long now, long tick, boolean stateUnchanged, boolean inputUnchanged) {
        Entry entry = entries.get(owner);
        if (!stateUnchanged || entry == null || entry.token != token || !clock(entry, now, tick)) {
            revoke(owner);
            fallbacks++;
            return Decision.LEGACY;
        }
        entry.lastSeen = now;
        entry.lastTick = tick;
        if (entry.due < 0L) {
            // Each owner gets its own phase within the period
            long offset = owners.indexOf(owner) * PERIOD / owners.size();
            long phase = Math.floorMod(now, PERIOD);
            long forward = Math.floorMod(offset - phase, PERIOD);
            // Guards the addition of now and forward below against overflow.
            if (now > Long.MAX_VALUE - PERIOD) {
                revoke(owner);
                fallbacks++;
                return Decision.LEGACY;
            }
            // Capping by validAt + PERIOD keeps the deadline no later than one period after the
            // last valid result.
            entry.due = Math.min(now + forward, entry.validAt + PERIOD);
        }
        if (now >= entry.due) {
            if (!inputUnchanged) {
                revoke(owner);
                fallbacks++;
                return Decision.LEGACY;
            }
            refreshes++;
            // REFRESH leaves validAt and due untouched, so later dirty calls keep returning
            // REFRESH until exact or collected renews the entry.
            return Decision.REFRESH;
        }
        long age = now - entry.validAt;
        // Reuse is allowed only within one period of the last valid result.
        if (age < 0L || age >= PERIOD) {
            revoke(owner);
            fallbacks++;
            return Decision.LEGACY;
        }
        maxReuseAge = Math.max(maxReuseAge, age);
        reuses++;
        return Decision.REUSE;
    }

    /** Requires identical cone parameters and only small differences in beam pose. */
    static boolean boundedPose(List<HeadlightBeam> previous, List<HeadlightBeam> current) {
        // An empty previous list or a size mismatch fails; beams are paired by index.
        if (previous.isEmpty() || previous.size() != current.size()) return false;
        for (int i = 0; i < previous.size(); i++) {
            HeadlightBeam from = previous.get(i);
            HeadlightBeam to = current.get(i);
            // Bit comparison counts NaN as equal to itself and 0.0 as unlike −0.0. The origin may
            // move at most 0.5 blocks; a squared distance of 0.0012 between unit vectors allows a
            // turn of about 2 degrees.
            if (Double.doubleToLongBits(from.range()) != Double.doubleToLongBits(to.range())
                    || Double.doubleToLongBits(from.horizontalTangent()) != Double.doubleToLongBits(to.horizontalTangent())
                    || Double.doubleToLongBits(from.verticalTangent()) != Double.doubleToLongBits(to.verticalTangent())
                    || from.origin().distanceToSqr(to.origin()) > 0.25d
                    || from.forward().distanceToSqr(to.forward()) > 0.0012d
                    || from.right().distanceToSqr(to.right()) > 0.0012d
                    || from.up().distanceToSqr(to.up()) > 0.0012d) return false;
        }
        return true;
    }

    String snapshot() {
        return "movingReuse=" + reuses
                + " movingRefresh=" + refreshes
                + " movingFallback=" + fallbacks
                + " movingMaxReuseAgeNanos=" + maxReuseAge;
    }
}
