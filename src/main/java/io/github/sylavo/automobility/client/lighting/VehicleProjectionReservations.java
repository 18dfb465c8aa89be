package io.github.sylavo.automobility.client.lighting;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Bounded reassignment of scarce FULL projection slots.
 */
public final class VehicleProjectionReservations {
    private VehicleProjectionReservations() {
    }

    /**
     * Moves values from unused entries that are not wanted to wanted ids that have
     * no entry yet, taking donors in ascending id order. Wanted ids that already
     * have an entry keep it.
     */
    public static <T> void transferUnused(
            Map<Integer, T> assignments, List<Integer> selectionInPriorityOrder, Predicate<T> unused
    ) {
        // At most 7 assignments and 7 distinct wanted ids. A repeated wanted id throws.
        if (assignments.size() > 7 || selectionInPriorityOrder.size() > 7 || new java.util.HashSet<>(selectionInPriorityOrder).size() != selectionInPriorityOrder.size()) {
            throw new IllegalArgumentException("Bounded unique FULL reservations");
        }
        // The sorted set hands out donors from the lowest id up.
        TreeSet<Integer> reclaimed = new TreeSet<>();
        for (var assignment : assignments.entrySet()) {
            if (!selectionInPriorityOrder.contains(assignment.getKey()) && unused.test(assignment.getValue())) {
                reclaimed.add(assignment.getKey());
            }
        }
        for (int wanted : selectionInPriorityOrder) {
            // Wanted ids are served in list order. Once donors run out, later ids get nothing.
            if (assignments.containsKey(wanted) || reclaimed.isEmpty()) continue;
            int donor = reclaimed.pollFirst();
            T owner = assignments.remove(donor);
            // Each donor is checked again at transfer time, so the predicate must still hold after
            // the first pass.
            if (owner == null || !unused.test(owner)) throw new IllegalStateException("Spent transfer");
            assignments.put(wanted, owner);
        }
    }
}
