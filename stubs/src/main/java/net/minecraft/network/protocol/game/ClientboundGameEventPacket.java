// Stand-in for Minecraft's ClientboundGameEventPacket: a game state change for the client (here only its player's game mode).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft uses a Type object for the event, not an int.
 */
public record ClientboundGameEventPacket(int event, float param) implements Packet<ClientPacketListener> {
	public static final int CHANGE_GAME_MODE = 3;

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleGameEvent(this);
	}
}
