/*
 * Applies server-sent Mx5State packets to the matching AutomobileEntity on the client thread,
 * buffers those whose car is not loaded yet, and sends Mx5Action requests back. Every handler
 * moves onto the client thread and checks again that its connection is still the live one. The
 * PENDING buffer belongs to one owner connection at a time. flush retries the buffer after every
 * client tick, on entity loads into the current level and on play join.
 */
package io.github.sylavo.automobility.fabric.network;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.fabric.mixin.ClientContentConnectionAccess;
import io.github.sylavo.automobility.util.network.content.CoreClientContentSession;
import io.github.sylavo.automobility.util.network.content.Mx5Action;
import io.github.sylavo.automobility.util.network.content.Mx5MovingPartsSync;
import io.github.sylavo.automobility.util.network.content.Mx5State;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class FabricMx5Client {
    private FabricMx5Client() {}
    private static Connection transport(ClientPacketListener handler) {
        return ((ClientContentConnectionAccess) handler).automobility$getContentConnection();
    }
    /**
     * The UUID keeps a reused entity id from matching a different car in the same dimension.
     */
    private record Key(Identifier dimension, int id, UUID uuid) {}
    private record Pending(Mx5State state, ClientLevel level, long received) {}
    private static final int MAX_PENDING = 256;
    /**
     * Measured in nanoseconds, so this is five seconds.
     */
    private static final long TTL = 5_000_000_000L;
    /**
     * Insertion order makes the first key the oldest, and receive evicts that key first once the
     * size passes MAX_PENDING.
     */
    private static final LinkedHashMap<Key, Pending> PENDING = new LinkedHashMap<>();
    private static Connection owner;
    private static ClientLevel seenLevel;
    /**
     * Acts only for the owner, so a late disconnect of a replaced connection leaves the newer
     * session's buffer intact.
     */
    private static void clear(Connection connection) { if (owner != connection) return; PENDING.clear(); seenLevel = null; owner = null; }
    /**
     * Does work only when the level object changes. It drops entries captured in another level
     * object or for another dimension; when the new level is null, only entries captured with a
     * null level remain.
     */
    private static void observeLevel(Minecraft client) { ClientLevel current = client.level; if (current == seenLevel) return; seenLevel = current; PENDING.entrySet().removeIf(e -> e.getValue().level() != null && e.getValue().level() != current || current != null && !e.getKey().dimension().equals(current.dimension().identifier())); }
    private static boolean current(Minecraft client, ClientPacketListener handler, Connection connection) { return client.getConnection() == handler && connection.isConnected() && connection.getPacketListener() == handler && CoreClientContentSession.isCurrent(connection) && CoreClientContentSession.supports(2); }
    /**
     * True means the state is finished with: either applied or never applicable (other dimension,
     * not a car, removed, UUID mismatch). False keeps it buffered: no level yet, entity not
     * loaded, or no opening hood yet.
     */
    private static boolean apply(Minecraft client, Mx5State state) { ClientLevel level = client.level; if (level == null) return false; if (!state.dimension().equals(level.dimension().identifier())) return true; Entity entity = level.getEntity(state.entityId()); if (entity == null) return false; if (!(entity instanceof AutomobileEntity car) || entity.isRemoved() || !car.getUUID().equals(state.uuid())) return true; if (!car.hasOpeningHood()) return false; car.applyMx5RemoteState(state.epoch(), state.sequence(), state.hood(), state.flags(), state.active()); return true; }
    /**
     * Within the same epoch, a buffered sequence at or above the incoming one makes the new state
     * stale; for example, a buffered 7 drops an incoming 5 or 7. Removing the key before put moves
     * it to the newest end, since put alone keeps its old position.
     */
    private static void receive(Minecraft client, Mx5State state) { observeLevel(client); if (apply(client, state)) return; Key key = new Key(state.dimension(), state.entityId(), state.uuid()); Pending previous = PENDING.get(key); if (previous != null && previous.state().epoch() == state.epoch() && previous.state().sequence() >= state.sequence()) return; PENDING.remove(key); PENDING.put(key, new Pending(state, client.level, System.nanoTime())); while (PENDING.size() > MAX_PENDING) { Iterator<Key> it = PENDING.keySet().iterator(); it.next(); it.remove(); } }
    /**
     * The TTL test short-circuits: an entry 6 s old is removed without being applied, while one 2
     * s old is removed only once apply reports it finished.
     */
    private static void flush(Minecraft client) { observeLevel(client); ClientPacketListener handler = client.getConnection(); if (owner == null || handler == null || transport(handler) != owner || !current(client, handler, owner)) return; long now = System.nanoTime(); for (Iterator<Pending> it = PENDING.values().iterator(); it.hasNext();) { Pending pending = it.next(); if (now - pending.received() < TTL && !apply(client, pending.state())) continue; it.remove(); } }
    public static void initialize() {
        // Starting configuration begins a fresh session owned by this connection, provided it is
        // still live on this handler when the client thread runs the task.
        ClientConfigurationConnectionEvents.START.register((handler, client) -> { Connection connection = ((ClientContentConnectionAccess) handler).automobility$getContentConnection(); client.execute(() -> { if (!connection.isConnected() || connection.getPacketListener() != handler) return; PENDING.clear(); owner = connection; seenLevel = client.level; }); });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> { Connection connection = transport(handler); client.execute(() -> { if (!current(client, handler, connection)) return; if (owner != connection) PENDING.clear(); owner = connection; observeLevel(client); flush(client); }); });
        ClientConfigurationConnectionEvents.DISCONNECT.register((handler, client) -> { Connection connection = ((ClientContentConnectionAccess) handler).automobility$getContentConnection(); client.execute(() -> clear(connection)); });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { Connection connection = transport(handler); client.execute(() -> clear(connection)); });
        // The connection is captured on the network thread and compared again on the client
        // thread, so packets from a replaced connection are dropped. A packet arriving on a new
        // current connection resets the buffer and level tracking before receive.
        ClientPlayNetworking.registerGlobalReceiver(Mx5State.TYPE, (state, context) -> { Minecraft client = context.client(); ClientPacketListener handler = client.getConnection(); if (handler == null) return; Connection connection = transport(handler); client.execute(() -> { if (!current(client, handler, connection)) return; if (owner != connection) { PENDING.clear(); seenLevel = null; owner = connection; } receive(client, state); }); });
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> { Minecraft client = Minecraft.getInstance(); if (client.level == level) flush(client); });
        // Removes only the unloaded entity's own entry, matched by dimension, id and UUID, and
        // only if that entry was captured in this level or with no level.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> PENDING.entrySet().removeIf(e -> e.getKey().dimension().equals(level.dimension().identifier()) && e.getKey().id() == entity.getId() && e.getKey().uuid().equals(entity.getUUID()) && (e.getValue().level() == null || e.getValue().level() == level)));
        ClientTickEvents.END_CLIENT_TICK.register(FabricMx5Client::flush);
        // Sends only over a registered channel, and only for a loaded car in the current dimension
        // that matches id and UUID, has an opening hood, and whose mx5State reports remoteBound at
        // the action's epoch. Any failed check drops the action silently.
        Mx5MovingPartsSync.clientRequest = action -> { Minecraft client = Minecraft.getInstance(); ClientPacketListener handler = client.getConnection(); if (handler == null) return; Connection connection = transport(handler); client.execute(() -> { if (!current(client, handler, connection) || !ClientPlayNetworking.canSend(Mx5Action.TYPE) || client.level == null || !action.dimension().equals(client.level.dimension().identifier())) return; Entity entity = client.level.getEntity(action.entityId()); if (!(entity instanceof AutomobileEntity car) || entity.isRemoved() || !car.getUUID().equals(action.uuid()) || !car.hasOpeningHood() || !car.mx5State().remoteBound() || car.mx5State().epoch() != action.epoch()) return; ClientPlayNetworking.send(action); }); };
    }
}
