// Stand-in for Minecraft's LocalPlayer: the client's own player; its messages go to the client's chat and overlay.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
	public final ClientPacketListener connection;
	protected final Minecraft minecraft;
	private GameType gameMode = GameType.SURVIVAL;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
		super(level, uuid, name);
		this.minecraft = minecraft;
		this.connection = connection;
	}

	public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
	/**
	 * The mode is only what setGameMode last stored, survival by default; the game reads it from
	 * the player's info.
	 */
	@Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
	@Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

	@Override public void sendOverlayMessage(Component message) { minecraft.gui.setOverlayMessage(message); }
	@Override public void sendSystemMessage(Component message) { minecraft.gui.addChatMessage(message); }

	/** Closes the open menu on the server and its screen here (the screen's removed() lets go of the menu). */
	@Override
	public void closeContainer() {
		if (containerMenu != inventoryMenu && minecraft.gameMode != null) minecraft.gameMode.handleContainerClose(containerMenu.containerId);
		minecraft.gui.setScreen(null);
		containerMenu = inventoryMenu;
	}
}
