// Stand-in for Minecraft's InventoryMenu: the menu a player has open when no other is (main slots 0..26, hotbar 27..35).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /**
     * The active and owner arguments are ignored, and there are only the 36 inventory slots; the
     * game's menu also has crafting, armor and offhand slots, so its slot indices differ from
     * these.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveAcross(index, 27, false);
    }
}
