/*
 * Server reply to the handshake, sent by ServerPhysicsSessions.sendStatus. It holds the server's
 * revision, the nonce recorded for the player (0 when none), and whether the player is verified.
 * The codec writes a VarInt, a long and a boolean in that order, and reading must follow the same
 * order.
 */
package io.github.obredor.momentum.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhysicsStatusPacket(int revision, long nonce, boolean accepted)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhysicsStatusPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum",
                    "physics_status_v1"));
    public static final StreamCodec<FriendlyByteBuf, PhysicsStatusPacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PhysicsStatusPacket::revision,
                    ByteBufCodecs.LONG, PhysicsStatusPacket::nonce,
                    ByteBufCodecs.BOOL, PhysicsStatusPacket::accepted,
                    PhysicsStatusPacket::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
