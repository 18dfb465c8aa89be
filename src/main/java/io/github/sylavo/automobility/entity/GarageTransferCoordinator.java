/*
 * Runs a vehicle garage transfer as a journaled two-phase change across a Core and a set of
 * owners. execute checks preimages, checkpoints the Core, publishes the intent entry, stages the
 * Core and each owner, then writes a COMMIT decision. complete drives the decision held in the
 * journal through owner publication, local close, the Core checkpoint and a final entry. recover
 * restarts complete from a stored entry. Every journal write goes through write, so the observer
 * sees each entry the repository accepted, in order.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Journaled transfer state machine for one vehicle.
 *
 * <p>The coordinator accepts only a fresh, undecided intent.  It publishes the intent, stages the Core
 * and every owner quietly, records a durable decision, then drives that decision to completion:
 * owner publication, local close, Core checkpoint and journal finalization.</p>
 */
public final class GarageTransferCoordinator {
    private GarageTransferCoordinator() {}

    /**
     * APPLIED and ROLLED_BACK mirror the decision in the final entry; ROLLED_BACK is also returned
     * when the intent was never published, and RECOVERY_REQUIRED when the coordinator cannot
     * settle the outcome.
     */
    public enum Status { APPLIED, ROLLED_BACK, RECOVERY_REQUIRED }

    /**
     * retained is the last journal entry the coordinator knows of. It is null when rereading the
     * journal after a failure also failed.
     */
    public record Outcome(Status status, GarageTransferJournal.Entry retained, String detail) {
    }

    /**
     * execute calls validateBefore, checkpointBeforeIntent, stageAfterQuiet and validateStaged.
     * complete then calls either ensureAfterQuiet and validateAfter or ensureBeforeQuiet and
     * validateBefore, and finally checkpoint.
     */
    public interface CoreWork {
        /** Validates the Core preimage. */
        boolean validateBefore();

        /**
         * Persists the Core preimage before any durable intent is published.  Implementations
         * that need no such checkpoint may leave the default unchanged.
         */
        default boolean checkpointBeforeIntent() throws IOException {
            return true;
        }

        /** Moves Core changes into reversible staging through quiet APIs. */
        boolean stageAfterQuiet();

        /** Validates the staged Core image. */
        boolean validateStaged();

        /** Ensures the committed Core image through quiet APIs. */
        boolean ensureAfterQuiet();

        /** Validates the complete Core after-image. */
        boolean validateAfter();

        /** Reverse all Core side effects through quiet APIs. */
        boolean ensureBeforeQuiet();

        /** Persist Core state needed by the selected outcome. */
        boolean checkpoint() throws IOException;
    }

    /**
     * Turns a refused step into an IOException, so every failure reaches the single catch in
     * execute or recover.
     */
    private static void need(boolean value, String detail) throws IOException {
        if (!value) throw new IOException(detail);
    }

    /**
     * Any verdict other than READY fails, and the verdict is appended to the message.
     */
    private static void need(GarageTransferParticipant.Verdict value, String detail)
            throws IOException {
        need(value == GarageTransferParticipant.Verdict.READY, detail + ": " + value);
    }

    /**
     * Requires the owner ids in the entry and in the supplied map to match exactly, with equal
     * capsules per id, so the owners being driven are the ones the journal names.
     */
    private static void sameCapsules(GarageTransferJournal.Entry entry,
                                     Map<String, GarageTransferParticipant.Prepared> owners) throws IOException {
        need(entry.owners().keySet().equals(owners.keySet()), "Owner set changed");
        for (String id : entry.owners().keySet()) {
            need(entry.owners().get(id).capsule().equals(owners.get(id).capsule()),
                    "Owner capsule changed: " + id);
        }
    }

    /**
     * The observer is notified only after the repository write returns. next is returned so
     * callers can chain the current entry.
     */
    private static GarageTransferJournal.Entry write(GarageTransferJournal.Repository repository,
                                                     GarageTransferJournal.Entry previous,
                                                     GarageTransferJournal.Entry next,
                                                     Consumer<GarageTransferJournal.Entry> observe)
            throws IOException {
        repository.write(previous, next);
        observe.accept(next);
        return next;
    }

