// Stand-in for Minecraft's ClientboundBlockUpdatePacket: one block of the player's level changed.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<ClientPacketListener> {
	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleBlockUpdate(this);
	}
}
