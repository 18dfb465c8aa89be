/*
 * Defines the wire format and server handler for querying or changing how long a vehicle's lights
 * stay on while nobody attends it. The client sends a Request, either a query or a set, and the
 * server answers with a versioned State. That State holds the selected delay, the effective delay
 * after the policy limits, and whether the lights are suppressed. The records check their own
 * values, so a State can only be built when its effective delay agrees with the selected delay and
 * the limits.
 */
package io.github.sylavo.automobility.util.network;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightPolicy;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightSettings;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.platform.Platform;
import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public final class VehicleUnattendedLightPackets {
    /**
     * The sizes follow from the fields. A query is a 4-byte id, a 16-byte UUID and a 1-byte
     * operation, 21 bytes in all, and a set adds a 4-byte delay for 25. A state is a version byte,
     * id, UUID, three ints and two booleans, 35 bytes in all.
     */
    public static final int QUERY_SIZE = 21, SET_SIZE = 25, STATE_SIZE = 35;
    private static final PlayerPacketRateLimiter LIMIT = new PlayerPacketRateLimiter(4, 16, 20L, 1_200L);

    private VehicleUnattendedLightPackets() {}

    public record Request(int entity, UUID identity, boolean set, int seconds) {
        public Request {
            Objects.requireNonNull(identity);
            // The delay is checked only for a set. Queries carry 0, which is never validated.
            if (set && !VehicleUnattendedLightSettings.valid(seconds)) {
                throw new IllegalArgumentException("Invalid light delay");
            }
        }
    }

    public record State(int entity, UUID identity, int selectedSeconds, int effectiveSeconds,
                        int maximumSeconds, boolean allowUnlimited, boolean suppressed) {
        public State {
            Objects.requireNonNull(identity);
            // The maximum must lie between 0 and 86,400 seconds. effectiveSeconds must equal the
            // selected delay after it passes through restricted(maximum, allowUnlimited), so a
            // state built on either side cannot contradict the policy.
            if (!VehicleUnattendedLightSettings.valid(selectedSeconds)
                || !VehicleUnattendedLightSettings.valid(effectiveSeconds)
                || maximumSeconds < 0 || maximumSeconds > 86_400
                || new VehicleUnattendedLightSettings(selectedSeconds)
                    .restricted(maximumSeconds, allowUnlimited).seconds() != effectiveSeconds) {
                throw new IllegalArgumentException("Invalid server light state");
            }
        }
    }

    public static Request decodeRequest(FriendlyByteBuf buf) {
        int size = buf.readableBytes();
        if (size != QUERY_SIZE && size != SET_SIZE) throw new IllegalArgumentException("Light request size");
        int entity = buf.readInt();
        UUID identity = buf.readUUID();
        int operation = buf.readUnsignedByte();
        // The operation byte must match the size: 0 only with 21 bytes and 1 only with 25. Any
        // other value is rejected.
        if (operation > 1 || operation == 0 && size != QUERY_SIZE || operation == 1 && size != SET_SIZE) {
            throw new IllegalArgumentException("Light operation");
        }
        return new Request(entity, identity, operation == 1, operation == 1 ? buf.readInt() : 0);
    }

    public static FriendlyByteBuf encodeRequest(Request request) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(request.set() ? SET_SIZE : QUERY_SIZE));
        buf.writeInt(request.entity());
        buf.writeUUID(request.identity());
        buf.writeByte(request.set() ? 1 : 0);
        if (request.set()) buf.writeInt(request.seconds());
        return buf;
    }

    public static State decodeState(FriendlyByteBuf buf) {
        // Because of short-circuit evaluation, the version byte is consumed only after the size
        // check passes. Only version 1 is accepted.
        if (buf.readableBytes() != STATE_SIZE || buf.readUnsignedByte() != 1) {
            throw new IllegalArgumentException("Light state version/size");
        }
        int entity = buf.readInt();
        UUID identity = buf.readUUID();
        int selected = buf.readInt(), effective = buf.readInt(), maximum = buf.readInt();
        int allow = buf.readUnsignedByte(), suppressed = buf.readUnsignedByte();
        if (allow > 1 || suppressed > 1) throw new IllegalArgumentException("Light state boolean");
        return new State(entity, identity, selected, effective, maximum, allow == 1, suppressed == 1);
    }

    public static FriendlyByteBuf encodeState(State state) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(STATE_SIZE));
        buf.writeByte(1);
        buf.writeInt(state.entity());
        buf.writeUUID(state.identity());
        buf.writeInt(state.selectedSeconds());
        buf.writeInt(state.effectiveSeconds());
        buf.writeInt(state.maximumSeconds());
        buf.writeBoolean(state.allowUnlimited());
        buf.writeBoolean(state.suppressed());
        return buf;
    }

    public static void initServer() {
        CommonPackets.registerReceiver(Automobility.rl("vehicle_unattended_lights"), (server, player, buf) -> {
            Request request;
            try { request = decodeRequest(buf); } catch (RuntimeException ignored) { return; }
            server.execute(() -> {
                if (!LIMIT.tryAcquire(player.getUUID(), server.getTickCount())) return;
                Entity found = player.level().getEntity(request.entity());
                // Besides the numeric id, the packet's UUID must match the entity that was found,
                // so an id now used by another entity addresses nothing. Failed checks return
                // without any reply.
                if (!(found instanceof AutomobileEntity car) || !car.getUUID().equals(request.identity())
                    || !VehicleAccessPackets.near(player, car) || !car.isDriving(player)
                    || !car.getVehicleAccess().mayConfigure(player.getUUID())) return;
                // A set writes the new delay before the reply is built, so the State reports the
                // result of that change. A query skips this step and only reports.
                if (request.set()) car.setUnattendedLightSettings(new VehicleUnattendedLightSettings(request.seconds()));
                VehicleUnattendedLightPolicy.Limits limits = VehicleUnattendedLightPolicy.limits();
                // The effective delay and limits are read back from the car and the policy, and
                // the State constructor validates them together before they are encoded.
                State state = new State(car.getId(), car.getUUID(), car.getUnattendedLightSettings().seconds(),
                    car.getEffectiveUnattendedLightSettings().seconds(), limits.maximumSeconds(),
                    limits.allowUnlimited(), car.areUnattendedLightsSuppressed());
                Platform.get().serverSendPacket(player, Automobility.rl("vehicle_unattended_lights_state"),
                    encodeState(state));
            });
        });
    }
}
