/*
 * Places a container slot far off-screen at (-10000, -10000) and refuses both placing and taking,
 * so a menu can carry stacks the player cannot move.
 */
package io.github.sylavo.automobility.screen;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Holds borrowed stacks off-screen without granting linked-inventory move authority. */
public final class GarageReadonlySlot extends Slot {
	public GarageReadonlySlot(Container inventory, int slot) {
		super(inventory, slot, -10000, -10000);
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return false;
	}

	@Override
	public boolean mayPickup(Player player) {
		return false;
	}

	/**
	 * Always yields an empty stack, whatever the slot holds.
	 */
	public ItemStack safeClone(Player player) {
		return ItemStack.EMPTY;
	}
}
