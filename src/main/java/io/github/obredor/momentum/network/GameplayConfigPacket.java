/*
 * Carries the server's gameplay settings to a client as one JSON string, so the client can rebuild
 * the same config from text. CODEC writes and reads that string as UTF-8, and current() builds the
 * JSON from whatever MomentumConfig.get() returns at the moment of the call.
 */
package io.github.obredor.momentum.network;

import io.github.obredor.momentum.config.MomentumConfig;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's gameplay config, as the JSON that momentum.json holds. */
public record GameplayConfigPacket(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<GameplayConfigPacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("momentum", "gameplay_config_v1"));
    public static final StreamCodec<FriendlyByteBuf, GameplayConfigPacket> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, GameplayConfigPacket::json, GameplayConfigPacket::new);

    /**
     * Each call takes a fresh snapshot, so a packet built earlier keeps the old settings after the
     * config changes.
     */
    public static GameplayConfigPacket current() {
        return new GameplayConfigPacket(MomentumConfig.toJson(MomentumConfig.get()));
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
