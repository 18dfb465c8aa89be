// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload channel, per direction and phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
	private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>("clientbound configuration");
	private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>("serverbound configuration");
	/**
	 * Play registries take FriendlyByteBuf here, while Fabric API's play registries take
	 * RegistryFriendlyByteBuf, so codecs that need registry access cannot be registered here.
	 */
	private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
	private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
	private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new ConcurrentHashMap<>();
	private final String name;

	private PayloadTypeRegistry(String name) {
		this.name = name;
	}

	public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() { return CLIENTBOUND_CONFIGURATION; }
	public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() { return SERVERBOUND_CONFIGURATION; }
	public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }
	public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

	public static PayloadTypeRegistry<FriendlyByteBuf> of(ConnectionProtocol protocol, boolean clientbound) {
		if (protocol == ConnectionProtocol.CONFIGURATION) return clientbound ? CLIENTBOUND_CONFIGURATION : SERVERBOUND_CONFIGURATION;
		return clientbound ? CLIENTBOUND_PLAY : SERVERBOUND_PLAY;
	}

	public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
		CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
		if (types.putIfAbsent(type.id(), entry) != null) throw new IllegalArgumentException("Packet type " + type + " is already registered in " + name);
		return entry;
	}

	public CustomPacketPayload.TypeAndCodec<? super B, ?> get(Identifier id) {
		return types.get(id);
	}

	@Override
	public String toString() {
		return name + " payload types";
	}
}
