// Stand-in for Minecraft's Inventory: a player's 36 main slots (0..8 hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Only the 36 main slots are held here; Minecraft's Inventory also covers armor and the offhand.
 */
public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(INVENTORY_SIZE);
        this.player = player;
    }

    @Override public boolean stillValid(Player player) { return player.isAlive(); }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }

    /** Merges into matching stacks, then fills empty slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        // Minecraft's add first tops up the selected slot and the offhand; this one scans slots 0
        // to 35 in order.
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack slot = getItem(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                    int moved = Math.min(stack.getCount(), getMaxStackSize(slot) - slot.getCount());
                    if (moved > 0) { slot.grow(moved); stack.shrink(moved); }
                } else if (pass == 1 && slot.isEmpty()) {
                    setItem(i, stack.split(getMaxStackSize(stack)));
                }
            }
        }
        return stack.isEmpty();
    }

    /** The non-empty slots, as the player file saves them. */
    public List<ItemStackWithSlot> save() {
        List<ItemStackWithSlot> out = new ArrayList<>();
        for (int i = 0; i < INVENTORY_SIZE; i++) if (!getItem(i).isEmpty()) out.add(new ItemStackWithSlot(i, getItem(i).copy()));
        return out;
    }

    public void load(List<ItemStackWithSlot> saved) {
        clearContent();
        for (ItemStackWithSlot row : saved) if (row.isValidInContainer(INVENTORY_SIZE)) setItem(row.slot(), row.stack());
    }
}
