/*
 * Client half of the mod's raw packet channels, built on Fabric client networking and the
 * CommonPackets payload wrappers. Outgoing requests go through the private send: it writes the
 * car's entity id as an int and lets a body writer append fields, and then the public send checks
 * the channel. Receivers hand the payload's buffer to a handler scheduled on the client thread.
 * The field layouts written here must match, in order and width, what the server side reads.
 */
package io.github.sylavo.automobility.util.network;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.client.vehicle.MomentumVehicleCapabilities;
import io.github.sylavo.automobility.client.vehicle.VehicleConfigurationProfile;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** Client side of the raw vehicle channels. Every request starts with the car's entity id. */
public final class ClientPackets {
    private ClientPackets() {}

    /** Sends the buffer's readable bytes; nothing is sent when the server lacks the channel. */
    public static void send(Identifier id, FriendlyByteBuf buf) {
        var type = CommonPackets.type(id);
        if (ClientPlayNetworking.canSend(type)) ClientPlayNetworking.send(CommonPackets.payload(type, buf));
    }

    /** The handler runs on the client thread with the payload bytes only. */
    public static void registerReceiver(Identifier id, BiConsumer<Minecraft, FriendlyByteBuf> handler) {
        ClientPlayNetworking.registerGlobalReceiver(CommonPackets.type(id), (raw, context) -> {
            FriendlyByteBuf buf = raw.buffer();
            // The handler is queued on the client thread rather than run during network handling,
            // so it can work with the client level and its entities.
            context.client().execute(() -> handler.accept(context.client(), buf));
        });
    }

    /** Sends the car's entity id followed by the body. */
    private static void send(Identifier id, AutomobileEntity car, Consumer<FriendlyByteBuf> body) {
        // Each request gets a fresh growable unpooled buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The entity id is written as a full four-byte int, so the reader takes it first, before
        // any body field.
        buf.writeInt(car.getId());
        body.accept(buf);
        send(id, buf);
    }

    /**
     * Shared by the engine-settings and profile requests. It writes a boolean, an int of idle
     * shutdown seconds and another boolean, six bytes in all.
     */
    private static void writeEngine(FriendlyByteBuf buf, VehicleEngineSettings settings) {
        buf.writeBoolean(settings.automaticStart());
        buf.writeInt(settings.idleShutdownSeconds());
        buf.writeBoolean(settings.lightsWithEngine());
    }

    public static void sendVehicleLightModePacket(AutomobileEntity car, VehicleLightMode mode) {
        // Only the low eight bits of the mode id are written.
        send(VehicleControlPackets.LIGHT_MODE, car, buf -> buf.writeByte(mode.id()));
    }

    public static void sendVehicleIgnitionPacket(AutomobileEntity car, boolean start) {
        send(VehicleControlPackets.IGNITION, car, buf -> buf.writeBoolean(start));
    }

    public static void sendVehicleEngineSettingsPacket(AutomobileEntity car, VehicleEngineSettings settings) {
        send(VehicleControlPackets.ENGINE_SETTINGS, car, buf -> writeEngine(buf, settings));
    }

    public static void sendVehicleSignalPacket(AutomobileEntity car, int request) {
        // Only the low byte of the request value is sent.
        send(VehicleControlPackets.SIGNAL, car, buf -> buf.writeByte(request));
    }

    public static void sendVehicleSignalSettingsPacket(AutomobileEntity car, boolean autoCancel, boolean comfort,
            boolean lockConfirmation) {
        send(VehicleControlPackets.SIGNAL_SETTINGS, car, buf -> {
            buf.writeBoolean(autoCancel);
            buf.writeBoolean(comfort);
            buf.writeBoolean(lockConfirmation);
        });
    }

    public static void sendVehicleDrivingModePacket(AutomobileEntity car, VehicleDrivingMode mode) {
        send(Automobility.rl("set_vehicle_driving_mode"), car, buf -> buf.writeByte(mode.id()));
    }

    /** Layout read by VehicleAccessPackets.decode: action and value bytes, then the target (at most 36 chars). */
    public static void sendVehicleAccessPacket(AutomobileEntity car, VehicleAccessPackets.Action action, int value, String target) {
        send(Automobility.rl("vehicle_access"), car, buf -> {
            // The action is sent by its ordinal, so the reader must list the Action constants in
            // the same order.
            buf.writeByte(action.ordinal());
            buf.writeByte(value);
            // A null target is sent as an empty string, and writeUtf fails for a target longer
            // than 36 characters.
            buf.writeUtf(target == null ? "" : target, 36);
        });
    }

    /**
     * The 16-byte form read by VehicleAccessPackets.decodeProfile. The driving mode is left out (15
     * bytes) when the car has no driving-mode support, so the server keeps its mode.
     */
    public static void sendVehicleProfilePacket(AutomobileEntity car, VehicleConfigurationProfile profile) {
        // Byte count: 4 for the entity id, 6 for the engine settings, 1 each for lights and
        // feedback, and 3 booleans make 15. The optional mode byte brings the total to 16.
        send(Automobility.rl("apply_vehicle_profile"), car, buf -> {
            writeEngine(buf, profile.engine());
            buf.writeByte(profile.lights().id());
            buf.writeByte(profile.feedback().ordinal());
            buf.writeBoolean(profile.signalAutoCancel());
            buf.writeBoolean(profile.comfortSignals());
            // A fixed false byte holds this place in the layout.
            buf.writeBoolean(false);
            // Without driving-mode support, the mode byte is left out, which gives the shorter
            // 15-byte form.
            if (MomentumVehicleCapabilities.drivingModeSupported(car)) buf.writeByte(profile.drivingMode().id());
        });
    }
}
