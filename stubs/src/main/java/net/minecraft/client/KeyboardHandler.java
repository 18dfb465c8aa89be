// Stand-in for Minecraft's KeyboardHandler: routes a key to the open screen or else to the key mapping; there is no clipboard.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
	/**
	 * Does nothing; Minecraft copies the text to the system clipboard.
	 */
	public void setClipboard(String text) {}

	/** The mapping's key goes down or up: an open screen takes a press; releases and unscreened presses reach the mapping. */
	public void keyPress(KeyMapping mapping, boolean down) {
		Screen screen = Minecraft.getInstance().gui.screen();
		if (down && screen != null) {
			screen.keyPressed(new KeyEvent(-1, mapping.getKey().getValue(), 0));
			return;
		}
		mapping.setDown(down);
	}
}
