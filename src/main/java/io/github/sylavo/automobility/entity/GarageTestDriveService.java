/*
 * Manages garage test drives: start mounts an owned, stopped automobile from a garage or assembler
 * block and records a session keyed by player UUID, and returnToGarage validates that session,
 * moves car and player back beside the origin block and reopens the garage menu. Sessions and
 * return-request budgets live in per-server maps and count only for the connection that created
 * them. Every outcome is a Reason, which is also pushed to the client as a State packet through
 * the installed sender. tick drops stale sessions and budgets every 20 ticks, disconnect drops the
 * current connection's entries, and stop discards a server's maps.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.block.AutomobilityBlocks;
import io.github.sylavo.automobility.util.network.GarageTestDrivePackets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class GarageTestDriveService {
    public enum Reason {
        READY,
        STARTED,
        RETURNED,
        NO_SESSION,
        INVALID_SESSION,
        EXPIRED,
        OUT_OF_RANGE,
        WRONG_DIMENSION,
        OWNER_REQUIRED,
        DRIVER_REQUIRED,
        OCCUPIED,
        MOVING,
        NOT_GROUNDED,
        ORIGIN_MISSING,
        UNLOADED,
        PROTECTED,
        BLOCKED,
        BUSY,
        MOUNT_FAILED,
        RETURN_FAILED,
        ENGINE_RUNNING,
        REOPEN_FAILED;

        /**
         * Builds the translation key from the lower-cased constant name, so OUT_OF_RANGE maps to
         * "garage.automobility.test_drive.reason.out_of_range"; Locale.ROOT keeps the lower-casing
         * independent of the server locale.
         */
        public String key() {
            return "garage.automobility.test_drive.reason." + this.name().toLowerCase(Locale.ROOT);
        }
    }

    public record Session(UUID nonce, UUID player, UUID vehicle, Identifier dimension, BlockPos origin,
                          Vec3 originPlayer, long started, boolean requireAssembler) {
        public Session {
            // Stores an immutable copy of the origin, so a mutable BlockPos passed in and changed
            // later cannot move the recorded origin.
            origin = origin.immutable();
        }
    }

    @FunctionalInterface
    public interface MenuOpener {
        boolean open(ServerPlayer player, BlockPos origin, UUID vehicle, boolean resume);
    }

    /**
     * Fills the nonce and vehicle fields of a State packet when there is no session.
     */
    private static final UUID EMPTY = new UUID(0L, 0L);

    /**
     * Keyed weakly by server, so a server's maps can be collected once nothing else references it;
     * stop also removes them explicitly.
     */
    private static final Map<MinecraftServer, Map<UUID, Bound>> SESSIONS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, RequestBudget>> REQUESTS = new WeakHashMap<>();
    /**
     * Both callbacks start as no-ops: until setMenuOpener is called, reopen always fails and a
     * successful return reports REOPEN_FAILED.
     */
    private static BiConsumer<ServerPlayer, GarageTestDrivePackets.State> sender = (p, s) -> {};
    private static MenuOpener opener = (p, o, v, t) -> false;

    private GarageTestDriveService() {
    }

    public static void setStateSender(BiConsumer<ServerPlayer, GarageTestDrivePackets.State> callback) {
        sender = Objects.requireNonNull(callback);
    }

    public static void setMenuOpener(MenuOpener callback) {
        opener = Objects.requireNonNull(callback);
    }

    private static Map<UUID, Bound> sessions(MinecraftServer server) {
        return SESSIONS.computeIfAbsent(server, s -> new HashMap<>());
    }

    // A session only counts for the connection that started it.
    private static Bound bound(ServerPlayer player) {
        Bound value = sessions(player.level().getServer()).get(player.getUUID());
        // Identity comparison: after a reconnect the player has a new connection object, so an
        // entry left from the old connection reads as no session.
        return value == null || value.connection != player.connection ? null : value;
    }

    public static Session session(ServerPlayer player) {
        Bound value = bound(player);
        return value == null ? null : value.session;
    }

    public static GarageTestDrivePackets.State state(ServerPlayer player) {
        Bound value = bound(player);
        // With a session the packet is active and carries its nonce, vehicle and dimension;
        // without one it is inactive and uses the player's current dimension.
        return packet(player, value == null ? null : value.session, Reason.READY, value != null);
    }

    private static GarageTestDrivePackets.State packet(ServerPlayer player, Session session, Reason reason, boolean active) {
        return new GarageTestDrivePackets.State(active, session == null ? EMPTY : session.nonce(),
                session == null ? EMPTY : session.vehicle(),
                session == null ? player.level().dimension().identifier() : session.dimension(), reason);
    }

    private static void send(ServerPlayer player, Session session, Reason reason, boolean active) {
        try {
            // A throwing sender is swallowed so the session change already made still stands and
            // the caller still gets its Reason.
            sender.accept(player, packet(player, session, reason, active));
        } catch (RuntimeException ignored) {
        }
    }

    private static Reason reject(ServerPlayer player, Bound value, Reason reason) {
        // Rejections leave any existing session in place and report it as still active.
        send(player, value == null ? null : value.session, reason, value != null);
        return reason;
    }

    public static Reason start(ServerPlayer player, AutomobileEntity car, BlockPos origin) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        // Off the server thread the call is refused before reading or writing the plain HashMaps.
        if (!server.isSameThread()) return Reason.BUSY;
        Bound previous = bound(player);
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild() || car == null
                || !car.isAlive() || car.level() != level || car.isDecorative()
                || !player.isCreative() && car.isInvulnerable()) {
            return reject(player, previous, Reason.PROTECTED);
        }
        if (!car.getVehicleAccess().isOwner(player.getUUID())) {
            return reject(player, previous, Reason.OWNER_REQUIRED);
        }
        if (player.isPassenger() || car.isPassenger() || !car.getPassengers().isEmpty()) {
            return reject(player, previous, Reason.OCCUPIED);
        }
        // Squared distances: the player must be within 8 blocks of the origin's center, the car
        // within 6, and the player within 8 of the car.
        if (player.distanceToSqr(Vec3.atCenterOf(origin)) > 64.0
                || car.distanceToSqr(Vec3.atCenterOf(origin)) > 36.0
                || player.distanceToSqr(car) > 64.0) {
            return reject(player, previous, Reason.OUT_OF_RANGE);
        }
        // Survival players need an assembler at the origin; creative players may also start from a
        // garage block.
        Reason originReason = originReason(player, origin, !player.isCreative());
        if (originReason != Reason.READY) return reject(player, previous, originReason);
        // Shifting the block coordinates right by 4 gives chunk coordinates, e.g. x 17 gives chunk
        // 1 and x -1 gives chunk -1, so the car's own chunk must have entities loaded.
        if (!level.hasChunkAt(car.blockPosition()) || !level.areEntitiesLoaded(ChunkPos.pack(
                car.blockPosition().getX() >> 4, car.blockPosition().getZ() >> 4))) {
            return reject(player, previous, Reason.UNLOADED);
        }
        if (!level.mayInteract(player, car.blockPosition()) || !player.containerMenu.getCarried().isEmpty()) {
            return reject(player, previous, Reason.PROTECTED);
        }
        if (car.engineRunning()) return reject(player, previous, Reason.ENGINE_RUNNING);
        boolean grounded = car.automobileOnGround() || GarageReturnPlacement.supported(car);
        if (!GarageTestDrivePolicy.stopped(car.getHSpeed(), car.getVSpeed(), car.getDeltaMovement().lengthSqr(), grounded)) {
            return reject(player, previous, grounded ? Reason.MOVING : Reason.NOT_GROUNDED);
        }
        // Records whether an assembler was required, so the return check keeps that requirement
        // even if the player later switches to creative.
        Session session = new Session(UUID.randomUUID(), player.getUUID(), car.getUUID(),
                level.dimension().identifier(), origin, player.position(), level.getGameTime(),
                !player.isCreative());
        // Closes the open menu before mounting; the menu is reopened only if mounting fails.
        player.closeContainer();
        if (!player.startRiding(car) || player.getVehicle() != car || !car.isDriving(player)) {
            // A partial mount is undone. The new session is never stored, and the client is told
            // about the previous session if one exists, otherwise about the discarded one.
            if (player.getVehicle() == car) player.stopRiding();
            Session fallback = previous == null ? session : previous.session;
            send(player, fallback, Reason.MOUNT_FAILED, previous != null);
            reopen(player, session, false);
            return Reason.MOUNT_FAILED;
        }
        // Replaces any earlier session for this player, tying the new one to the current
        // connection.
        sessions(server).put(player.getUUID(), new Bound(session, player.connection));
        send(player, session, Reason.STARTED, true);
        return Reason.STARTED;
    }

    public static Reason returnToGarage(ServerPlayer player, UUID nonce) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        if (!server.isSameThread()) return Reason.BUSY;
        long now = level.getGameTime();
        // Rate-limit return requests per connection.
        Map<UUID, RequestBudget> budgets = REQUESTS.computeIfAbsent(server, s -> new HashMap<>());
        RequestBudget budget = budgets.get(player.getUUID());
        // Rate limit: a request at tick 100 makes another at 105 BUSY while one at 110 passes; if
        // game time went backwards the limit is skipped. Such BUSY replies send no packet.
        if (budget != null && budget.connection == player.connection && now >= budget.tick
                && now - budget.tick < 10L) {
            return Reason.BUSY;
        }
        // The timestamp is refreshed before validation, so rejected requests also restart the
        // 10-tick window.
        budgets.put(player.getUUID(), new RequestBudget(player.connection, now));
        Bound value = bound(player);
        if (value == null) {
            try {
                // Echoes the client's nonce so it can match the NO_SESSION answer to its request.
                sender.accept(player, new GarageTestDrivePackets.State(false, nonce, EMPTY,
                        level.dimension().identifier(), Reason.NO_SESSION));
            } catch (RuntimeException ignored) {
            }
            return Reason.NO_SESSION;
        }
        // Set while the move below runs, so a repeated or nested return request on the same
        // session gets BUSY.
        if (value.returning) return reject(player, value, Reason.BUSY);
        if (!value.session.nonce().equals(nonce)) return reject(player, value, Reason.INVALID_SESSION);
        Session session = value.session;
        if (!GarageTestDrivePolicy.withinLifetime(session.started(), now)) {
            // Unlike the other rejections, expiry ends the session and reports it inactive.
            sessions(server).remove(player.getUUID());
            send(player, session, Reason.EXPIRED, false);
            return Reason.EXPIRED;
        }
        if (!level.dimension().identifier().equals(session.dimension())) {
            return reject(player, value, Reason.WRONG_DIMENSION);
        }
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild()
                || !player.containerMenu.getCarried().isEmpty()
                || player.containerMenu != player.inventoryMenu) {
            return reject(player, value, Reason.PROTECTED);
        }
        if (!(level.getEntity(session.vehicle()) instanceof AutomobileEntity car)
                || !car.isAlive() || car.isDecorative()) {
            return reject(player, value, Reason.INVALID_SESSION);
        }
        if (!car.getVehicleAccess().isOwner(player.getUUID())
                || !player.isCreative() && car.isInvulnerable()) {
            return reject(player, value, Reason.OWNER_REQUIRED);
        }
        if (!level.mayInteract(player, car.blockPosition()) || !level.mayInteract(player, player.blockPosition())) {
            return reject(player, value, Reason.PROTECTED);
        }
        if (player.getVehicle() != car || !car.isDriving(player) || car.getControllingPassenger() != player) {
            return reject(player, value, Reason.DRIVER_REQUIRED);
        }
        if (!GarageTestDrivePolicy.soleDriver(true, true, car.getPassengers().size(), car.isPassenger())) {
            return reject(player, value, Reason.OCCUPIED);
        }
        if (!GarageTestDrivePolicy.withinRadius(car.distanceToSqr(Vec3.atCenterOf(session.origin())))) {
            return reject(player, value, Reason.OUT_OF_RANGE);
        }
        if (!GarageTestDrivePolicy.stopped(car.getHSpeed(), car.getVSpeed(),
                car.getDeltaMovement().lengthSqr(), car.automobileOnGround())) {
            return reject(player, value, car.automobileOnGround() ? Reason.MOVING : Reason.NOT_GROUNDED);
        }
        // Assembler required if the session recorded it or the player is now in survival.
        Reason origin = originReason(player, session.origin(),
                session.requireAssembler() || !player.isCreative());
        if (origin != Reason.READY) return reject(player, value, origin);
        Optional<GarageReturnPlacement.Placement> destination = GarageReturnPlacement.find(player, car,
                session.origin(), session.originPlayer());
        if (destination.isEmpty()) return reject(player, value, Reason.BLOCKED);
        value.returning = true;
        GarageReturnPlacement.Placement target = destination.get();
        Vec3 oldCar = car.position();
        Vec3 oldPlayer = player.position();
        float oldYaw = car.getYRot(), oldPitch = car.getXRot();
        float oldPlayerYaw = player.getYRot(), oldPlayerPitch = player.getXRot();
        Vec3 oldMotion = car.getDeltaMovement();
        // Four steps go to the transaction: dismount and move the car to the target with pitch 0,
        // move the player to the target facing the same yaw, then two steps that put the car and
        // the player back at their saved positions and rotations.
        GarageTestDriveReturnTransaction.Result result = GarageTestDriveReturnTransaction.move(() -> {
            player.stopRiding();
            return !player.isPassenger() && car.teleportTo(level, target.car().x, target.car().y,
                    target.car().z, Set.of(), target.yaw(), 0F, false);
        }, () -> player.teleportTo(level, target.player().x, target.player().y, target.player().z,
                Set.of(), target.yaw(), oldPlayerPitch, false), () -> car.teleportTo(
                level, oldCar.x, oldCar.y, oldCar.z, Set.of(), oldYaw, oldPitch, false), () -> player.teleportTo(
                level, oldPlayer.x, oldPlayer.y, oldPlayer.z, Set.of(), oldPlayerYaw, oldPlayerPitch, false));
        if (!result.committed()) {
            // On failure the car's saved motion is restored and the session stays open; the player
            // remounts only if the transaction reports the positions restored.
            car.setDeltaMovement(oldMotion);
            value.returning = false;
            if (result.restored()) player.startRiding(car);
            return reject(player, value, Reason.RETURN_FAILED);
        }
        // Leaves the returned car switched off, still and on the ground.
        car.requestIgnition(false);
        car.setDeltaMovement(Vec3.ZERO);
        car.setOnGround(true);
        // The session is removed before reopening, so a REOPEN_FAILED result still ends the test
        // drive.
        sessions(server).remove(player.getUUID());
        Reason reason = reopen(player, session, true) ? Reason.RETURNED : Reason.REOPEN_FAILED;
        send(player, session, reason, false);
        return reason;
    }

    private static Reason originReason(ServerPlayer player, BlockPos origin, boolean requireAssembler) {
        ServerLevel level = player.level();
        if (!level.hasChunkAt(origin) || !level.areEntitiesLoaded(ChunkPos.pack(
                origin.getX() >> 4, origin.getZ() >> 4))) return Reason.UNLOADED;
        BlockState state = level.getBlockState(origin);
        // An assembler is always accepted; a garage is accepted only when no assembler is
        // required.
        if (!state.is(AutomobilityBlocks.AUTOMOBILE_ASSEMBLER.require())
                && (requireAssembler || !state.is(AutomobilityBlocks.GARAGE.require()))) {
            return Reason.ORIGIN_MISSING;
        }
        return level.mayInteract(player, origin) ? Reason.READY : Reason.PROTECTED;
    }

    private static boolean reopen(ServerPlayer player, Session session, boolean resume) {
        try {
            // An opener that throws counts as a failed reopen, and the player gets the overlay
            // message.
            if (opener.open(player, session.origin(), session.vehicle(), resume)) return true;
        } catch (RuntimeException ignored) {
        }
        player.sendOverlayMessage(Component.translatable(Reason.REOPEN_FAILED.key()));
        return false;
    }

    public static void disconnect(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Bound current = bound(player);
        // The two-argument remove deletes the entry only if it still maps to this exact Bound.
        if (current != null) sessions(server).remove(player.getUUID(), current);
        Map<UUID, RequestBudget> budgets = REQUESTS.get(server);
        if (budgets != null) {
            RequestBudget value = budgets.get(player.getUUID());
            // A budget is removed only if it belongs to this connection, leaving a newer
            // connection's budget alone.
            if (value != null && value.connection == player.connection) budgets.remove(player.getUUID());
        }
    }

    public static void stop(MinecraftServer server) {
        SESSIONS.remove(server);
        REQUESTS.remove(server);
    }

    public static void tick(MinecraftServer server) {
        // The cleanup runs once every 20 server ticks.
        if (server.getTickCount() % 20 != 0) return;
        Map<UUID, RequestBudget> budgets = REQUESTS.get(server);
        if (budgets != null) {
            budgets.entrySet().removeIf(e -> {
                ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
                // Budgets go when the player is offline or has reconnected on a different
                // connection.
                return player == null || player.connection != e.getValue().connection;
            });
        }
        Map<UUID, Bound> values = sessions(server);
        Iterator<Map.Entry<UUID, Bound>> iterator = values.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Bound> entry = iterator.next();
            Bound value = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Sessions of offline or reconnected players are removed silently, with no packet.
            if (player == null || player.connection != value.connection) {
                iterator.remove();
                continue;
            }
            ServerLevel level = player.level();
            Reason invalid = null;
            // Checks run in order and the first failure is reported, so a dead player in another
            // dimension gets INVALID_SESSION, not WRONG_DIMENSION.
            if (!player.isAlive() || player.isSpectator()) invalid = Reason.INVALID_SESSION;
            else if (!level.dimension().identifier().equals(value.session.dimension())) invalid = Reason.WRONG_DIMENSION;
            else if (!GarageTestDrivePolicy.withinLifetime(value.session.started(), level.getGameTime())) invalid = Reason.EXPIRED;
            else if (!(level.getEntity(value.session.vehicle()) instanceof AutomobileEntity car && car.isAlive())) invalid = Reason.INVALID_SESSION;
            else if (!car.getVehicleAccess().isOwner(player.getUUID())) invalid = Reason.OWNER_REQUIRED;
            if (invalid != null) {
                iterator.remove();
                send(player, value.session, invalid, false);
            }
        }
    }

    /**
     * Pairs a session with the connection that created it; returning is the only mutable field,
     * guarding returnToGarage against overlapping requests.
     */
    private static final class Bound {
        final Session session;
        final Object connection;
        boolean returning;

        Bound(Session session, Object connection) {
            this.session = session;
            this.connection = connection;
        }
    }

    /**
     * Time of the last accepted return request and the connection that made it; a budget from
     * another connection never blocks a request.
     */
    private record RequestBudget(Object connection, long tick) {
    }
}
