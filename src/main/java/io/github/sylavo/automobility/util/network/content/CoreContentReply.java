/*
 * Carries the client's 16-byte answer of revision, echoed nonce and supported mask, in the same
 * layout as the challenge. Its fields line up with the arguments of PendingCoreContentGate.reply.
 */
package io.github.sylavo.automobility.util.network.content;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CoreContentReply(int revision, long nonce, int supported) implements CustomPacketPayload {
	public static final int WIRE_BYTES = 16;
	public static final Type<CoreContentReply> TYPE = new Type<>(Identifier.parse("automobility:content_reply_v1"));
	public static final StreamCodec<FriendlyByteBuf, CoreContentReply> CODEC = StreamCodec.of((b,v)->{b.writeInt(v.revision());b.writeLong(v.nonce());b.writeInt(v.supported());},b -> {
		// The exact-length check rejects both short and oversized buffers, so a reply can never be
		// partly read.
		if (b.readableBytes() != WIRE_BYTES) throw new DecoderException("Invalid Automobility content reply length");
		return new CoreContentReply(b.readInt(),b.readLong(),b.readInt());
	});
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
