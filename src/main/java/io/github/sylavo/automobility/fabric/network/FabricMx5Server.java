/*
 * Sends Mx5State to clients able to receive it and applies their Mx5Action requests to
 * AutomobileEntity instances on the server thread. TRACKED records, per server and per connection,
 * the cars with an opening hood that each connection tracks. Entity tracking events and changed
 * keep that record current, and replay resends every still-valid entry when a player joins or
 * registers the Mx5State channel. Disconnects, entity unloads and server stop remove entries. The
 * static hooks set on Mx5MovingPartsSync route shared code to compatible and changed.
 */
package io.github.sylavo.automobility.fabric.network;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.fabric.mixin.ServerContentConnectionAccess;
import io.github.sylavo.automobility.util.network.Mx5ActionLimiter;
import io.github.sylavo.automobility.util.network.content.Mx5Action;
import io.github.sylavo.automobility.util.network.content.Mx5MovingPartsSync;
import io.github.sylavo.automobility.util.network.content.Mx5State;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public final class FabricMx5Server {
    /**
     * Server keys, connection keys and car set members are all compared by identity rather than
     * equals; only the outer map is synchronized.
     */
    private static final Map<MinecraftServer, IdentityHashMap<Connection, Set<AutomobileEntity>>> TRACKED = Collections.synchronizedMap(new IdentityHashMap<>());
    private FabricMx5Server() {}
    private static Connection transport(ServerPlayer player) { return ((ServerContentConnectionAccess) player.connection).automobility$getContentConnection(); }
    /**
     * Requires a live connection that accepts messages and is still bound to this listener,
     * FabricCoreContentServer support for 2 on it, and a client that has registered the Mx5State
     * channel. send, replay and the action receiver all depend on this check.
     */
    public static boolean compatible(ServerPlayer player) { MinecraftServer server = player.level().getServer(); return server != null && player.connection != null && player.connection.isAcceptingMessages() && transport(player).getPacketListener() == player.connection && transport(player).isConnected() && FabricCoreContentServer.supports(server, transport(player), 2) && ServerPlayNetworking.canSend(player, Mx5State.TYPE); }
    private static void send(AutomobileEntity car, ServerPlayer player) {
        if (car.isRemoved() || !car.hasOpeningHood() || car.level() != player.level() || !compatible(player)) return;
        // All outgoing fields come from this one snapshot object rather than from the live state.
        var state = car.mx5State().snapshot();
        ServerPlayNetworking.send(player, new Mx5State(car.level().dimension().identifier(), car.getId(), car.getUUID(), state.epoch(), state.sequence(), state.hood(), state.flags(), state.active()));
    }
    public static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(Mx5Action.TYPE, Mx5Action.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Mx5State.TYPE, Mx5State.CODEC);
        Mx5MovingPartsSync.peerCompatible = FabricMx5Server::compatible;
        Mx5MovingPartsSync.serverChanged = FabricMx5Server::changed;
        // Handles the action on the server thread after confirming the player is still this
        // connection's live, listed, alive and compatible player. The rate limiter is consulted
        // before the dimension and entity checks, so an action rejected later still uses up
        // budget. Action 1 sets the hood to value only within 8 blocks (squared distance 64) and
        // only for a player the car's access rules allow to configure it. Action 2 with value
        // false starts the headlight dance only for the driving player. Other codes are ignored.
        ServerPlayNetworking.registerGlobalReceiver(Mx5Action.TYPE, (action, context) -> { MinecraftServer server = context.server(); ServerPlayer player = context.player(); ServerGamePacketListenerImpl handler = player.connection; if (handler == null) return; Connection connection = transport(player); server.execute(() -> { if (player.connection != handler || connection.getPacketListener() != handler || !connection.isConnected() || server.getPlayerList().getPlayer(player.getUUID()) != player || !player.isAlive() || !compatible(player) || !Mx5ActionLimiter.tryAcquire(server, player.getUUID(), server.getTickCount()) || !action.dimension().equals(player.level().dimension().identifier())) return; Entity entity = player.level().getEntity(action.entityId()); if (!(entity instanceof AutomobileEntity car) || !car.isAlive() || car.isRemoved() || car.level() != player.level() || !car.hasOpeningHood() || !car.getUUID().equals(action.uuid()) || car.mx5State().epoch() != action.epoch()) return; if (action.action() == 1) { if (player.distanceToSqr(car) <= 64D && car.getVehicleAccess().mayConfigure(player.getUUID())) car.requestHoodState(action.value()); } else if (action.action() == 2 && !action.value() && car.isDriving(player)) car.requestHeadlightDance(player); }); });
        // A newly tracking player is recorded and sent the current state at once.
        EntityTrackingEvents.START_TRACKING.register((entity, player) -> { if (entity instanceof AutomobileEntity car) { remember(car, player); send(car, player); } });
        EntityTrackingEvents.STOP_TRACKING.register((entity, player) -> { if (!(entity instanceof AutomobileEntity car) || player.connection == null) return; IdentityHashMap<Connection, Set<AutomobileEntity>> byConnection = TRACKED.get(player.level().getServer()); Set<AutomobileEntity> cars = byConnection == null ? null : byConnection.get(transport(player)); if (cars != null) cars.remove(car); });
        // At join the client may not have registered the channel yet, so compatible can fail here;
        // the REGISTER handler below replays again once Mx5State appears.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> replay(handler.player));
        ClientboundPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> { if (!channels.contains(Mx5State.TYPE.id())) return; ServerPlayer player = handler.player; Connection connection = transport(player); server.execute(() -> { if (player.connection == handler && connection.getPacketListener() == handler && connection.isConnected()) replay(player); }); });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { Connection connection = ((ServerContentConnectionAccess) handler).automobility$getContentConnection(); server.execute(() -> forget(server, connection)); });
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> { Connection connection = ((ServerContentConnectionAccess) handler).automobility$getContentConnection(); server.execute(() -> forget(server, connection)); });
        // Unloading removes the car from every connection's set on this server.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> { if (!(entity instanceof AutomobileEntity car)) return; IdentityHashMap<Connection, Set<AutomobileEntity>> byConnection = TRACKED.get(level.getServer()); if (byConnection != null) byConnection.values().forEach(cars -> cars.remove(car)); });
        // Stopping the server discards its whole map and its rate-limit state.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { TRACKED.remove(server); Mx5ActionLimiter.clear(server); });
    }
    /**
     * Adds the car to this connection's set only while it has an opening hood and is not removed.
     * Otherwise it removes any existing entry, so a car that loses its hood is no longer replayed.
     */
    private static void remember(AutomobileEntity car, ServerPlayer player) { if (player.connection == null) return; var byConnection = TRACKED.computeIfAbsent(player.level().getServer(), ignored -> new IdentityHashMap<>()); if (car.hasOpeningHood() && !car.isRemoved()) byConnection.computeIfAbsent(transport(player), ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(car); else { Set<AutomobileEntity> cars = byConnection.get(transport(player)); if (cars != null) cars.remove(car); } }
    private static void forget(MinecraftServer server, Connection connection) { IdentityHashMap<Connection, Set<AutomobileEntity>> byConnection = TRACKED.get(server); if (byConnection != null) byConnection.remove(connection); }
    /**
     * First prunes entries that are removed, have lost their hood, sit in another level or are no
     * longer tracked by this player. It then sends the current state for each remaining car.
     */
    private static void replay(ServerPlayer player) { if (!compatible(player)) return; IdentityHashMap<Connection, Set<AutomobileEntity>> byConnection = TRACKED.get(player.level().getServer()); Set<AutomobileEntity> cars = byConnection == null ? null : byConnection.get(transport(player)); if (cars == null) return; cars.removeIf(car -> car.isRemoved() || !car.hasOpeningHood() || car.level() != player.level() || !PlayerLookup.tracking(car).contains(player)); cars.forEach(car -> send(car, player)); }
    /**
     * Reached through Mx5MovingPartsSync.serverChanged, and only cars in a ServerLevel broadcast.
     * Each tracking player is recorded again and sent the state. A driving passenger missing from
     * the tracking collection is sent the state separately.
     */
    public static void changed(AutomobileEntity car) { if (!(car.level() instanceof ServerLevel)) return; Collection<ServerPlayer> players = PlayerLookup.tracking(car); players.forEach(player -> { remember(car, player); send(car, player); }); if (car.getFirstPassenger() instanceof ServerPlayer driver && car.isDriving(driver) && !players.contains(driver)) send(car, driver); }
}
