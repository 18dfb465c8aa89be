/*
 * Connects the garage test-drive feature to Fabric networking, and admits only players whose
 * connection passed the content handshake with the required value 64 covered. It registers the
 * return and state payloads and installs a state sender and a menu opener into
 * GarageTestDriveService. It also forwards player disconnects, server ticks and server stop to
 * that service. Return requests from clients are checked again on the server thread before the
 * service acts on them.
 */
package io.github.sylavo.automobility.fabric.network;

import io.github.sylavo.automobility.entity.GarageTestDriveService;
import io.github.sylavo.automobility.fabric.mixin.ServerContentConnectionAccess;
import io.github.sylavo.automobility.screen.GarageScreenHandler;
import io.github.sylavo.automobility.util.network.GarageTestDrivePackets;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public final class FabricGarageServer {
    private FabricGarageServer() {}

    public static void initialize() {
        GarageScreenHandler.setClientCompatibility(FabricGarageServer::compatible);
        PayloadTypeRegistry.serverboundPlay().register(GarageTestDrivePackets.Return.TYPE, GarageTestDrivePackets.Return.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GarageTestDrivePackets.State.TYPE, GarageTestDrivePackets.State.CODEC);
        GarageTestDriveService.setStateSender((player, state) -> {
            // State packets are skipped, not queued, when the player fails the compatibility check
            // or has not registered the state channel.
            if (compatible(player) && ServerPlayNetworking.canSend(player, GarageTestDrivePackets.State.TYPE)) {
                ServerPlayNetworking.send(player, state);
            }
        });
        GarageTestDriveService.setMenuOpener(GarageScreenHandler::openTestDriveReturn);
        ServerPlayNetworking.registerGlobalReceiver(GarageTestDrivePackets.Return.TYPE, (request, context) -> {
            var server = context.server();
            var player = context.player();
            // Listener and connection are captured on the network thread, so the server-thread
            // check can confirm the player still has the same session.
            var listener = player.connection;
            if (listener == null) {
                return;
            }
            var connection = ((ServerContentConnectionAccess)listener).automobility$getContentConnection();
            server.execute(() -> {
                // The request is acted on only if every one of these still holds: the player has
                // the same listener, the connection is live and bound to it, the player list maps
                // the UUID to this same player object, the player is alive, and compatibility
                // passes. Otherwise it is silently dropped.
                if (player.connection == listener && connection.getPacketListener() == listener && connection.isConnected() &&
                        server.getPlayerList().getPlayer(player.getUUID()) == player && player.isAlive() &&
                        compatible(player)) {
                    GarageTestDriveService.returnToGarage(player, request.nonce());
                }
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                server.execute(() -> GarageTestDriveService.disconnect(handler.player)));
        ServerTickEvents.END_SERVER_TICK.register(GarageTestDriveService::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(GarageTestDriveService::stop);
    }

    public static boolean compatible(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        MinecraftServer server = serverPlayer.level().getServer();
        ServerGamePacketListenerImpl handler = serverPlayer.connection;
        // Non-server players, a missing server or listener, and a listener that no longer accepts
        // messages all count as incompatible.
        if (server == null || handler == null || !handler.isAcceptingMessages()) {
            return false;
        }
        Connection connection = ((ServerContentConnectionAccess)handler).automobility$getContentConnection();
        // Requires a live connection still bound to this listener, with every bit of 64 present in
        // what the handshake accepted.
        return connection.isConnected() && connection.getPacketListener() == handler &&
                FabricCoreContentServer.supports(server, connection, 64);
    }
}
