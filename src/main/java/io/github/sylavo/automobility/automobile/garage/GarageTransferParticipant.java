/*
 * Base contract for garage transfer participants: the operations, decisions and verdicts shared
 * with the engine contract, a validated Request, the Fence a participant consults, and the
 * Inspection and Preparation results. A participant turns raw data into a capsule through
 * inspectRaw, then prepare or recover turns that capsule into a Prepared whose steps each return a
 * Verdict. GarageTransferAccess.register accepts a participant only when its apiVersion equals
 * API_VERSION and its capsuleVersion is at least 1.
 */
package io.github.sylavo.automobility.automobile.garage;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Versioned participant contract for garage transfers.
 */
public interface GarageTransferParticipant {
	int API_VERSION = 1;

	enum Operation { STORE, DEPLOY, STORED_TUNE, ENGINE_SWAP }

	enum Decision { UNDECIDED, COMMIT, ROLLBACK }

	enum Verdict { READY, NO_FOOTPRINT, BUSY, UNSUPPORTED, INVALID_DATA, STALE }

	record Request(UUID transaction, long generation, Operation operation, UUID actor,
				   UUID vehicle, String dimension, String beforeEngine, String afterEngine) {
		/**
		 * Generation must be at least 1 and dimension non-blank; beforeEngine and afterEngine must
		 * be non-null but may be empty.
		 */
		public Request {
			if (transaction == null || generation < 1 || operation == null || actor == null || vehicle == null
				|| dimension == null || dimension.isBlank() || beforeEngine == null ||
				afterEngine == null) {
				throw new IllegalArgumentException("Complete Garage owner request required");
			}
		}
	}

	interface Fence {
		UUID transactionId();

		long generation();

		boolean heldFor(AutomobileEntity car, UUID transactionId, long generation);

		boolean intentDurableFor(AutomobileEntity car, UUID transactionId, long generation);

		Decision decisionFor(AutomobileEntity car, UUID transactionId, long generation);
	}

	record Inspection(Verdict verdict, CompoundTag capsule) {
		public Inspection {
			// Only READY needs a non-empty capsule; other verdicts may carry null or an empty tag.
			if (verdict == null || (verdict == Verdict.READY && (capsule == null || capsule.isEmpty()))) {
				throw new IllegalArgumentException("READY needs a versioned exact-presence capsule");
			}
			// Null is kept as null; a non-null capsule is copied here and again by the accessor
			// below.
			capsule = capsule == null ? null : capsule.copy();
		}

		@Override
		public CompoundTag capsule() {
			return capsule == null ? null : capsule.copy();
		}
	}

	interface Prepared {
		CompoundTag capsule();

		Verdict validateBeforeApply();

		Verdict applyQuiet();

		Verdict validateApplied();

		Verdict restoreQuiet();

		Verdict publish(Decision committedEvidence);

		Verdict closeLocal();
	}

	record Preparation(Verdict verdict, Prepared prepared) {
		public Preparation {
			// Same pairing as the engine Preparation: prepared is non-null exactly when READY.
			if (verdict == null || (verdict == Verdict.READY) != (prepared != null)) {
				throw new IllegalArgumentException();
			}
		}
	}

	String id();

	/**
	 * register compares this value with API_VERSION, so overriding it to anything else makes
	 * registration return false.
	 */
	default int apiVersion() { return API_VERSION; }

	int capsuleVersion();

	Inspection inspectRaw(ServerLevel level, Request request, CompoundTag capsule);

	Preparation prepare(Request request, AutomobileEntity car, Fence fence, CompoundTag capsule);

	Preparation recover(Request request, AutomobileEntity car, Fence fence, CompoundTag capsule,
						Decision manifestEvidence);
}
