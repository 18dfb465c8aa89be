/*
 * Carries the driving client's two key flags to the server, sent when either key changes. Each
 * packet holds the full state of both keys, so a receiver can replace what it stored in one step,
 * as ServerKeyState.set does.
 */
package io.github.obredor.momentum.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The driver's Momentum brake and drift keys, sent to the server when they change. */
public record KeyStatePacket(boolean brake, boolean drift) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<KeyStatePacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum", "key_state_v1"));
    /**
     * The codec fixes the wire order: brake's byte comes first, then drift's, and both ends must
     * read them in that order.
     */
    public static final StreamCodec<FriendlyByteBuf, KeyStatePacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, KeyStatePacket::brake,
                    ByteBufCodecs.BOOL, KeyStatePacket::drift,
                    KeyStatePacket::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
