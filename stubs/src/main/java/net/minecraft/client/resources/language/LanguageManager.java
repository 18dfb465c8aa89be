// Stand-in for Minecraft's LanguageManager: the selected language code, always en_us.
package net.minecraft.client.resources.language;

public class LanguageManager {
	/**
	 * A fixed en_us here; Minecraft returns the language the player chose.
	 */
	public String getSelected() { return "en_us"; }
}
