/*
 * Carries a fixed 16-byte challenge of revision, nonce and required bits under the
 * content_challenge_v1 type. PendingCoreContentGate.challenge builds it, and
 * CoreClientContentSession checks it through CoreContentProtocol.accepts before replying.
 */
package io.github.sylavo.automobility.util.network.content;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server challenge carrying the nonce and capabilities required by this server. */
public record CoreContentChallenge(int revision, long nonce, int required) implements CustomPacketPayload {
	/**
	 * The encoded size is a 4-byte revision, an 8-byte nonce and a 4-byte required mask.
	 */
	public static final int WIRE_BYTES = 16;
	public static final Type<CoreContentChallenge> TYPE = new Type<>(Identifier.parse("automobility:content_challenge_v1"));
	public static final StreamCodec<FriendlyByteBuf, CoreContentChallenge> CODEC = StreamCodec.of((b, v) -> {
		b.writeInt(v.revision()); b.writeLong(v.nonce()); b.writeInt(v.required());
	}, b -> {
		// Any other remaining length is rejected before a field is read, so both truncated and
		// padded buffers fail.
		if (b.readableBytes() != WIRE_BYTES) throw new DecoderException("Invalid Automobility content challenge length");
		return new CoreContentChallenge(b.readInt(), b.readLong(), b.readInt());
	});
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
