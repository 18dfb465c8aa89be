// Stand-in for Minecraft's ClientboundContainerSetContentPacket: every slot of an open menu and the cursor stack.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleContainerContent(this);
	}
}
