/*
 * Carries the client's contract revision and nonce for the handshake. The codec writes the
 * revision as a VarInt and then the nonce as a fixed eight-byte long, in record order, and decodes
 * them back in that order into the constructor.
 */
package io.github.obredor.momentum.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhysicsHelloPacket(int revision, long nonce) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhysicsHelloPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum",
                    "physics_hello_v1"));
    public static final StreamCodec<FriendlyByteBuf, PhysicsHelloPacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PhysicsHelloPacket::revision,
                    ByteBufCodecs.LONG, PhysicsHelloPacket::nonce,
                    PhysicsHelloPacket::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
