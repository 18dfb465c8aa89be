/*
 * Chooses, on each tick, which light sources get a FULL projection, which get a CONE and which
 * stay LAMP, within slot budgets set by the light quality. Selector.select validates and sorts the
 * candidates, then fills slots in this order: the main vehicle's source, the other priority FULL
 * slots, view FULL slots, then cones. Selector keeps recently chosen keys between calls, giving
 * them a sort bonus so choices stick across ticks. Ticks should not decrease, since an earlier
 * tick wipes that memory.
 */
package io.github.sylavo.automobility.client.lighting;

import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Deterministic projected-lamp selection with explicit role budgets.
 *
 * <p>Recently selected sources keep a score bonus for 40 ticks, and at most
 * 32 candidates are accepted per selection.</p>
 */
public final class VehicleProjectionPolicy {
    public static final int MAX_CANDIDATES = 32;
    public static final int MAX_RECENT = 64;
    public static final double VIEW_MARGIN = 3.0;
    /**
     * This multiplies the sort score of keys chosen in the last 40 ticks: a recent source scoring
     * 10 sorts as 11.5 and stays ahead of a newcomer scoring 11.
     */
    private static final double INCUMBENT_MARGIN = 1.15;

    /**
     * Admission rank: the main vehicle first, then driven vehicles, then the rest;
     * within each group the third flag ranks first.
     */
    public static int admissionPriority(boolean mainVehicle, boolean drivenByLocalPlayer,
            boolean physicalLamp) {
        // The main vehicle ranks 0 whatever the other flags are; ranks run from 0 to 4, lowest
        // first.
        if (mainVehicle) return 0;
        if (drivenByLocalPlayer) return physicalLamp ? 1 : 2;
        return physicalLamp ? 3 : 4;
    }

    public enum Role { FULL, CONE, LAMP }

    public record Profile(int priorityFull, int viewFull, int cones) {
        public Profile {
            // FULL slots total at most seven. priorityFull is at least 1 because select spends one
            // priority slot on the main source.
            if (priorityFull < 1 || priorityFull > 7 || viewFull > 6 || priorityFull + viewFull > 7 || viewFull < 0 || cones < 0 || cones > 7) {
                throw new IllegalArgumentException("Bounded projection profile");
            }
        }
    }

    public static Profile profile(VehicleLightQuality quality) {
        return switch (Objects.requireNonNull(quality)) {
            // BALANCED, for example, allows the main source, two more priority FULL sources, up to
            // three FULL sources in view and up to six cones.
            case POTATO -> new Profile(1, 0, 2);
            case ECONOMY -> new Profile(1, 1, 4);
            case BALANCED -> new Profile(3, 3, 6);
            case HIGH -> new Profile(7, 0, 7);
        };
    }

    /**
     * Record equality uses all three fields, so a source whose lightToken changes is a new key and
     * loses its recent bonus.
     */
    public record Key(int id, UUID identity, int lightToken) {
        public Key {
            Objects.requireNonNull(identity);
        }
    }

    public record Candidate(Key key, double score, boolean inExpandedView, boolean driven) {
        public Candidate(Key key, double score, boolean inExpandedView) {
            this(key, score, inExpandedView, false);
        }

        public Candidate {
            Objects.requireNonNull(key);
            if (!Double.isFinite(score) || score < 0) throw new IllegalArgumentException("Finite score");
        }
    }

    public record Plan(
            VehicleLightQuality quality,
            UUID mainIdentity,
            Map<Key, Role> roles,
            Set<Key> priorityFull,
            Set<Key> viewFull
    ) {
        public Plan {
            roles = Map.copyOf(roles);
            priorityFull = Set.copyOf(priorityFull);
            viewFull = Set.copyOf(viewFull);
        }

        public Role role(Key key) {
            // A key that got no slot reads as LAMP, including one that was never a candidate.
            return roles.getOrDefault(key, Role.LAMP);
        }

        public int count(Role role) {
            return (int) roles.values().stream().filter(value -> value == role).count();
        }
    }

    public static final class Selector {
        /**
         * Insertion order doubles as age. select removes and reinserts each chosen key, so the
         * first entry is the least recently chosen and is evicted first past MAX_RECENT.
         */
        private final LinkedHashMap<Key, Long> recent = new LinkedHashMap<>();
        private long lastTick = Long.MIN_VALUE;

        public void reset() {
            recent.clear();
            lastTick = Long.MIN_VALUE;
        }

