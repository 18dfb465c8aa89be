// Stand-in for Minecraft's ItemEntity: a dropped stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    /**
     * This only discards an empty stack here; Minecraft's item entity also falls, merges with
     * nearby stacks and despawns with age.
     */
    @Override public void tick() {
        super.tick();
        if (item.isEmpty()) discard();
    }

    @Override protected void readAdditionalSaveData(ValueInput input) { item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item); }
}
