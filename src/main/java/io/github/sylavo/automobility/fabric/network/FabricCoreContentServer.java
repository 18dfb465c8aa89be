/*
 * Runs the server half of the vehicle-content handshake during configuration. Each configuring
 * connection gets a Pending entry and a configuration task. The task's start sends a challenge
 * with a random nonzero nonce. Replies are moved to the server thread and judged by the entry's
 * gate: an accepted reply stores the client's masked bits and completes the task, while an
 * incompatible or expired reply disconnects. Each server tick sweeps stale and timed-out entries.
 * Other code then asks supports whether a live connection was granted the required bits.
 */
package io.github.sylavo.automobility.fabric.network;

import io.github.sylavo.automobility.fabric.mixin.ServerContentConnectionAccess;
import io.github.sylavo.automobility.util.network.content.CoreContentChallenge;
import io.github.sylavo.automobility.util.network.content.CoreContentReply;
import io.github.sylavo.automobility.util.network.content.PendingCoreContentGate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class FabricCoreContentServer {
    /**
     * The same task type is used both to add and to complete the challenge task, so configuration
     * stays held until completeTask(TASK) runs or the client is dropped.
     */
    private static final ConfigurationTask.Type TASK = new ConfigurationTask.Type("automobility:content_contract_v1");
    /**
     * New configurations are refused once pending entries reach 1024, or once pending plus
     * accepted entries reach 10,000.
     */
    private static final int MAX_PENDING = 1024;
    private static final int MAX_CONNECTIONS = 10_000;
    /**
     * Holds one ServerState per server instance, compared by identity and wrapped synchronized; a
     * server's entry is removed when it stops.
     */
    private static final Map<MinecraftServer, ServerState> SERVERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Component UPDATE = Component.literal("This server needs a compatible Automobility Unofficial Port client (new vehicle content). Please update Automobility on your client.");
    private static final Component TIMEOUT = Component.literal("Automobility vehicle-content negotiation timed out. Please reconnect with a compatible client.");

    private FabricCoreContentServer() {}

    public static void initialize() {
        PayloadTypeRegistry.clientboundConfiguration().register(CoreContentChallenge.TYPE, CoreContentChallenge.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(CoreContentReply.TYPE, CoreContentReply.CODEC);

        ServerConfigurationConnectionEvents.CONFIGURE.register(FabricCoreContentServer::configure);
        ServerConfigurationNetworking.registerGlobalReceiver(CoreContentReply.TYPE, (reply, context) -> {
            var server = context.server();
            var handler = context.packetListener();
            // The reply is handed to the server thread, so reply handling runs on the same thread
            // as tick.
            server.execute(() -> receive(server, handler, reply));
        });
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The connection is read when the event fires; the removal then runs on the server
            // thread against that captured connection.
            var old = connection(handler);
            server.execute(() -> remove(server, old));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var old = ((ServerContentConnectionAccess)handler).automobility$getContentConnection();
            server.execute(() -> remove(server, old));
        });
        ServerTickEvents.END_SERVER_TICK.register(FabricCoreContentServer::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
    }

    private static Connection connection(ServerConfigurationPacketListenerImpl handler) {
        return ((ServerContentConnectionAccess)handler).automobility$getContentConnection();
    }

    private static void configure(ServerConfigurationPacketListenerImpl handler, MinecraftServer server) {
        var connection = connection(handler);
        var state = SERVERS.computeIfAbsent(server, ignored -> new ServerState());
        // Any leftover entry for this connection is dropped first, so a connection that configures
        // again starts with no accepted bits and a fresh Pending.
        state.pending.remove(connection);
        state.accepted.remove(connection);
        if (!ServerConfigurationNetworking.canSend(handler, CoreContentChallenge.TYPE)) {
            // Clients without the content channel are turned away.
            handler.disconnect(UPDATE);
            return;
        }
        // With 1023 pending, a new connection is still let in; at 1024 it is refused before any
        // entry is added.
        if (state.pending.size() >= MAX_PENDING || state.pending.size() + state.accepted.size() >= MAX_CONNECTIONS) {
            handler.disconnect(Component.literal("Too many pending Automobility connections. Please try again later."));
            return;
        }

        var pending = new Pending(handler, connection);
        state.pending.put(connection, pending);
        ((FabricServerConfigurationPacketListenerImpl)handler).addTask(new ConfigurationTask() {
            @Override
            public void start(Consumer<Packet<?>> sender) {
                // The connection may have closed or been reconfigured between addTask and start;
                // in that case nothing is sent, and tick later sweeps the stale Pending.
                if (!current(state, pending)) {
                    return;
                }
                long nonce;
                do {
                    // Draw a nonzero nonce.
                    nonce = ThreadLocalRandom.current().nextLong();
                } while (nonce == 0L);
                // The gate is built here rather than in configure, so its timing starts when the
                // challenge is sent; until then gate is null and tick skips the expiry check.
                pending.gate = new PendingCoreContentGate(nonce, 3, System.nanoTime());
                sender.accept(ServerConfigurationNetworking.createClientboundPacket(pending.gate.challenge()));
            }

            @Override
            public Type type() {
                return TASK;
            }
        });
    }

    /**
     * Identity comparisons make each of these count as not current: an older Pending for a reused
     * connection, a closed connection, or a listener that has moved on.
     */
    private static boolean current(ServerState state, Pending pending) {
        return state.pending.get(pending.connection) == pending && pending.connection.isConnected() &&
                pending.connection.getPacketListener() == pending.handler;
    }

    private static void receive(MinecraftServer server, ServerConfigurationPacketListenerImpl handler, CoreContentReply reply) {
        var state = SERVERS.get(server);
        if (state == null) {
            return;
        }
        var connection = connection(handler);
        var pending = state.pending.get(connection);
        // Replies are ignored if they come before the challenge was sent, from a handler other
        // than the one that configured, or after the entry is gone.
        if (pending == null || pending.handler != handler || pending.gate == null || !current(state, pending)) {
            return;
        }
        switch (pending.gate.reply(reply.revision(), reply.nonce(), reply.supported(), System.nanoTime())) {
            case ACCEPTED -> {
                state.pending.remove(connection);
                // The client's supported bits are masked before storing, so bits outside the mask
                // can never satisfy supports.
                state.accepted.put(connection, reply.supported() & 0x43);
                ((FabricServerConfigurationPacketListenerImpl)handler).completeTask(TASK);
            }
            case INCOMPATIBLE, EXPIRED -> {
                state.pending.remove(connection);
                handler.disconnect(UPDATE);
            }
            // Any other outcome leaves the entry pending, to be settled by a later reply or by the
            // timeout in tick.
            default -> {}
        }
    }

    private static void tick(MinecraftServer server) {
        var state = SERVERS.get(server);
        if (state == null || state.pending.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        // Removing through the iterator keeps the sweep valid while entries are deleted.
        for (var iterator = state.pending.values().iterator(); iterator.hasNext();) {
            var pending = iterator.next();
            if (!current(state, pending)) {
                iterator.remove();
            } else if (pending.gate != null && pending.gate.expired(now)) {
                iterator.remove();
                pending.handler.disconnect(TIMEOUT);
            }
        }
    }

    /**
     * Clearing both maps makes supports return false for this connection from then on, because its
     * offered value falls back to 0.
     */
    private static void remove(MinecraftServer server, Connection connection) {
        var state = SERVERS.get(server);
        if (state != null) {
            state.pending.remove(connection);
            state.accepted.remove(connection);
        }
    }

    public static boolean supports(MinecraftServer server, Connection connection, int required) {
        var state = SERVERS.get(server);
        // An unknown server or connection offers 0. For example, required 64 with offered 0 gives
        // 0 & 64 = 0, which is not 64, so the result is false; required 0 is also false because of
        // the required > 0 test.
        int offered = state == null ? 0 : state.accepted.getOrDefault(connection, 0);
        return required > 0 && connection.isConnected() && (offered & required) == required;
    }

    private static final class ServerState {
        /**
         * Both maps are keyed by Connection identity rather than equals, so a new connection never
         * matches an older one's entry.
         */
        final IdentityHashMap<Connection, Pending> pending = new IdentityHashMap<>();
        final IdentityHashMap<Connection, Integer> accepted = new IdentityHashMap<>();
    }

    private static final class Pending {
        final ServerConfigurationPacketListenerImpl handler;
        final Connection connection;
        /**
         * Null until the task's start builds the challenge.
         */
        PendingCoreContentGate gate;

        Pending(ServerConfigurationPacketListenerImpl handler, Connection connection) {
            this.handler = handler;
            this.connection = connection;
        }
    }
}
