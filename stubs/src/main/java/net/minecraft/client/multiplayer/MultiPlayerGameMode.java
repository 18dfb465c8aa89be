// Stand-in for Minecraft's MultiPlayerGameMode: the client's menu clicks, handed to the server the client is joined to.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
	/** How the clicks reach the server: set by whoever joins the client to a server. */
	public interface Server {
		void handleContainerButtonClick(int containerId, int buttonId);
		void handleContainerClick(int containerId, int slotId, int button, ContainerInput input);
		void handleContainerClose(int containerId);
	}

	private final Server server;

	public MultiPlayerGameMode(Server server) { this.server = server; }

	public void handleInventoryButtonClick(int containerId, int buttonId) {
		server.handleContainerButtonClick(containerId, buttonId);
	}

	public void handleContainerClose(int containerId) { server.handleContainerClose(containerId); }

	/** Applies the click to the client's menu at once, as prediction, and sends it. */
	public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
		if (player.containerMenu.containerId != containerId) return;
		player.containerMenu.clicked(slotId, button, input, player);
		server.handleContainerClick(containerId, slotId, button, input);
	}
}
