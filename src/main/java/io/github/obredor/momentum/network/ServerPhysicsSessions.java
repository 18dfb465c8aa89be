/*
 * Tracks each player's physics handshake on the server. accept stores the submitted revision and
 * nonce, and marks the player verified when PhysicsContract approves them along with client
 * payload support. It then pushes config and status to the client. canDrive and mayUseCruiseMotor
 * consult the verified set, and in-memory connections pass regardless. warn throttles the
 * compatible-client message, and remove and clearAll drop a player's entries together with
 * ServerKeyState.
 */
package io.github.obredor.momentum.network;

import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.mixin.ServerConnectionAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Authoritative per-player physics handshake state. */
public final class ServerPhysicsSessions {
    private record Session(int revision, long nonce) {}

    private static final int WARNING_INTERVAL_TICKS = 40;

    /**
     * SESSIONS keeps every handshake, rejected ones included. VERIFIED holds only accepted
     * players, and LAST_WARNINGS holds the tick of each player's last warning.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Set<UUID> VERIFIED = new HashSet<>();
    private static final Map<UUID, Integer> LAST_WARNINGS = new HashMap<>();

    private ServerPhysicsSessions() {}

    public static void reset(ServerPlayer player) {
        remove(player.getUUID());
    }

    public static void remove(UUID playerId) {
        SESSIONS.remove(playerId);
        VERIFIED.remove(playerId);
        LAST_WARNINGS.remove(playerId);
        ServerKeyState.remove(playerId);
    }

    /** Drops all handshake state and the key state of every tracked player. */
    public static void clearAll() {
        for (UUID playerId : SESSIONS.keySet()) {
            ServerKeyState.remove(playerId);
        }
        for (UUID playerId : LAST_WARNINGS.keySet()) {
            ServerKeyState.remove(playerId);
        }
        SESSIONS.clear();
        VERIFIED.clear();
        LAST_WARNINGS.clear();
    }

    public static boolean mayUseCruiseMotor(ServerPlayer player) {
        return player.connection != null
                && (((ServerConnectionAccessor) player.connection).momentum$getConnection()
                .isMemoryConnection()
                || VERIFIED.contains(player.getUUID()));
    }

    public static boolean canDrive(ServerPlayer player) {
        return drivingAllowed(
                MomentumConfig.get().enabled,
                player.connection != null && ((ServerConnectionAccessor) player.connection)
                        .momentum$getConnection().isMemoryConnection(),
                VERIFIED.contains(player.getUUID()));
    }

    /**
     * Driving is refused only when the mod is enabled, the connection is remote and the player is
     * unverified. For example, true, false, false gives false.
     */
    static boolean drivingAllowed(boolean enabled, boolean memoryConnection, boolean verified) {
        return !enabled || memoryConnection || verified;
    }

    /** Records the handshake; a mismatch clears verification and key state, config is still sent. */
    public static boolean accept(ServerPlayer player, int revision, long nonce) {
        // Stored before the check so sendStatus echoes the nonce even after a rejection.
        SESSIONS.put(player.getUUID(), new Session(revision, nonce));
        boolean accepted = PhysicsContract.accepts(revision, nonce,
                ServerPlayNetworking.canSend(player, PhysicsStatusPacket.TYPE),
                ServerPlayNetworking.canSend(player, GameplayConfigPacket.TYPE));
        if (accepted) {
            VERIFIED.add(player.getUUID());
            // Clearing the throttle means a later warning is not held back by an earlier one.
            LAST_WARNINGS.remove(player.getUUID());
        } else {
            VERIFIED.remove(player.getUUID());
            ServerKeyState.remove(player.getUUID());
        }
        // Config is pushed whether or not the handshake passed. sendTo follows it with status, so
        // the client learns the result, and it sends nothing if the client lacks the config
        // channel.
        GameplayConfigSync.sendTo(player);
        return accepted;
    }

    public static void sendStatus(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, PhysicsStatusPacket.TYPE)) return;
        Session session = SESSIONS.get(player.getUUID());
        // Sends the server's own revision, and a nonce of 0 before any handshake.
        ServerPlayNetworking.send(player, new PhysicsStatusPacket(
                PhysicsContract.REVISION,
                session == null ? 0L : session.nonce(),
                VERIFIED.contains(player.getUUID())));
    }

    public static void warn(ServerPlayer player) {
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
        if (player.connection == null || !player.connection.isAcceptingMessages()) return;
        int now = player.level().getServer().getTickCount();
        Integer last = LAST_WARNINGS.get(player.getUUID());
        // Skips the message within 40 ticks of the last one: with last at 100, tick 139 is skipped
        // and 140 sends. A counter below the stored tick sends at once, and the long cast keeps
        // the subtraction from overflowing.
        if (last != null && now >= last && (long) now - last < WARNING_INTERVAL_TICKS) return;
        LAST_WARNINGS.put(player.getUUID(), now);
        // The true flag shows the message as an overlay instead of in chat.
        player.sendSystemMessage(Component.translatableWithFallback(
                "momentum.compatibility.driver_required",
                "Driving here requires a compatible Momentum client."), true);
    }
}
