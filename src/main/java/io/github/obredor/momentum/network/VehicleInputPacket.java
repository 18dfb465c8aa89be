/*
 * Relays one car's brake and drift flags to the clients that render it. The car is named by its
 * network entity id rather than by a player, so any watching client can tie the flags to that
 * entity. Each packet holds both flags in full.
 */
package io.github.obredor.momentum.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A car's Momentum brake and drift keys, for clients that render that car. */
public record VehicleInputPacket(int entityId, boolean brake, boolean drift) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VehicleInputPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum", "vehicle_input_v1"));
    /**
     * The wire order is id, brake, drift. VAR_INT stores small non-negative ids in one byte, while
     * a negative id takes the full five bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleInputPacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, VehicleInputPacket::entityId,
                    ByteBufCodecs.BOOL, VehicleInputPacket::brake,
                    ByteBufCodecs.BOOL, VehicleInputPacket::drift,
                    VehicleInputPacket::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