        public int recentCount() {
            return recent.size();
        }

        public Plan select(long tick, VehicleLightQuality quality, UUID mainIdentity, List<Candidate> rawCandidates) {
            return select(tick, quality, VehicleProjectionPolicy.profile(quality), mainIdentity, rawCandidates);
        }

        public Plan select(
                long tick,
                VehicleLightQuality quality,
                Profile profile,
                UUID mainIdentity,
                List<Candidate> rawCandidates
        ) {
            Objects.requireNonNull(profile);
            if (rawCandidates.size() > MAX_CANDIDATES) throw new IllegalArgumentException("Bounded candidates");
            // A tick earlier than the last one forgets all recent keys. Entries chosen more than
            // 40 ticks ago expire, so a key chosen at tick 100 keeps its bonus through tick 140
            // and loses it at 141.
            if (tick < lastTick) reset();
            lastTick = tick;
            recent.entrySet().removeIf(entry -> tick - entry.getValue() > 40);

            Set<Integer> ids = new HashSet<>();
            Set<java.util.UUID> identities = new HashSet<>();
            for (Candidate candidate : rawCandidates) {
                // Ids and identities must each be unique, so an identity has at most one candidate
                // and the main lookup below matches at most once.
                if (!ids.add(candidate.key().id()) || !identities.add(candidate.key().identity())) {
                    throw new IllegalArgumentException("Duplicate physical source");
                }
            }

            List<Candidate> candidates = new ArrayList<>(rawCandidates);
            // Driven sources sort first, then by boosted score in descending order. reversed()
            // wraps only the score comparator. The identity and id tie-breaks make the order
            // independent of input order.
            candidates.sort(Comparator
                    .comparingInt((Candidate candidate) -> candidate.driven() ? 0 : 1)
                    .thenComparing(Comparator.comparingDouble(
                            (Candidate candidate) -> candidate.score()
                                    * (recent.containsKey(candidate.key()) ? INCUMBENT_MARGIN : 1.0)
                    ).reversed())
                    .thenComparing(candidate -> candidate.key().identity())
                    .thenComparingInt(candidate -> candidate.key().id()));

            Map<Key, Role> roles = new LinkedHashMap<>();
            Set<Key> priorityRepresentatives = new HashSet<>();
            Set<Key> viewRepresentatives = new HashSet<>();
            UUID main = mainIdentity;
            // With no given main identity, the top sorted candidate's identity is used. If a given
            // identity has no candidate, it gets no FULL slot, yet the priority pass still spends
            // one slot less.
            if (main == null && !candidates.isEmpty()) {
                main = candidates.getFirst().key().identity();
            }
            if (main != null) {
                for (Candidate candidate : candidates) {
                    if (candidate.key().identity().equals(main)) {
                        roles.put(candidate.key(), Role.FULL);
                        priorityRepresentatives.add(candidate.key());
                        break;
                    }
                }
            }

            // Priority FULL slots ignore inExpandedView. The view FULL and cone passes take only
            // sources in the expanded view, and each pass skips keys that already have a role.
            int priorityBudget = profile.priorityFull() - 1;
            for (Candidate candidate : candidates)
                if (priorityBudget > 0 && !roles.containsKey(candidate.key())) {
                    roles.put(candidate.key(), Role.FULL);
                    priorityRepresentatives.add(candidate.key());
                    priorityBudget--;
                }

            int viewBudget = profile.viewFull();
            for (Candidate candidate : candidates)
                if (viewBudget > 0 && candidate.inExpandedView() && !roles.containsKey(candidate.key())) {
                    roles.put(candidate.key(), Role.FULL);
                    viewRepresentatives.add(candidate.key());
                    viewBudget--;
                }

            int coneBudget = profile.cones();
            for (Candidate candidate : candidates)
                if (coneBudget > 0 && candidate.inExpandedView() && !roles.containsKey(candidate.key())) {
                    roles.put(candidate.key(), Role.CONE);
                    coneBudget--;
                }

            // Only keys given FULL or CONE are refreshed, so LAMP sources neither gain nor renew
            // the bonus.
            for (Key selected : roles.keySet()) {
                recent.remove(selected);
                recent.put(selected, tick);
            }
            while (recent.size() > MAX_RECENT) recent.remove(recent.keySet().iterator().next());

            // main is null only when no identity was given and the list was empty.
            return new Plan(quality, main, roles, priorityRepresentatives, viewRepresentatives);
        }
    }

    private VehicleProjectionPolicy() {
    }
}
