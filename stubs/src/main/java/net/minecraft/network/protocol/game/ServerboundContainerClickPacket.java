// Stand-in for Minecraft's ServerboundContainerClickPacket: the player clicked a slot of the open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Minecraft's packet also carries the state id, the changed slots and the carried item.
 */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput) implements Packet<ServerGamePacketListenerImpl> {
	@Override
	public void handle(ServerGamePacketListenerImpl listener) {
		listener.handleContainerClick(this);
	}
}
