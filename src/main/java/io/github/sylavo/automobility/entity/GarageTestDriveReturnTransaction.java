/*
 * Runs the car move and then the player move, and on any failure runs both restore callbacks and
 * reports whether both succeeded.
 */
package io.github.sylavo.automobility.entity;

import java.util.function.BooleanSupplier;

/** Moves a car and its player together, running both restore steps when the move does not complete. */
public final class GarageTestDriveReturnTransaction {
    public record Result(boolean committed, boolean restored) {}

    private GarageTestDriveReturnTransaction() {}

    public static Result move(BooleanSupplier car, BooleanSupplier player,
            BooleanSupplier restoreCar, BooleanSupplier restorePlayer) {
        try {
            // The && skips the player move when the car move fails, and a thrown exception is
            // treated like a false result.
            if (car.getAsBoolean() && player.getAsBoolean()) return new Result(true, false);
        } catch (RuntimeException ignored) {
        }
        // Both restores run even when the first fails, because attempt turns exceptions into
        // false. restored is true only if both return true.
        boolean carRestored = attempt(restoreCar);
        boolean playerRestored = attempt(restorePlayer);
        boolean restored = carRestored && playerRestored;
        return new Result(false, restored);
    }

    private static boolean attempt(BooleanSupplier operation) {
        try {
            return operation.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
