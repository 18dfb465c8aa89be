// Stand-in for Minecraft's Player: a living entity with a name, an inventory and open menus.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public String getPlainName() { return name; }
    @Override public Component getName() { return Component.literal(name); }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    /**
     * This is always true here; Minecraft reads the player's build ability.
     */
    public boolean mayBuild() { return true; }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {}

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { doCloseContainer(); }
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Drops a stack at the player's feet as an item entity (server side). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        // throwRandomly, prediction and retainOwnership are ignored and the item gets no motion,
        // while Minecraft throws the item forward or scatters it and can record the thrower.
        if (stack.isEmpty() || level().isClientSide()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        return level().addFreshEntity(item) ? item : null;
    }
    public ItemEntity drop(ItemStack stack, boolean retainOwnership) { return drop(stack, false, Prediction.SERVER_ONLY); }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide() && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC).stream().toList());
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Inventory", ItemStackWithSlot.CODEC);
        for (ItemStackWithSlot row : inventory.save()) list.add(row);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }
}
