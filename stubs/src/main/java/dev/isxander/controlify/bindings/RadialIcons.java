// Stand-in for Controlify's RadialIcons: the radial icon id of an item.
package dev.isxander.controlify.bindings;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class RadialIcons {
	private RadialIcons() {}

	public static Identifier getItem(Item item) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		return Identifier.fromNamespaceAndPath("controlify", "item/" + id.getNamespace() + "/" + id.getPath());
	}
}
