/*
 * A client-to-server request to set, renew, cancel or hand off a cruise-motor lease for a car,
 * identified by entity id and UUID. It carries a protocol revision, the connection nonce, a
 * per-request sequence and the target in km/h. The codec keeps a fixed field order shared by
 * encode and decode.
 */
package io.github.obredor.momentum.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CruiseMotorRequest(int revision, long nonce, long sequence, int operation,
        int entityId, UUID entityUuid, float targetKmh) implements CustomPacketPayload {
    /**
     * The operation codes are written as one byte and read back unsigned, so they must stay within
     * 0 to 255.
     */
    public static final int CANCEL = 0, SET = 1, RENEW = 2, MANUAL_FORWARD = 3;
    public static final Type<CruiseMotorRequest> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("momentum", "cruise_motor_request_v1"));
    public static final StreamCodec<FriendlyByteBuf, CruiseMotorRequest> CODEC =
            new StreamCodec<>() {
                @Override public CruiseMotorRequest decode(FriendlyByteBuf b) {
                    // The field order matches encode; the operation is the only single-byte field.
                    return new CruiseMotorRequest(b.readVarInt(), b.readLong(), b.readLong(),
                            b.readUnsignedByte(), b.readVarInt(), b.readUUID(), b.readFloat());
                }
                @Override public void encode(FriendlyByteBuf b, CruiseMotorRequest p) {
                    b.writeVarInt(p.revision); b.writeLong(p.nonce); b.writeLong(p.sequence); b.writeByte(p.operation);
                    b.writeVarInt(p.entityId); b.writeUUID(p.entityUuid); b.writeFloat(p.targetKmh);
                }
            };
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
