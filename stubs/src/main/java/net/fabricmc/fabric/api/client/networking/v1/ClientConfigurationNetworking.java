// Stand-in for Fabric API's ClientConfigurationNetworking: client receivers in the configuration phase.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
	private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientConfigurationNetworking() {}

	/**
	 * Unlike Fabric API, this never checks that the type's codec is in PayloadTypeRegistry; Fabric
	 * throws IllegalArgumentException then.
	 */
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	/** Hands a received payload to its receiver; payloads nobody registered for are dropped. */
	@SuppressWarnings("unchecked")
	public static void receive(ClientConfigurationPacketListenerImpl handler, Minecraft client, CustomPacketPayload payload) {
		ConfigurationPayloadHandler<CustomPacketPayload> receiver = (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (receiver != null) receiver.receive(payload, new Context(client, handler, handler.sender()));
	}

	@FunctionalInterface
	public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public record Context(Minecraft client, ClientConfigurationPacketListenerImpl packetListener, PacketSender responseSender) {}
}
