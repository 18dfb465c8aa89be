// Stand-in for Minecraft's ChestMenu: rows of a container above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        // No check is made that the container holds rows * 9 slots; the game's ChestMenu throws
        // when the container is smaller.
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(inventory, 8, 31 + rows * 18);
    }

    public static ChestMenu threeRows(int id, Inventory inventory) {
        return threeRows(id, inventory, new SimpleContainer(27));
    }

    public static ChestMenu threeRows(int id, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /** Shift-click: chest slots go to the player's inventory (last slot first), player slots into the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveAcross(index, containerRows * 9, true);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    public Container getContainer() { return container; }
}
