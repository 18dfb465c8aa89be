// Stand-in for Minecraft's ClientboundOpenScreenPacket: the server opened a menu; data holds an extended menu's encoded opening data.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * The data array has no counterpart in Minecraft's packet.
 */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] data) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleOpenScreen(this);
	}
}
