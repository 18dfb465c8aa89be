// Stand-in for the Mod Menu mod: asks each mod's "modmenu" entrypoint for its config screen.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
	private ModMenu() {}

	/** The config screen of the mod, or null when it offers none. */
	public static Screen configScreen(String modId, Screen parent) {
		for (var container : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
			if (container.getProvider().getMetadata().getId().equals(modId)) {
				return container.getEntrypoint().getModConfigScreenFactory().create(parent);
			}
		}
		return null;
	}
}
