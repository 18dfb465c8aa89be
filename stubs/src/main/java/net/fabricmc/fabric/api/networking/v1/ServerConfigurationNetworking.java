// Stand-in for Fabric API's ServerConfigurationNetworking: server receivers and sends in the configuration phase.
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
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
	private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ServerConfigurationNetworking() {}

	/**
	 * Unlike Fabric API, this never checks that the type's codec is in PayloadTypeRegistry; Fabric
	 * throws IllegalArgumentException then.
	 */
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
		return handler.getConnection().peerChannels(ConnectionProtocol.CONFIGURATION).contains(type.id());
	}

	public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
		return new ClientboundCustomPayloadPacket(payload);
	}

	/** Hands a received payload to its receiver; payloads nobody registered for are dropped. */
	@SuppressWarnings("unchecked")
	public static void receive(ServerConfigurationPacketListenerImpl handler, MinecraftServer server, CustomPacketPayload payload) {
		ConfigurationPacketHandler<CustomPacketPayload> receiver = (ConfigurationPacketHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (receiver != null) receiver.receive(payload, new Context(server, handler));
	}

	@FunctionalInterface
	public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/**
	 * Lacks the responseSender that Fabric API's Context has.
	 */
	public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener) {}
}