    public static Outcome execute(GarageTransferJournal.Repository repository,
                                  GarageTransferJournal.Entry previous,
                                  GarageTransferJournal.Entry intent,
                                  CoreWork work,
                                  Map<String, GarageTransferParticipant.Prepared> owners,
                                  Consumer<GarageTransferJournal.Entry> observe) {
        // Checked before the try block, so this exception reaches the caller and cleanup does not
        // run.
        if (intent.decision() != GarageTransferParticipant.Decision.UNDECIDED
                || intent.finalized()) throw new IllegalArgumentException("Fresh intent required");
        // Sorting by key fixes the owner order for every phase: owners "b" and "a" are always
        // handled as a, then b.
        TreeMap<String, GarageTransferParticipant.Prepared> sorted = new TreeMap<>(owners);
        boolean intentPublished = false;
        try {
            sameCapsules(intent, sorted);
            need(work.validateBefore(), "Core preimage changed");
            /* This checkpoint remains cancelable: no durable intent has been published yet. */
            need(work.checkpointBeforeIntent(), "Core player preimage could not be persisted");
            // Runs again because the checkpoint may take time and the preimage could change
            // meanwhile.
            need(work.validateBefore(), "Core preimage changed during baseline checkpoint");
            GarageTransferJournal.Entry current = write(repository, previous, intent, observe);
            // Set only after the write returns. If the write throws, the catch rereads the journal
            // instead of trusting this flag.
            intentPublished = true;
            for (GarageTransferParticipant.Prepared owner : sorted.values()) {
                need(owner.validateBeforeApply(), "Owner preimage changed");
            }
            /* Once the intent is published, failures are resolved from the journal. */
            need(work.stageAfterQuiet(), "Core reversible staging refused");
            for (GarageTransferParticipant.Prepared owner : sorted.values()) {
                need(owner.applyQuiet(), "Owner quiet application refused");
            }
            need(work.validateStaged(), "Core staged image changed");
            for (GarageTransferParticipant.Prepared owner : sorted.values()) {
                need(owner.validateApplied(), "Owner after-image changed");
            }
            // Compares against the published entry, because owner callbacks ran since the first
            // check.
            sameCapsules(current, sorted);
            need(work.validateStaged(), "Core preimage changed during final owner callbacks");
            // After this write succeeds, completion re-applies the commit rather than undoing it.
            current = write(repository, current,
                    current.decide(GarageTransferParticipant.Decision.COMMIT), observe);
            return complete(repository, current, work, sorted, observe);
        } catch (Exception error) {
            try {
                // The journal, not in-memory state, decides how to settle a failure.
                GarageTransferJournal.Entry actual = repository.read(intent.request().vehicle());
                // A local rollback is allowed only when the journal still holds the previous
                // entry. If the intent write threw but was stored, this test fails and complete
                // rolls back through the journal instead.
                if (!intentPublished && Objects.equals(actual, previous)) {
                    close(sorted);
                    return new Outcome(Status.ROLLED_BACK, previous, "Intent not published: " + error);
                }
                // A missing entry or one for another request means this transfer's decision cannot
                // be known.
                if (actual == null || !actual.request().equals(intent.request())) {
                    return new Outcome(Status.RECOVERY_REQUIRED, actual, "Uncertain decision: " + error);
                }
                observe.accept(actual);
                // Resumes from the stored entry. UNDECIDED becomes ROLLBACK and COMMIT is driven
                // forward.
                return complete(repository, actual, work, sorted, observe);
            } catch (Exception uncertain) {
                // Settling the failure itself failed, so no entry can be vouched for.
                return new Outcome(Status.RECOVERY_REQUIRED, null,
                        error + "; reconciliation: " + uncertain);
            }
        } finally {
            // Runs on every path past the argument check. It closes each owner again even after
            // complete closed them, and ignores any errors.
            cleanup(sorted);
        }
    }

    /**
     * Resumes a transfer from a journal entry, typically one retained by a RECOVERY_REQUIRED
     * outcome.
     */
    public static Outcome recover(GarageTransferJournal.Repository repository,
                                  GarageTransferJournal.Entry entry,
                                  CoreWork work,
                                  Map<String, GarageTransferParticipant.Prepared> owners,
                                  Consumer<GarageTransferJournal.Entry> observe) {
        TreeMap<String, GarageTransferParticipant.Prepared> sorted = new TreeMap<>(owners);
        try {
            // Refuses to act unless the supplied entry equals the one stored now.
            need(entry.equals(repository.read(entry.request().vehicle())),
                    "Recovery journal changed");
            observe.accept(entry);
            // Finalized entries are reported without re-running any images.
            if (entry.finalized()) return terminal(entry);
            sameCapsules(entry, sorted);
            return complete(repository, entry, work, sorted, observe);
        } catch (Exception error) {
            // The given entry is returned so recovery can be attempted again.
            return new Outcome(Status.RECOVERY_REQUIRED, entry, "Recovery refused: " + error);
        } finally {
            cleanup(sorted);
        }
    }

