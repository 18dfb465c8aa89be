/*
 * Carries a client request to open or close the hood, or to start the dance, on an MX5 entity
 * named by dimension, entity id, UUID and epoch. It is encoded as a UTF dimension string of at
 * most 128 characters followed by 30 fixed bytes. The decoder checks the length and every field
 * range before it builds the record.
 */
package io.github.sylavo.automobility.util.network.content;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record Mx5Action(Identifier dimension, int entityId, UUID uuid, long epoch, int action, boolean value) implements CustomPacketPayload {
	/**
	 * Action codes travel as one unsigned byte.
	 */
	public static final int HOOD = 1, DANCE = 2;
	public static final Type<Mx5Action> TYPE = new Type<>(Identifier.parse("automobility:mx5_action_v1"));
	public static final StreamCodec<FriendlyByteBuf,Mx5Action> CODEC = StreamCodec.of((b,v)->{b.writeUtf(v.dimension.toString(),128);b.writeInt(v.entityId);b.writeUUID(v.uuid);b.writeLong(v.epoch);b.writeByte(v.action);b.writeByte(v.value?1:0);},b->{
		// The 30 bytes are a 4-byte id, a 16-byte UUID, an 8-byte epoch, and one byte each for
		// action and value.
		Identifier dimension = Identifier.tryParse(b.readUtf(128));if (dimension == null || b.readableBytes() != 30) throw new DecoderException("Invalid MX5 action");
		int id=b.readInt();UUID uuid=b.readUUID();long epoch=b.readLong();int action=b.readUnsignedByte();int value=b.readUnsignedByte();
		// HOOD takes a value of 0 or 1, while DANCE must carry 0. For example, action 2 with value
		// 1 is rejected.
		if(id<0||epoch<=0||(action!=HOOD&&action!=DANCE)||value>1||(action==DANCE&&value!=0))throw new DecoderException("Invalid MX5 intent");
		return new Mx5Action(dimension,id,uuid,epoch,action,value==1);
	});
	@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
