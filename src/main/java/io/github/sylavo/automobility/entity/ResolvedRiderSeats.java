/*
 * Remembers, per rider keyed by reference identity rather than equals, the frame and seat index it
 * was last resolved to. index returns that seat only while the rider is still mounted on the same
 * frame object; otherwise it drops the record and returns -1.
 */
package io.github.sylavo.automobility.entity;

import java.util.IdentityHashMap;
import java.util.Map;

/** Identity-keyed bookkeeping of the seat each rider was resolved to on a given frame. */
public final class ResolvedRiderSeats<P, F> {
    private record Seat<F>(F frame, int index) {}
    private final Map<P, Seat<F>> seats = new IdentityHashMap<>();

    /**
     * A null rider or frame, or a negative index, clears the rider's record instead of storing it.
     */
    public void capture(P passenger, F frame, int index) {
        if (passenger == null || frame == null || index < 0) {
            forget(passenger);
            return;
        }
        Seat<F> previous = seats.get(passenger);
        if (previous == null || previous.frame() != frame || previous.index() != index) {
            seats.put(passenger, new Seat<>(frame, index));
        }
    }

    public int index(P passenger, F frame, boolean currentlyMounted) {
        Seat<F> seat = seats.get(passenger);
        if (!currentlyMounted || seat == null || seat.frame() != frame) {
            forget(passenger);
            return -1;
        }
        return seat.index();
    }

    public void forget(P passenger) { seats.remove(passenger); }

    public void clear() { seats.clear(); }

    int size() { return seats.size(); }
}
