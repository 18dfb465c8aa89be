// Stand-in for Minecraft's Connection: one end of an in-process link. A memory link hands packets over as objects;
// a remote link encodes each mod payload to bytes with its registered StreamCodec and decodes it on the other end.
package net.minecraft.network;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class Connection {
	private final boolean memory;
	private final boolean clientSide;
	private Connection peer;
	private PacketListener packetListener;
	private volatile boolean connected = true;
	private final Queue<Supplier<Packet<?>>> inbound = new ConcurrentLinkedQueue<>();
	private final Map<ConnectionProtocol, Set<Identifier>> peerChannels = new EnumMap<>(ConnectionProtocol.class);
	/** On a client end: namespaces of mods this client lacks. It announces none of their channels, and none of their payloads pass either way. */
	private Set<String> leftOut = Set.of();

	private Connection(boolean memory, boolean clientSide) {
		this.memory = memory;
		this.clientSide = clientSide;
		for (ConnectionProtocol protocol : ConnectionProtocol.values()) peerChannels.put(protocol, new HashSet<>());
	}

	/** A linked pair: [0] the client's end, [1] the server's end. */
	public static Connection[] pair(boolean remote) {
		Connection client = new Connection(!remote, true), server = new Connection(!remote, false);
		client.peer = server;
		server.peer = client;
		return new Connection[] {client, server};
	}

	public boolean isMemoryConnection() { return memory; }
	public boolean isConnected() { return connected; }
	public PacketListener getPacketListener() { return packetListener; }
	public void setListener(PacketListener listener) { this.packetListener = listener; }

	/** The payload channels the other end announced it can receive in that phase. */
	public Set<Identifier> peerChannels(ConnectionProtocol protocol) { return peerChannels.get(protocol); }

	public void leaveOut(Set<String> namespaces) { leftOut = Set.copyOf(namespaces); }

	/**
	 * Packets go straight into the peer's queue and are handled only when that end calls tick,
	 * with no netty channel in between; Minecraft's Connection instead writes to a channel and
	 * receives packets on its network thread.
	 */
	public void send(Packet<?> packet) {
		if (!connected || (packet = withoutLeftOut(packet)) == null) return;
		Packet<?> sent = packet;
		Supplier<Packet<?>> item = () -> sent;
		CustomPacketPayload payload = payload(packet);
		if (!memory && payload != null) {
			boolean clientbound = packet instanceof ClientboundCustomPayloadPacket;
			Supplier<CustomPacketPayload> wire = encode(payload, PayloadTypeRegistry.of(packetListener.protocol(), clientbound));
			item = () -> clientbound ? new ClientboundCustomPayloadPacket(wire.get()) : new ServerboundCustomPayloadPacket(wire.get());
		}
		peer.inbound.add(item);
	}

	/** The packet as a link with left-out mods carries it: their channels unannounced, their payloads dropped (null). */
	private Packet<?> withoutLeftOut(Packet<?> packet) {
		Set<String> absent = clientSide ? leftOut : peer.leftOut;
		if (absent.isEmpty()) return packet;
		UnaryOperator<Set<Identifier>> kept = ids -> Set.copyOf(ids.stream().filter(id -> !absent.contains(id.getNamespace())).toList());
		if (packet instanceof ChannelsPacket(Set<Identifier> configuration, Set<Identifier> play)) return new ChannelsPacket(kept.apply(configuration), kept.apply(play));
		CustomPacketPayload custom = payload(packet);
		return custom != null && absent.contains(custom.type().id().getNamespace()) ? null : packet;
	}

	/** The mod payload a packet carries, or null. */
	private static CustomPacketPayload payload(Packet<?> packet) {
		return packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload p) ? p
			: packet instanceof ServerboundCustomPayloadPacket(CustomPacketPayload p) ? p : null;
	}

	/** Encodes now; the returned supplier decodes the bytes, as the receiving end would. */
	@SuppressWarnings("unchecked")
	private static Supplier<CustomPacketPayload> encode(CustomPacketPayload payload, PayloadTypeRegistry<FriendlyByteBuf> registry) {
		Identifier id = payload.type().id();
		CustomPacketPayload.TypeAndCodec<? super FriendlyByteBuf, ?> entry = registry.get(id);
		if (entry == null) throw new IllegalArgumentException("Payload " + id + " is not registered in " + registry);
		FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
		((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(out, payload);
		byte[] bytes = new byte[out.readableBytes()];
		out.readBytes(bytes);
		return () -> {
			CustomPacketPayload.TypeAndCodec<? super FriendlyByteBuf, ?> in = registry.get(id);
			if (in == null) throw new DecoderException("Unknown payload " + id);
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
			CustomPacketPayload decoded = ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) in.codec()).decode(buf);
			if (buf.readableBytes() > 0) throw new DecoderException("Payload " + id + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
			return decoded;
		};
	}

	/** Handles every packet received so far, then ticks the listener. A payload that fails to decode closes the link. */
	@SuppressWarnings("unchecked")
	public void tick() {
		Supplier<Packet<?>> item;
		while (connected && (item = inbound.poll()) != null) {
			Packet<PacketListener> packet;
			try {
				packet = (Packet<PacketListener>) item.get();
			} catch (RuntimeException e) {
				disconnect(Component.literal("Internal Exception: " + e));
				return;
			}
			if (packetListener.shouldHandleMessage(packet)) packet.handle(packetListener);
		}
		if (connected && packetListener != null) packetListener.tick();
	}

	/** Closes both ends; each end's listener hears of it at once. */
	public void disconnect(Component reason) {
		if (!connected) return;
		connected = false;
		peer.connected = false;
		inbound.clear();
		peer.inbound.clear();
		if (packetListener != null) packetListener.onDisconnect(reason);
		if (peer.packetListener != null) peer.packetListener.onDisconnect(reason);
	}

	@Override
	public String toString() {
		return (clientSide ? "client" : "server") + (memory ? " memory" : " remote") + " connection";
	}
}
