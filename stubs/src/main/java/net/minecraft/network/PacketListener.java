// Stand-in for Minecraft's PacketListener: the side of a connection that handles the packets it receives.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface PacketListener {
	ConnectionProtocol protocol();

	void onDisconnect(Component reason);

	default boolean shouldHandleMessage(Packet<?> packet) {
		return true;
	}

	/**
	 * Every listener can tick here, unlike Minecraft, where only TickablePacketListener has tick.
	 */
	default void tick() {}
}
