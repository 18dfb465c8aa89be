// Stand-in for Minecraft's Gui: the open screen, the loading overlay, chat and the overlay message the console prints.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
	private final Minecraft minecraft;
	private Screen screen;
	private Component overlayMessage;
	public final List<Component> chat = new ArrayList<>();
	public final Hud hud = new Hud();

	public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

	public Screen screen() { return screen; }
	/**
	 * Always null in this stub, so no overlay ever shows, while the game gives the open overlay
	 * here, such as the loading overlay while resources load.
	 */
	public Overlay overlay() { return null; }

	/** Closes the open screen (calling its removed()) and opens the given one, sized to the window. */
	public void setScreen(Screen next) {
		Screen previous = screen;
		if (previous != null && previous != next) previous.removed();
		screen = next;
		if (next != null) {
			next.added();
			next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
		}
	}

	/** Draws the vanilla HUD parts the stand-in has (recent chat, the overlay message above the hotbar), then the mods' HUD elements. */
	public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		int y = graphics.guiHeight() - 48;
		for (int i = Math.max(0, chat.size() - 10); i < chat.size(); i++) graphics.text(minecraft.font, chat.get(i), 2, y - (chat.size() - i) * 9, 0xFFFFFFFF, true);
		if (overlayMessage != null) graphics.centeredText(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
		net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.extractAll(graphics, deltaTracker);
	}

	public void setOverlayMessage(Component message) { overlayMessage = message; }
	public Component overlayMessage() { return overlayMessage; }
	public void addChatMessage(Component message) { chat.add(message); }

	/** The HUD, never hidden (F1). */
	public static final class Hud {
		public boolean isHidden() { return false; }
	}
}
