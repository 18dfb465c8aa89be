/*
 * Replaces a parked receipt with a tuned one around an inventory commit. The replacement is first
 * written in DEPLOYING state, then the inventory callback runs, and its outcome decides whether
 * the original, the replacement or the DEPLOYING image stays stored. Result reports the status,
 * the entry left stored and whether the inventory changed.
 */
package io.github.sylavo.automobility.entity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class GarageStoredTransaction {
    private GarageStoredTransaction() {}
    @FunctionalInterface public interface Writer { void write(GarageStorage.Entry entry) throws IOException; }
    public record Result(GarageService.Status status, GarageStorage.Entry retained, boolean inventoryCommitted) {}

    public static Result apply(GarageStorage.Entry original, GarageStorage.Entry replacement, Writer writer,
            BooleanSupplier inventoryCommit) throws IOException {
        // Only the name and the tag may differ, so any change to state, id, owner, dimension or
        // origin is a caller error.
        if (original.state() != GarageStorage.State.PARKED || replacement.state() != GarageStorage.State.PARKED
                || !original.id().equals(replacement.id()) || !original.owner().equals(replacement.owner())
                || !original.dimension().equals(replacement.dimension()) || original.x() != replacement.x()
                || original.z() != replacement.z()) throw new IllegalArgumentException(
                        "Stored tuning must preserve the original vehicle identity and origin");
        var quarantine = replacement.withState(GarageStorage.State.DEPLOYING);
        // If this first write throws, the exception leaves apply before the inventory callback
        // runs.
        writer.write(quarantine);
        boolean committed;
        try {
            committed = inventoryCommit.getAsBoolean();
        } catch (RuntimeException error) {
            return new Result(GarageService.Status.RECOVERY_REQUIRED, quarantine, false);
        }
        // A refused commit writes the original receipt back. If that write also fails, the
        // DEPLOYING image remains for recovery.
        if (!committed) {
            try {
                writer.write(original);
                return new Result(GarageService.Status.STALE, original, false);
            } catch (IOException | RuntimeException compensationFailure) {
                return new Result(GarageService.Status.RECOVERY_REQUIRED, quarantine, false);
            }
        }
        try {
            writer.write(replacement);
            return new Result(GarageService.Status.APPLIED, replacement, true);
        } catch (IOException | RuntimeException error) {
            // The inventory is already committed; keep the quarantined image for recovery.
            return new Result(GarageService.Status.RECOVERY_REQUIRED, quarantine, true);
        }
    }
}
