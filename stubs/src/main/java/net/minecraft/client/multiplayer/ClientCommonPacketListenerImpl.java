// Stand-in for Minecraft's ClientCommonPacketListenerImpl: the client's side of a connection, in any phase.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public abstract class ClientCommonPacketListenerImpl implements PacketListener {
	protected final Minecraft minecraft;
	protected final Connection connection;
	/** False for a client without the mods: it announces no channels and runs no mod listener. */
	protected final boolean modded;

	protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, boolean modded) {
		this.minecraft = minecraft;
		this.connection = connection;
		this.modded = modded;
		connection.setListener(this);
	}

	public Connection getConnection() { return connection; }

	public void send(Packet<?> packet) { connection.send(packet); }

	public abstract void handleCustomPayload(ClientboundCustomPayloadPacket packet);

	/** The server announced the channels it receives. */
	public void handleChannels(ChannelsPacket packet) {
		connection.peerChannels(ConnectionProtocol.CONFIGURATION).addAll(packet.configuration());
		connection.peerChannels(ConnectionProtocol.PLAY).addAll(packet.play());
	}

	public PacketSender sender() {
		return new PacketSender() {
			@Override public Packet<?> createPacket(CustomPacketPayload payload) { return new ServerboundCustomPayloadPacket(payload); }
			@Override public void sendPacket(Packet<?> packet) { send(packet); }
			@Override public void disconnect(Component reason) { connection.disconnect(reason); }
		};
	}
}
