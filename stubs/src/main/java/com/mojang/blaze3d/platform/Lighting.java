// Stand-in for Minecraft's Lighting: the shader light setups (nothing is lit).
package com.mojang.blaze3d.platform;

public class Lighting {
	public void setupFor(Entry entry) {
	}

	public enum Entry {
		ENTITY_IN_UI
	}
}
