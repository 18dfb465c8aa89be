/*
 * Server-side mod entry point. It installs hooks into the vehicle library, registers payload types
 * and receivers, and wires connection and lifecycle events. Key-state packets are applied on the
 * server thread, and only for a player still in the list and allowed by the physics session. Join
 * resets the session and sends gameplay config. Disconnect and server stop clear per-player state.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.automobile.driving.GarageDrivingStats;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingModeSupport;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.command.MomentumCommands;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.CruiseMotorServer;
import io.github.obredor.momentum.network.GameplayConfigPacket;
import io.github.obredor.momentum.network.GameplayConfigSync;
import io.github.obredor.momentum.network.KeyStatePacket;
import io.github.obredor.momentum.network.PhysicsHelloPacket;
import io.github.obredor.momentum.network.PhysicsStatusPacket;
import io.github.obredor.momentum.network.ReverseDriveCapability;
import io.github.obredor.momentum.network.ServerKeyState;
import io.github.obredor.momentum.network.ServerPhysicsSessions;
import io.github.obredor.momentum.network.VehicleInputPacket;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Momentum implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Momentum");

    @Override
    public void onInitialize() {
        CruiseMotorServer.initialize();
        ReverseDriveCapability.initialize();
        // The gameplay config is read on each call, so the snapshot reflects current settings
        // rather than those at startup.
        GarageDrivingStats.install((original, rawThreshold, frameId, selected) ->
                MomentumGarageStats.snapshot(original, rawThreshold, frameId, selected,
                        MomentumConfig.gameplay()));
        // Presets count as supported only while both the mod and the preset option are enabled,
        // re-read on every query.
        VehicleDrivingModeSupport.install(() -> {
            MomentumConfig configuration = MomentumConfig.get();
            return configuration.enabled && configuration.allowVehiclePresets;
        });

        // Fabric requires a payload type to be registered before a receiver or sender can use it,
        // so registrations precede the receivers below.
        PayloadTypeRegistry.serverboundPlay().register(
                KeyStatePacket.TYPE, KeyStatePacket.CODEC);

        PayloadTypeRegistry.clientboundPlay().register(
                GameplayConfigPacket.TYPE, GameplayConfigPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                VehicleInputPacket.TYPE, VehicleInputPacket.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PhysicsHelloPacket.TYPE, PhysicsHelloPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PhysicsStatusPacket.TYPE, PhysicsStatusPacket.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(PhysicsHelloPacket.TYPE, (payload, ctx) -> {
            MinecraftServer server = ctx.server();
            // Receivers run on the network thread; execute moves the work onto the server thread
            // before players or entities are touched.
            server.execute(() -> {
                ServerPlayer player = ctx.player();
                // Drops packets whose player object is no longer the one the player list holds for
                // that UUID, i.e. a stale instance.
                if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
                ServerPhysicsSessions.accept(player, payload.revision(), payload.nonce());
            });
        });

        // Clears the static session and key maps so nothing leaks into a later server started in
        // the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ServerPhysicsSessions.clearAll();
            ServerKeyState.clearAll();
        });
        MomentumCommands.register();

        ServerPlayNetworking.registerGlobalReceiver(KeyStatePacket.TYPE, (payload, ctx) -> {
            MinecraftServer server = ctx.server();
            server.execute(() -> {
                ServerPlayer player = ctx.player();
                if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
                // Without a session that permits driving, stored keys are removed so brake and
                // drift flags cannot outlive permission.
                if (!ServerPhysicsSessions.canDrive(player)) {
                    ServerKeyState.remove(player.getUUID());
                    return;
                }
                ServerKeyState.set(player.getUUID(), payload.brake(), payload.drift());

                Entity vehicle = player.getVehicle();
                if (vehicle instanceof AutomobileEntity car) {
                    // Brake is forwarded only to a live car in the player's own level that this
                    // player drives. The second argument tells the car whether Momentum movement
                    // handling is on.
                    if (!car.isRemoved() && car.level() == player.level() && car.isDriving(player)) {
                        MomentumConfig configuration = MomentumConfig.get();
                        car.setAdditionalBrakeInput(payload.brake(), configuration.enabled && configuration.movement.enabled);
                    }
                }
            });
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Both per-UUID maps are cleared so a reconnect starts fresh.
            ServerKeyState.remove(handler.player.getUUID());
            ServerPhysicsSessions.remove(handler.player.getUUID());
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The session is reset before the config is sent, so the client always starts from a
            // clean handshake.
            ServerPhysicsSessions.reset(handler.player);
            GameplayConfigSync.sendTo(handler.player);
        });
    }
}
