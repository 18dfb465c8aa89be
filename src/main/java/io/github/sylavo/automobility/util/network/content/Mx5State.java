/*
 * Carries the server's view of one MX5's parts: entity identity, epoch, sequence, hood, a flags
 * byte and an active marker. It is encoded as a dimension string followed by 39 fixed bytes. The
 * decoder checks the length, requires positive epoch and sequence values, and defers to
 * Mx5MovingParts.valid to judge flags against active.
 */
package io.github.sylavo.automobility.util.network.content;

import io.github.sylavo.automobility.automobile.light.Mx5MovingParts;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record Mx5State(Identifier dimension, int entityId, UUID uuid, long epoch, long sequence, boolean hood, int flags, boolean active) implements CustomPacketPayload {
	public static final Type<Mx5State> TYPE = new Type<>(Identifier.parse("automobility:mx5_state_v1"));
	public static final StreamCodec<FriendlyByteBuf,Mx5State> CODEC = StreamCodec.of((b,v)->{
		// Flags are written as one byte and read back unsigned, so only values 0 to 255 survive
		// the round trip.
		b.writeUtf(v.dimension.toString(),128);b.writeInt(v.entityId);b.writeUUID(v.uuid);b.writeLong(v.epoch);b.writeLong(v.sequence);b.writeByte(v.hood?1:0);b.writeByte(v.flags);b.writeByte(v.active?1:0);
	},b->{
		// The 39 bytes are a 4-byte id, a 16-byte UUID, an 8-byte epoch and an 8-byte sequence,
		// plus one byte each for hood, flags and active.
		Identifier dimension=Identifier.tryParse(b.readUtf(128));if(dimension == null || b.readableBytes() != 39) throw new DecoderException("Invalid MX5 state length");
		int id=b.readInt();UUID uuid=b.readUUID();long epoch=b.readLong();long seq=b.readLong();int hood=b.readUnsignedByte();int flags=b.readUnsignedByte();int active=b.readUnsignedByte();
		// Zero or negative sequence values are rejected just like epoch values.
		if(id<0||epoch<=0||seq<=0||hood>1||active>1||!Mx5MovingParts.valid(flags,active==1))throw new DecoderException("Invalid MX5 state");
		return new Mx5State(dimension,id,uuid,epoch,seq,hood==1,flags,active==1);
	});
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
