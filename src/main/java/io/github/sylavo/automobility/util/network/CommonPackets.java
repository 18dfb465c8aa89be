/*
 * Carries each custom play channel as opaque bytes. type() keeps one payload Type per identifier,
 * and codec() copies every remaining frame byte in or out. registerReceiver and
 * registerClientbound bind that codec for one direction, and payload() builds an outgoing Raw from
 * a buffer the caller has filled. A receiver gets a fresh buffer holding exactly the payload
 * bytes, so it can demand an exact readableBytes() count.
 */
package io.github.sylavo.automobility.util.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Raw play channels: each carries the bytes of one buffer, so a receiver sees only its payload and
 * can check exact sizes.
 */
public final class CommonPackets {
    /**
     * Keyed by identifier so that type(), both register methods and any caller of payload() use
     * the same Type instance for one id; computeIfAbsent on the concurrent map creates each entry
     * once, even under concurrent calls.
     */
    private static final Map<Identifier, CustomPacketPayload.Type<Raw>> TYPES = new ConcurrentHashMap<>();

    private CommonPackets() {}

    @FunctionalInterface
    public interface Handler {
        /** Runs on the network thread; handlers hand their work to the server themselves. */
        void handle(MinecraftServer server, ServerPlayer player, FriendlyByteBuf buf);
    }

    /**
     * buffer() wraps the array anew on each call, so every returned buffer starts reading at index
     * 0; the wrapper shares the array rather than copying it.
     */
    public record Raw(CustomPacketPayload.Type<Raw> type, byte[] data) implements CustomPacketPayload {
        public FriendlyByteBuf buffer() {
            return new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        }
    }

    public static CustomPacketPayload.Type<Raw> type(Identifier id) {
        // A repeated id returns the existing Type rather than building a second one.
        return TYPES.computeIfAbsent(id, CustomPacketPayload.Type::new);
    }

    /** Copies the buffer's readable bytes without moving its reader index. */
    public static Raw payload(CustomPacketPayload.Type<Raw> type, FriendlyByteBuf buf) {
        // Sizing by readableBytes and copying from readerIndex takes exactly the unread part; a
        // buffer with nothing left to read yields an empty payload.
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        return new Raw(type, data);
    }

    /**
     * The encoder writes the bytes with no length prefix, so the decoder treats every byte left in
     * the frame as the body.
     */
    static StreamCodec<FriendlyByteBuf, Raw> codec(CustomPacketPayload.Type<Raw> type) {
        return StreamCodec.of((buf, raw) -> buf.writeBytes(raw.data()), buf -> {
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            return new Raw(type, data);
        });
    }

    /**
     * The serverbound codec and the global receiver are registered for the same Type; the handler
     * is given a new buffer over the received bytes.
     */
    public static void registerReceiver(Identifier id, Handler handler) {
        var type = type(id);
        PayloadTypeRegistry.serverboundPlay().register(type, codec(type));
        ServerPlayNetworking.registerGlobalReceiver(type, (raw, context) ->
            handler.handle(context.server(), context.player(), raw.buffer()));
    }

    /** Registers a server-to-client raw channel. */
    public static void registerClientbound(Identifier id) {
        // No receiver is bound here; this side only registers the codec that encodes outgoing
        // payloads.
        var type = type(id);
        PayloadTypeRegistry.clientboundPlay().register(type, codec(type));
    }
}
