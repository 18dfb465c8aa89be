/*
 * Registers five serverbound driver-request channels that share one path through receive(). On the
 * network thread, receive() requires exactly 4 plus the body size in bytes, reads the entity id
 * and decodes the body, and drops the packet on any RuntimeException. The decoders throw for
 * out-of-range values, so those packets are dropped too. On the server thread it spends a shared
 * rate-limit token for the player, resolves the entity in the player's level, and applies the
 * action only if allowed() passes.
 */
package io.github.sylavo.automobility.util.network;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalController;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server receivers for the driver's light, ignition, engine, signal and signal-settings requests.
 * Each packet is the 4-byte entity id and a fixed body; any other size is dropped. Settings also
 * need configure permission.
 */
public final class VehicleControlPackets {
    public static final Identifier LIGHT_MODE = Automobility.rl("set_vehicle_light_mode");
    public static final Identifier IGNITION = Automobility.rl("vehicle_ignition");
    public static final Identifier ENGINE_SETTINGS = Automobility.rl("vehicle_engine_settings");
    public static final Identifier SIGNAL = Automobility.rl("vehicle_signal");
    public static final Identifier SIGNAL_SETTINGS = Automobility.rl("vehicle_signal_settings");
    /** Signal keys may send several clicks in one tick, so this budget is wider than the access one. */
    private static final PlayerPacketRateLimiter LIMIT = new PlayerPacketRateLimiter(8, 32, 20L, 1_200L);

    /**
     * Lets the signal-settings decoder return one value; Java evaluates the three readFlag
     * arguments left to right, so record order is wire order.
     */
    private record Signals(boolean autoCancel, boolean comfort, boolean lockConfirmation) {}

    private VehicleControlPackets() {}

    public static void init() {
        // Each bodySize below must equal the bytes its decoder reads: 1 for a single unsigned
        // byte, 6 for flag + int + flag, 3 for three flags.
        receive(LIGHT_MODE, 1, false, buf -> {
            int mode = buf.readUnsignedByte();
            if (!VehicleLightMode.isValidId(mode)) throw new IllegalArgumentException("Invalid light mode");
            return VehicleLightMode.fromId(mode);
        }, AutomobileEntity::requestVehicleLightMode);
        receive(IGNITION, 1, false, VehicleControlPackets::readFlag, AutomobileEntity::requestIgnition);
        // Worked size: 1 + 4 + 1 = 6 body bytes, plus 4 for the entity id, makes a 10-byte packet;
        // any other length is dropped before this runs.
        receive(ENGINE_SETTINGS, 6, true, buf -> {
            boolean automatic = readFlag(buf);
            int idle = buf.readInt();
            boolean linked = readFlag(buf);
            if (!VehicleEngineSettings.validDelay(idle)) throw new IllegalArgumentException("Invalid idle delay");
            return new VehicleEngineSettings(automatic, idle, linked);
        }, AutomobileEntity::setVehicleEngineSettings);
        receive(SIGNAL, 1, false, buf -> {
            int request = buf.readUnsignedByte();
            if (!VehicleSignalController.isValidRequest(request)) throw new IllegalArgumentException("Invalid signal request");
            return request;
        }, AutomobileEntity::requestVehicleSignal);
        // All three settings come in one packet and are applied together to the same car.
        receive(SIGNAL_SETTINGS, 3, true, buf -> new Signals(readFlag(buf), readFlag(buf), readFlag(buf)), (car, signals) -> {
            car.setVehicleSignalAutoCancelEnabled(signals.autoCancel());
            car.setVehicleComfortSignalsEnabled(signals.comfort());
            car.setVehicleLockSignalConfirmationEnabled(signals.lockConfirmation());
        });
    }

    /**
     * Only 0 or 1 are accepted, so a byte such as 2 throws and the whole packet is dropped rather
     * than read as true.
     */
    private static boolean readFlag(FriendlyByteBuf buf) {
        int value = buf.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("Invalid flag");
        return value == 1;
    }

    /** Malformed packets are dropped before scheduling; requests over the limit are dropped silently. */
    private static <T> void receive(Identifier id, int bodySize, boolean configure, Function<FriendlyByteBuf, T> decoder,
            BiConsumer<AutomobileEntity, T> action) {
        // Parsing happens on the network thread, so a malformed packet never reaches the server
        // queue; only the parsed id and request are captured into the task.
        CommonPackets.registerReceiver(id, (server, player, buf) -> {
            int entity;
            T request;
            try {
                // For example, IGNITION must be exactly 4 + 1 = 5 bytes, and 4 or 6 are refused
                // before any read. The catch also covers reads past the end and the decoders'
                // IllegalArgumentException.
                if (buf.readableBytes() != 4 + bodySize) throw new IllegalArgumentException("Vehicle control packet size");
                entity = buf.readInt();
                request = decoder.apply(buf);
            } catch (RuntimeException ignored) {
                return;
            }
            // The limiter, entity lookup and permission checks run on the server thread. The token
            // is spent before the lookup, so requests for a missing or foreign car still use up
            // the player's budget.
            server.execute(() -> {
                if (!LIMIT.tryAcquire(player.getUUID(), server.getTickCount())) return;
                // The id is resolved only within the player's own level; any entity that is not an
                // AutomobileEntity is ignored.
                if (player.level().getEntity(entity) instanceof AutomobileEntity car && allowed(player, car, configure)) {
                    action.accept(car, request);
                }
            });
        });
    }

    /**
     * All must hold: the player is within VehicleAccessPackets.near range and driving this car,
     * and for configure channels mayConfigure accepts their UUID; other channels skip that last
     * check.
     */
    private static boolean allowed(ServerPlayer player, AutomobileEntity car, boolean configure) {
        return VehicleAccessPackets.near(player, car) && car.isDriving(player)
            && (!configure || car.getVehicleAccess().mayConfigure(player.getUUID()));
    }
}
