/*
 * Defines the engine-swap participant contract and the validated records passed between a
 * participant and its caller. A participant reports its id and plan version, answers previewRaw
 * and planRaw from a Request plus bounded Input, then builds a Prepared from an OwnerPlan and a
 * frozen Exchange through prepare, or through recover when a Decision is already recorded.
 * Prepared exposes validate, apply, validate-applied, restore, publish and close steps, each
 * answering with a base Verdict. Each record constructor throws on malformed combinations, and the
 * tag and stack records copy values on entry and again on every accessor read, so neither side can
 * mutate the other's data.
 */
package io.github.sylavo.automobility.automobile.garage;

import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Versioned participant contract for engine swaps.
 */
public interface GarageEngineTransferParticipant {
	/**
	 * Returned by the default engineApiVersion; this engine contract is at 2 while the base
	 * GarageTransferParticipant contract is at 1.
	 */
	int API_VERSION = 2;

	enum Origin { ACTIVE, STORED }

	/**
	 * Refines a non-READY verdict; NONE is the only reason a READY Preview or Planning accepts.
	 */
	enum Reason { NONE, BUSY, EMPTY_TANK_REQUIRED, INVALID_INPUT, UNSUPPORTED_ENGINE, UNSUPPORTED_DATA, DUPLICATE_BATTERY }

	record Request(GarageTransferParticipant.Request transaction, Origin origin) {
		public Request {
			Objects.requireNonNull(transaction);
			Objects.requireNonNull(origin);
			// Only engine swaps are accepted, so wrapping a STORE, DEPLOY or STORED_TUNE
			// transaction throws here.
			if (transaction.operation() != GarageTransferParticipant.Operation.ENGINE_SWAP) {
				throw new IllegalArgumentException("Engine operation required");
			}
		}
	}

	/** Size-bounded inputs for one engine swap; stored and returned as copies. */
	record Input(CompoundTag beforeCarRoot, ItemStack actualIncomingSource,
				 ItemStack canonicalReturnedBase, int sourceSlot) {
		public Input {
			Objects.requireNonNull(beforeCarRoot);
			Objects.requireNonNull(actualIncomingSource);
			Objects.requireNonNull(canonicalReturnedBase);
			// The root tag must be non-empty and at most 1 << 20 = 1,048,576 bytes, the returned
			// base must be exactly one item, and sourceSlot must lie in 0..35, so 36 or -1 throws.
			if (beforeCarRoot.isEmpty() || beforeCarRoot.sizeInBytes() > 1 << 20 ||
				actualIncomingSource.isEmpty() || canonicalReturnedBase.isEmpty() ||
				canonicalReturnedBase.getCount() != 1 || sourceSlot < 0 || sourceSlot >= 36) {
				throw new IllegalArgumentException("Exact bounded source vehicle and physical engine stack required");
			}
			// Copies are taken only after validation, so the record owns its own tag and stacks;
			// the accessors below copy again on each read.
			beforeCarRoot = beforeCarRoot.copy();
			actualIncomingSource = actualIncomingSource.copy();
			canonicalReturnedBase = canonicalReturnedBase.copy();
		}

		@Override
		public CompoundTag beforeCarRoot() {
			return beforeCarRoot.copy();
		}

		@Override
		public ItemStack actualIncomingSource() {
			return actualIncomingSource.copy();
		}

		@Override
		public ItemStack canonicalReturnedBase() {
			return canonicalReturnedBase.copy();
		}
	}

	/** Owner plan for one engine exchange; private state must be non-empty and the total size bounded. */
	record OwnerPlan(CompoundTag beforeCarOwner, CompoundTag afterCarOwner,
					 CompoundTag incomingItemOwner, CompoundTag returnedItemOwner,
					 boolean returnedSingleton, CompoundTag privateState) {
		public OwnerPlan {
			Objects.requireNonNull(beforeCarOwner);
			Objects.requireNonNull(afterCarOwner);
			Objects.requireNonNull(incomingItemOwner);
			Objects.requireNonNull(returnedItemOwner);
			Objects.requireNonNull(privateState);
			// The five sizes are summed as a long so the int values cannot overflow before the 1L
			// << 20 comparison; the four owner tags may each be empty, but privateState may not.
			long bytes = (long) beforeCarOwner.sizeInBytes() + afterCarOwner.sizeInBytes() +
				incomingItemOwner.sizeInBytes() + returnedItemOwner.sizeInBytes() + privateState.sizeInBytes();
			if (privateState.isEmpty() || bytes > 1L << 20) {
				throw new IllegalArgumentException("Bounded exact versioned engine owner plan required");
			}
			beforeCarOwner = beforeCarOwner.copy();
			afterCarOwner = afterCarOwner.copy();
			incomingItemOwner = incomingItemOwner.copy();
			returnedItemOwner = returnedItemOwner.copy();
			privateState = privateState.copy();
		}

		@Override
		public CompoundTag beforeCarOwner() {
			return beforeCarOwner.copy();
		}

		@Override
		public CompoundTag afterCarOwner() {
			return afterCarOwner.copy();
		}

		@Override
		public CompoundTag incomingItemOwner() {
			return incomingItemOwner.copy();
		}

		@Override
		public CompoundTag returnedItemOwner() {
			return returnedItemOwner.copy();
		}

		@Override
		public CompoundTag privateState() {
			return privateState.copy();
		}
	}

