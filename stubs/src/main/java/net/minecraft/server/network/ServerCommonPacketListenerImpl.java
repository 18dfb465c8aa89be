// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server's side of a connection, in any phase.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
	protected final MinecraftServer server;
	protected final Connection connection;

	protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
		this.server = server;
		this.connection = connection;
		connection.setListener(this);
	}

	public Connection getConnection() { return connection; }

	public void send(Packet<?> packet) { connection.send(packet); }

	/**
	 * Closes the connection directly; Minecraft's first sends the client a disconnect packet
	 * carrying the reason.
	 */
	public void disconnect(Component reason) { connection.disconnect(reason); }

	public boolean isAcceptingMessages() { return connection.isConnected(); }

	public abstract void handleCustomPayload(ServerboundCustomPayloadPacket packet);

	/** The client announced the channels it receives. */
	public void handleChannels(ChannelsPacket packet) {
		connection.peerChannels(ConnectionProtocol.CONFIGURATION).addAll(packet.configuration());
		connection.peerChannels(ConnectionProtocol.PLAY).addAll(packet.play());
	}

	public PacketSender sender() {
		return new PacketSender() {
			@Override public Packet<?> createPacket(CustomPacketPayload payload) { return new ClientboundCustomPayloadPacket(payload); }
			@Override public void sendPacket(Packet<?> packet) { send(packet); }
			@Override public void disconnect(Component reason) { ServerCommonPacketListenerImpl.this.disconnect(reason); }
		};
	}
}
