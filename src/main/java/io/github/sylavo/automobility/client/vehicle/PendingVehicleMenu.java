/*
 * Holds a request to open a vehicle or effects menu, captured with its level, player, screen and
 * start tick, and decides each tick whether to open it, keep waiting or drop it.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.util.Objects;

record PendingVehicleMenu<L, P, V>(PendingVehicleMenu.Kind kind, L level, P player, V vehicle, Object originalScreen,
        long tick) {
    static final int MAX_WAIT_TICKS = 40;

    enum Kind { VEHICLE, EFFECTS }

    enum State { WAIT, READY, DISCARD }

    PendingVehicleMenu {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(level);
        Objects.requireNonNull(player);
        if (kind == Kind.VEHICLE) {
            Objects.requireNonNull(vehicle);
        } else if (vehicle != null) {
            throw new IllegalArgumentException("Effects menu has no vehicle target");
        }
    }

    /**
     * Requested at tick 100, now 141 gives elapsed 41, which is over MAX_WAIT_TICKS, so the result
     * is DISCARD. A clock going backwards also discards. Only the same original screen object
     * keeps the request waiting.
     */
    State evaluate(L currentLevel, P currentPlayer, Object screen, long now,
                   boolean actorAlive, boolean vehicleCurrent) {
        long elapsed = now - tick;
        if (level != currentLevel || player != currentPlayer || !actorAlive
                || kind == Kind.VEHICLE && !vehicleCurrent
                || elapsed < 0L || elapsed > MAX_WAIT_TICKS) return State.DISCARD;
        if (screen == null) return State.READY;
        return originalScreen != null && screen == originalScreen
                ? State.WAIT : State.DISCARD;
    }
}
