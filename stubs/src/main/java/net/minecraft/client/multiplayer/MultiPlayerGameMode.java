// Stand-in for Minecraft's MultiPlayerGameMode: the client's menu clicks, sent to the server over the client's connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
	private final ClientPacketListener connection;

	public MultiPlayerGameMode(ClientPacketListener connection) { this.connection = connection; }

	public void handleInventoryButtonClick(int containerId, int buttonId) {
		connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
	}

	public void handleContainerClose(int containerId) { connection.send(new ServerboundContainerClosePacket(containerId)); }

	/** Applies the click to the client's menu at once, as prediction, and sends it. */
	public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
		if (player.containerMenu.containerId != containerId) return;
		player.containerMenu.clicked(slotId, button, input, player);
		// The game's click packet also carries the state id, changed slots and carried item; this
		// one takes only four values.
		connection.send(new ServerboundContainerClickPacket(containerId, slotId, button, input));
	}
}
