/*
 * Defines two custom garage test-drive payloads and their byte layouts: Return carries only a
 * nonce, and State carries an active flag, nonce and vehicle UUIDs, a dimension identifier and a
 * reason. Each CODEC pairs a writer with a strict decoder that checks sizes and values and throws
 * DecoderException on malformed input. The encode helpers write the same layouts into fresh or
 * supplied buffers.
 */
package io.github.sylavo.automobility.util.network;

import io.github.sylavo.automobility.entity.GarageTestDriveService;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class GarageTestDrivePackets {
    public static final Identifier RETURN_ID = Identifier.parse("automobility:garage_test_drive_return");
    public static final Identifier STATE_ID = Identifier.parse("automobility:garage_test_drive_state");
    private GarageTestDrivePackets() {}

    public record Return(UUID nonce) implements CustomPacketPayload {
        /**
         * A null nonce fails here, so neither building nor decoding can yield a Return without
         * one.
         */
        public Return { Objects.requireNonNull(nonce); }
        public static final Type<Return> TYPE = new Type<>(RETURN_ID);
        public static final StreamCodec<FriendlyByteBuf, Return> CODEC =
                StreamCodec.of((b, p) -> b.writeUUID(p.nonce()), GarageTestDrivePackets::decodeReturn);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record State(
            boolean active, UUID nonce, UUID vehicle, Identifier dimension,
            GarageTestDriveService.Reason reason
    ) implements CustomPacketPayload {
        public State {
            Objects.requireNonNull(nonce);
            Objects.requireNonNull(vehicle);
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(reason);
        }

        public static final Type<State> TYPE = new Type<>(STATE_ID);

        public static final StreamCodec<FriendlyByteBuf, State> CODEC =
                StreamCodec.of(GarageTestDrivePackets::writeState, GarageTestDrivePackets::decodeState);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static Return decodeReturn(FriendlyByteBuf buffer) {
        // A UUID is two longs, 16 bytes, and the buffer must hold exactly that, so short or padded
        // payloads are rejected before any read.
        if (buffer.readableBytes() != 16) throw new DecoderException("Invalid garage return size");
        return new Return(buffer.readUUID());
    }

    public static FriendlyByteBuf encodeReturn(Return request) {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer(16));
        b.writeUUID(request.nonce());
        return b;
    }

    public static void encodeReturn(FriendlyByteBuf buffer, Return request) {
        buffer.writeUUID(request.nonce());
    }

    private static void writeState(FriendlyByteBuf b, State p) {
        // Layout is one flag byte, two 16-byte UUIDs, the dimension as a length-prefixed string of
        // at most 128 characters, then the reason's ordinal, so reordering Reason constants
        // changes what existing bytes mean.
        b.writeByte(p.active() ? 1 : 0); b.writeUUID(p.nonce()); b.writeUUID(p.vehicle());
        b.writeUtf(p.dimension().toString(), 128);
        b.writeByte(p.reason().ordinal());
    }

    public static FriendlyByteBuf encodeState(State state) {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        writeState(b, state);
        return b;
    }

    public static State decodeState(FriendlyByteBuf b) {
        // Size bounds are checked before any read, so a buffer outside them is rejected without
        // parsing the string.
        if (b.readableBytes() < 36 || b.readableBytes() > 548) throw new DecoderException("Invalid garage state size");
        int active = b.readUnsignedByte(); UUID nonce = b.readUUID(), vehicle = b.readUUID();
        Identifier dimension = Identifier.tryParse(b.readUtf(128));
        // Exactly one byte must remain for the reason, the flag must be 0 or 1, and an unparseable
        // dimension fails.
        if (b.readableBytes() != 1 || active > 1 || dimension == null) throw new DecoderException("Invalid garage state");
        int reason = b.readUnsignedByte();
        GarageTestDriveService.Reason[] reasons = GarageTestDriveService.Reason.values();
        // For example, if Reason had three constants, byte 3 gives 3 >= 3 and is rejected instead
        // of indexing past the array.
        if (reason >= reasons.length) throw new DecoderException("Invalid garage state reason");
        return new State(active == 1, nonce, vehicle, dimension, reasons[reason]);
    }
}
