// Stand-in for Fabric API's KeyMappingHelper: registers a mod key mapping and reads the key it is bound to.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	/** KeyMapping's constructor already lists the mapping (KeyMapping.ALL, the options); this refuses duplicates. */
	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		if (KeyMapping.byName(mapping.getName()) != mapping) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
		return mapping;
	}

	public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
		return mapping.getKey();
	}
}
