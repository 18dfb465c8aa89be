// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots and the cursor stack of an open menu; the server side sends changes through its synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    /** The 27 main slots, then the hotbar 18 pixels lower, as chests and the inventory lay them out. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public int getStateId() { return stateId; }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            remoteSlots.set(i, stack);
            items.add(stack.copy());
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) remoteDataSlots.set(i, data[i] = dataSlots.get(i).get());
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    // Client side: what the synchronizer's packets apply.
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        // Items past the menu's slot count are skipped in this stub; the game sets every item by
        // index, so a list longer than the slots throws there.
        for (int i = 0; i < items.size() && i < slots.size(); i++) slots.get(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    /**
     * An id outside the data slots is ignored in this stub; the game indexes the list directly and
     * throws.
     */
    public void setData(int id, int value) {
        if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).set(value);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    /**
     * This runs for any player in this stub; the game hands back the cursor stack only for a
     * server player.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /** A click on a slot (slotId -999 is outside the menu); button 0 is the left, 1 the right button, or the hotbar slot for SWAP. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Any id outside the slots, -999 included, does nothing in this stub; in the game a PICKUP
        // at -999 drops the cursor stack (all of it on the left button, one item on the right).
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (input) {
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                for (ItemStack moved = quickMoveStack(player, slotId);
                     !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                     moved = quickMoveStack(player, slotId)) {
                }
            }
            case PICKUP -> {
                ItemStack held = slot.getItem();
                if (carried.isEmpty()) {
                    if (held.isEmpty() || !slot.mayPickup(player)) return;
                    ItemStack taken = slot.remove(button == 0 ? held.getCount() : (held.getCount() + 1) / 2);
                    carried = taken;
                    slot.onTake(player, taken);
                } else if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = slot.remove(held.getCount());
                    slot.onTake(player, previous);
                    slot.set(carried);
                    carried = previous;
                }
            }
            case SWAP -> {
                Inventory inventory = player.getInventory();
                // Only hotbar buttons 0 to 8 are accepted in this stub; the game also accepts 40,
                // the offhand slot.
                if (button < 0 || button >= 9) return;
                ItemStack hotbar = inventory.getItem(button), held = slot.getItem();
                if (!held.isEmpty() && !slot.mayPickup(player) || !hotbar.isEmpty() && !slot.mayPlace(hotbar)) return;
                inventory.setItem(button, held);
                slot.set(hotbar);
                if (!held.isEmpty()) slot.onTake(player, held);
            }
        }
    }

    /** Shift-click shared by the stand-in menus: a slot below boundary moves its stack into the slots from boundary on (last first when reverse), any other into those below it. */
    protected ItemStack quickMoveAcross(int index, int boundary, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index < boundary ? !moveItemStackTo(stack, boundary, slots.size(), reverse) : !moveItemStackTo(stack, 0, boundary, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }

    /** Moves stack into slots start..end-1, first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int count = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
                    if (count > 0) {
                        stack.shrink(count);
                        target.grow(count);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(slot.getMaxStackSize(stack)));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
