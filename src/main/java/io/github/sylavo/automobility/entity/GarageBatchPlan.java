/*
 * Plans an all-or-nothing change to inventory slots 0 to 35. plan takes debits out of a copied
 * slot list and adds credits to it, and returns READY only if every debit is found and every
 * credit fits. Otherwise it returns a denied plan whose before and after are both the unchanged
 * input. A caller snapshots the inventory, plans, then commits. commit writes after only if the
 * live slots still equal before, and rollback writes before only if they still equal after. Stacks
 * are copied one by one on the way in and on the way out.
 */
package io.github.sylavo.automobility.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Transactional player-inventory plan. */
public final class GarageBatchPlan {
	public static final int INVENTORY_SIZE = 36;

	private final GarageService.Status status;
	private final List<ItemStack> before;
	private final List<ItemStack> after;
	private final List<ItemStack> debits;

	private GarageBatchPlan(GarageService.Status status, List<ItemStack> before, List<ItemStack> after, List<ItemStack> debits) {
		this.status = status;
		this.before = copy(before);
		this.after = copy(after);
		this.debits = copy(debits);
	}

	public static List<ItemStack> snapshot(Inventory inventory) {
		ArrayList<ItemStack> slots = new ArrayList<>(INVENTORY_SIZE);
		for (int i = 0; i < INVENTORY_SIZE; ++i) {
			slots.add(inventory.getItem(i).copy());
		}
		return List.copyOf(slots);
	}

