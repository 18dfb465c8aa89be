/*
 * Pushes the current gameplay config packet, then the physics handshake status, to players whose
 * client registered the config payload. Players without it get neither. sendTo reports whether it
 * sent, and sendToAll returns how many players were reached.
 */
package io.github.obredor.momentum.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the current gameplay config and physics status to clients that can receive it.
 */
public final class GameplayConfigSync {
    private GameplayConfigSync() {}

    public static boolean sendTo(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, GameplayConfigPacket.TYPE)) return false;
        ServerPlayNetworking.send(player, GameplayConfigPacket.current());
        ServerPhysicsSessions.sendStatus(player);
        return true;
    }

    public static int sendToAll(MinecraftServer server) {
        // Built once and shared by all recipients. With 3 players online and 2 able to receive it,
        // the method returns 2.
        var packet = GameplayConfigPacket.current();
        int recipients = 0;
        for (var player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, GameplayConfigPacket.TYPE)) {
                ServerPlayNetworking.send(player, packet);
                ServerPhysicsSessions.sendStatus(player);
                recipients++;
            }
        }
        return recipients;
    }
}