    /**
     * Every step either skips or repeats harmlessly when the journal shows it was done, so execute
     * and recover can both call this.
     */
    private static Outcome complete(GarageTransferJournal.Repository repository,
                                    GarageTransferJournal.Entry current,
                                    CoreWork work,
                                    Map<String, GarageTransferParticipant.Prepared> owners,
                                    Consumer<GarageTransferJournal.Entry> observe) throws IOException {
        if (current.finalized()) return terminal(current);
        sameCapsules(current, owners);
        // An intent that was published but never decided always resolves to rollback.
        if (current.decision() == GarageTransferParticipant.Decision.UNDECIDED) {
            current = write(repository, current,
                    current.decide(GarageTransferParticipant.Decision.ROLLBACK), observe);
        }
        // The commit path re-applies the after-images and validates them in case an earlier run
        // stopped partway.
        if (current.decision() == GarageTransferParticipant.Decision.COMMIT) {
            need(work.ensureAfterQuiet(), "Unknown Core committed image");
            for (GarageTransferParticipant.Prepared o : owners.values()) {
                need(o.applyQuiet(), "Owner committed image refused");
            }
            need(work.validateAfter(), "Core commit validation failed");
            for (GarageTransferParticipant.Prepared o : owners.values()) {
                need(o.validateApplied(), "Owner commit validation failed");
            }
        } else {
            // The rollback path restores the preimages and checks them with the same validators
            // execute used before applying.
            need(work.ensureBeforeQuiet(), "Unknown Core rollback image");
            for (GarageTransferParticipant.Prepared o : owners.values()) {
                need(o.restoreQuiet(), "Owner quiet rollback refused");
            }
            need(work.validateBefore(), "Core rollback validation failed");
            for (GarageTransferParticipant.Prepared o : owners.values()) {
                need(o.validateBeforeApply(), "Owner rollback validation failed");
            }
        }
        // Owner callbacks above must not have changed any capsule before decisions are published.
        sameCapsules(current, owners);
        // publish is called for every owner on each run, but the acknowledgement is journaled only
        // for ids not yet in published, so reruns add no duplicate entries.
        for (Map.Entry<String, GarageTransferParticipant.Prepared> item : owners.entrySet()) {
            need(item.getValue().publish(current.decision()),
                    "Owner publication failed: " + item.getKey());
            if (!current.published().contains(item.getKey())) {
                current = write(repository, current, current.acknowledge(item.getKey()), observe);
            }
        }
        // Owners are closed before the Core checkpoint. A failed close stops the run before
        // checkpoint or finish is written.
        close(owners);
        need(work.checkpoint(), "Core persistence checkpoint failed");
        // As with acknowledgements, the checkpoint flag is written only once.
        if (!current.checkpointed()) {
            current = write(repository, current, current.checkpoint(), observe);
        }
        // The finishing entry is written on every successful run; terminal reports it from then
        // on.
        current = write(repository, current, current.finish(), observe);
        return new Outcome(current.decision() == GarageTransferParticipant.Decision.COMMIT
                ? Status.APPLIED : Status.ROLLED_BACK, current, "Durable decision completed");
    }

    private static Outcome terminal(GarageTransferJournal.Entry entry) {
        return new Outcome(entry.decision() == GarageTransferParticipant.Decision.COMMIT
                ? Status.APPLIED : Status.ROLLED_BACK, entry,
                "Already finalized; historical images were not replayed");
    }

    /**
     * Stops at the first owner whose close fails, leaving the later owners to cleanup.
     */
    private static void close(Map<String, GarageTransferParticipant.Prepared> owners)
            throws IOException {
        for (Map.Entry<String, GarageTransferParticipant.Prepared> item : owners.entrySet()) {
            need(item.getValue().closeLocal(), "Owner local close failed: " + item.getKey());
        }
    }

    private static void cleanup(Map<String, GarageTransferParticipant.Prepared> owners) {
        for (GarageTransferParticipant.Prepared owner : owners.values()) {
            try {
                owner.closeLocal();
            } catch (Exception ignored) {
            }
        }
    }
}
