// Stand-in for Fabric API's ServerPlayNetworking: server receivers and sends in the play phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		return player.connection != null && canSend(player.connection, type);
	}

	public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
		return handler.getConnection().peerChannels(ConnectionProtocol.PLAY).contains(type.id());
	}

	public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
		return new ClientboundCustomPayloadPacket(payload);
	}

	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		if (player.connection == null) throw new IllegalStateException("Player " + player.getUUID() + " has no connection");
		player.connection.send(createClientboundPacket(payload));
	}

	/** Hands a received payload to its receiver; payloads nobody registered for are dropped. */
	@SuppressWarnings("unchecked")
	public static void receive(ServerGamePacketListenerImpl handler, MinecraftServer server, CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> receiver = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (receiver != null) receiver.receive(payload, new Context(server, handler.player));
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/**
	 * Fabric's Context also offers responseSender() for replies; this record carries only the
	 * server and the player.
	 */
	public record Context(MinecraftServer server, ServerPlayer player) {}
}
