/*
 * A server-to-client answer to a cruise-motor request. It echoes the nonce, sequence and car
 * identity so the client can match it to its pending request. It also names the driver and reports
 * acceptance, the approved target in km/h and the lease duration in milliseconds. The codec writes
 * the fields in a fixed order, and decode reads them back in that same order.
 */
package io.github.obredor.momentum.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CruiseMotorGrant(long nonce, long sequence, int entityId, UUID entityUuid,
        UUID driverUuid, boolean accepted, float targetKmh, int durationMs)
        implements CustomPacketPayload {
    /**
     * The client's receiver is registered under this type.
     */
    public static final Type<CruiseMotorGrant> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("momentum", "cruise_motor_grant_v1"));
    public static final StreamCodec<FriendlyByteBuf, CruiseMotorGrant> CODEC =
            new StreamCodec<>() {
                @Override public CruiseMotorGrant decode(FriendlyByteBuf b) {
                    // Entity id and duration are variable-length ints; the other fields are
                    // fixed-width. The order must match encode exactly.
                    return new CruiseMotorGrant(b.readLong(), b.readLong(), b.readVarInt(),
                            b.readUUID(), b.readUUID(), b.readBoolean(), b.readFloat(),
                            b.readVarInt());
                }
                @Override public void encode(FriendlyByteBuf b, CruiseMotorGrant p) {
                    b.writeLong(p.nonce); b.writeLong(p.sequence); b.writeVarInt(p.entityId);
                    b.writeUUID(p.entityUuid); b.writeUUID(p.driverUuid);
                    b.writeBoolean(p.accepted); b.writeFloat(p.targetKmh); b.writeVarInt(p.durationMs);
                }
            };
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