	public static GarageBatchPlan plan(List<ItemStack> inventory, List<ItemStack> debits, List<ItemStack> credits) {
		if (inventory.size() != INVENTORY_SIZE) {
			throw new IllegalArgumentException("Expected 36 inventory slots");
		}
		// Debits shrink stacks in this copy, so two debits of the same item must be covered by
		// their combined count.
		ArrayList<ItemStack> next = copy(inventory);
		for (ItemStack required : debits) {
			int remaining = required.getCount();
			if (required.isEmpty() || remaining <= 0) {
				return denied(GarageService.Status.INVALID_PART, inventory);
			}
			// Consumes from matching slots in index order across several stacks. A debit of 5
			// against stacks of 3 and 4 leaves 0 and 2.
			for (ItemStack stack : next) {
				if (!ItemStack.isSameItemSameComponents(stack, required)) {
					continue;
				}
				int count = Math.min(remaining, stack.getCount());
				stack.shrink(count);
				remaining -= count;
				if (remaining == 0) {
					break;
				}
			}
			// Returns the untouched input inventory, not the partially shrunk copy.
			if (remaining != 0) {
				return denied(GarageService.Status.MISSING_PARTS, inventory);
			}
		}

		for (ItemStack returned : credits) {
			if (returned.isEmpty()) {
				continue;
			}
			int remaining = returned.getCount();
			// Caps every placed stack at 64 and at the item's own maximum.
			int maximum = Math.min(64, returned.getMaxStackSize());
			// Pass 0 tops up matching stacks and pass 1 fills empty slots. Adding 70 of a 64-stack
			// item to a slot holding 60 places 4 there, then 64 and 2 in the next empty slots.
			for (int pass = 0; pass < 2; ++pass) {
				for (int i = 0; i < next.size() && remaining > 0; ++i) {
					ItemStack target = next.get(i);
					if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, returned)) {
						// Math.max(0, ...) keeps an over-full stack from yielding a negative
						// amount.
						int amount = Math.min(remaining, Math.max(0, Math.min(maximum, target.getMaxStackSize()) - target.getCount()));
						target.grow(amount);
						remaining -= amount;
					} else if (pass == 1 && target.isEmpty()) {
						int amount = Math.min(remaining, maximum);
						ItemStack stack = returned.copy();
						stack.setCount(amount);
						next.set(i, stack);
						remaining -= amount;
					}
				}
			}
			// Any leftover denies the whole plan, even though earlier credits were already placed
			// in the copy.
			if (remaining != 0) {
				return denied(GarageService.Status.INVENTORY_FULL, inventory);
			}
		}
		return new GarageBatchPlan(GarageService.Status.READY, inventory, next, debits);
	}

	/** Takes one item from the source slot and inserts the returned engine; the source slot must still match exactly. */
	public static GarageBatchPlan planEngineAtSlot(
			List<ItemStack> inventory,
			int sourceSlot,
			ItemStack expectedWholeSource,
			ItemStack returned
	) {
		if (inventory.size() != INVENTORY_SIZE) {
			throw new IllegalArgumentException("Expected 36 inventory slots");
		}
		// The returned engine must be exactly one item.
		if (sourceSlot < 0
				|| sourceSlot >= INVENTORY_SIZE
				|| expectedWholeSource == null
				|| expectedWholeSource.isEmpty()
				|| returned == null
				|| returned.isEmpty()
				|| returned.getCount() != 1) {
			return denied(GarageService.Status.INVALID_PART, inventory);
		}
		ItemStack actual = inventory.get(sourceSlot);
		// Count and components must both match exactly; otherwise the inventory changed after the
		// caller looked, so the result is STALE.
		if (actual.getCount() != expectedWholeSource.getCount()
				|| !ItemStack.isSameItemSameComponents(actual, expectedWholeSource)) {
			return denied(GarageService.Status.STALE, inventory);
		}

		// Remove one source item first, then check that the returned engine fits.
		ArrayList<ItemStack> next = copy(inventory);
		// Shrinks before inserting so that a source slot holding a single item becomes empty and
		// can receive the engine.
		next.get(sourceSlot).shrink(1);
		// Reuses plan with no debits; a denial such as INVENTORY_FULL is passed through with the
		// original inventory.
		GarageBatchPlan insertion = GarageBatchPlan.plan(next, List.of(), List.of(returned));
		if (!insertion.ready()) {
			return denied(insertion.status(), inventory);
		}
		ItemStack debit = expectedWholeSource.copy();
		debit.setCount(1);
		return new GarageBatchPlan(GarageService.Status.READY, inventory, insertion.after(), List.of(debit));
	}

	/**
	 * Before and after are the same and there are no debits; commit and rollback both refuse
	 * because the status is not READY.
	 */
	private static GarageBatchPlan denied(GarageService.Status status, List<ItemStack> inventory) {
		return new GarageBatchPlan(status, inventory, inventory, List.of());
	}

	private static ArrayList<ItemStack> copy(List<ItemStack> slots) {
		ArrayList<ItemStack> result = new ArrayList<>(slots.size());
		for (ItemStack slot : slots) {
			result.add(slot.copy());
		}
		return result;
	}

	public GarageService.Status status() {
		return status;
	}

	public boolean ready() {
		return status == GarageService.Status.READY;
	}

	public List<ItemStack> before() {
		return List.copyOf(copy(before));
	}

	public List<ItemStack> after() {
		return List.copyOf(copy(after));
	}

	public List<ItemStack> debits() {
		return List.copyOf(copy(debits));
	}

	/**
	 * Two empty stacks compare equal whatever their item; all other slots need the same count,
	 * item and components.
	 */
	private static boolean equal(List<ItemStack> left, List<ItemStack> right) {
		if (left.size() != right.size()) {
			return false;
		}
		for (int i = 0; i < left.size(); ++i) {
			ItemStack a = left.get(i);
			ItemStack b = right.get(i);
			if (a.isEmpty() && b.isEmpty()) {
				continue;
			}
			if (a.getCount() != b.getCount() || !ItemStack.isSameItemSameComponents(a, b)) {
				return false;
			}
		}
		return true;
	}

	public boolean matches(Inventory inventory) {
		return equal(before, snapshot(inventory));
	}

	/** Checks a slot list against the planned starting state. */
	public boolean matches(List<ItemStack> inventory) {
		return equal(before, inventory);
	}

	/**
	 * Writes nothing and returns false when the plan is denied or the inventory no longer equals
	 * before.
	 */
	public boolean commit(Inventory inventory) {
		if (!ready() || !matches(inventory)) {
			return false;
		}
		write(inventory, after);
		return true;
	}

	public boolean rollback(Inventory inventory) {
		if (!ready() || !equal(after, snapshot(inventory))) {
			return false;
		}
		write(inventory, before);
		return true;
	}

	/**
	 * Writes copies so the inventory never shares stack objects with the plan, then marks the
	 * inventory changed.
	 */
	private static void write(Inventory inventory, List<ItemStack> slots) {
		for (int i = 0; i < INVENTORY_SIZE; ++i) {
			inventory.setItem(i, slots.get(i).copy());
		}
		inventory.setChanged();
	}
}
