// Stand-in for Minecraft's Items: the vanilla items the project names, registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    /**
     * A plain Item in this stub; the game's compass is an item class of its own.
     */
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(properties));
    }
}
