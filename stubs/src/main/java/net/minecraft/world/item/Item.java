// Stand-in for Minecraft's Item: a kind of item (stacks of 64); its name comes from its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    private String descriptionId;

    public Item(Properties properties) {
        if (properties.id != null) descriptionId = "item." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
    }

    /**
     * Always 64 in this stub, whatever the item; in the game this comes from the item's
     * properties, so tools give 1 and ender pearls 16.
     */
    public int getDefaultMaxStackSize() {
        return 64;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    /** Right-click on a block the block itself did not use. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        private ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