	/** Preview result; READY requires Reason.NONE. */
	record Preview(GarageTransferParticipant.Verdict verdict, Reason reason) {
		public Preview {
			Objects.requireNonNull(verdict);
			Objects.requireNonNull(reason);
			// Only READY is constrained, so for example BUSY with Reason.NONE is accepted, while
			// READY with BUSY throws.
			if (verdict == GarageTransferParticipant.Verdict.READY && reason != Reason.NONE) {
				throw new IllegalArgumentException();
			}
		}
	}

	/** Planning result; a plan is present exactly when READY, and READY requires Reason.NONE. */
	record Planning(GarageTransferParticipant.Verdict verdict, Reason reason, OwnerPlan plan) {
		public Planning {
			Objects.requireNonNull(verdict);
			Objects.requireNonNull(reason);
			// The first clause ties the plan to the verdict: STALE carrying a plan or READY
			// without one both throw.
			if ((verdict == GarageTransferParticipant.Verdict.READY) != (plan != null) ||
				(verdict == GarageTransferParticipant.Verdict.READY && reason != Reason.NONE)) {
				throw new IllegalArgumentException();
			}
		}
	}

	/** Exchanged stacks and the 64-hex-digit digest of the frozen plan. */
	record Exchange(ItemStack actualIncomingSource,
					ItemStack finalReturnedEngine, String frozenPlanDigest) {
		public Exchange {
			Objects.requireNonNull(actualIncomingSource);
			Objects.requireNonNull(finalReturnedEngine);
			// The null check runs before matches so a missing digest throws
			// IllegalArgumentException rather than NullPointerException; the regex demands exactly
			// 64 lowercase hex characters, so an uppercase digest fails.
			if (actualIncomingSource.isEmpty() || finalReturnedEngine.isEmpty() ||
				finalReturnedEngine.getCount() != 1 || frozenPlanDigest == null ||
				!frozenPlanDigest.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("Frozen complete engine exchange required");
			}
			actualIncomingSource = actualIncomingSource.copy();
			finalReturnedEngine = finalReturnedEngine.copy();
		}

		@Override
		public ItemStack actualIncomingSource() {
			return actualIncomingSource.copy();
		}

		@Override
		public ItemStack finalReturnedEngine() {
			return finalReturnedEngine.copy();
		}
	}

	/**
	 * Adds a check that the held fence belongs to this transaction, semantic generation and frozen
	 * plan digest, beyond the base fence's generation checks.
	 */
	interface EngineFence extends GarageTransferParticipant.Fence {
		boolean matchesPlan(AutomobileEntity car, UUID transaction, long semanticGeneration,
							String frozenPlanDigest);
	}

	interface Prepared {
		OwnerPlan plan();

		GarageTransferParticipant.Verdict validateBeforeApply();

		GarageTransferParticipant.Verdict applyQuiet();

		GarageTransferParticipant.Verdict validateApplied();

		GarageTransferParticipant.Verdict restoreQuiet();

		GarageTransferParticipant.Verdict publish(GarageTransferParticipant.Decision committedEvidence);

		GarageTransferParticipant.Verdict closeLocal();
	}

	record Preparation(GarageTransferParticipant.Verdict verdict, Prepared prepared) {
		public Preparation {
			Objects.requireNonNull(verdict);
			// A Prepared is present exactly when the verdict is READY; any other verdict must
			// carry null.
			if ((verdict == GarageTransferParticipant.Verdict.READY) != (prepared != null)) {
				throw new IllegalArgumentException();
			}
		}
	}

	String id();

	default int engineApiVersion() { return API_VERSION; }

	int enginePlanVersion();

	Preview previewRaw(ServerLevel level, Request request, Input input);

	Planning planRaw(ServerLevel level, Request request, Input input);

	Preparation prepare(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan, Exchange exchange);

	Preparation recover(Request request, AutomobileEntity car, EngineFence fence, OwnerPlan plan,
						Exchange exchange, GarageTransferParticipant.Decision decision);
}
