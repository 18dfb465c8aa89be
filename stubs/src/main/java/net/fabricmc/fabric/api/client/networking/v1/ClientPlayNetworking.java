// Stand-in for Fabric API's ClientPlayNetworking: client receivers and sends in the play phase.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {}

	/**
	 * Unlike Fabric API, this never checks that the type's codec is in PayloadTypeRegistry; Fabric
	 * throws IllegalArgumentException then.
	 */
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	public static Set<Identifier> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		return connection != null && connection.getConnection().peerChannels(ConnectionProtocol.PLAY).contains(type.id());
	}

	public static void send(CustomPacketPayload payload) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
		connection.send(new ServerboundCustomPayloadPacket(payload));
	}

	/** Hands a received payload to its receiver; payloads nobody registered for are dropped. */
	@SuppressWarnings("unchecked")
	public static void receive(ClientPacketListener handler, Minecraft client, CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> receiver = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (receiver != null) receiver.receive(payload, new Context(client, client.player));
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/**
	 * Lacks the responseSender that Fabric API's Context has.
	 */
	public record Context(Minecraft client, LocalPlayer player) {}
}
