/*
 * Acts as the server-side authority for a cruise motor that the client requests. A driver asks to
 * hold a target speed for one named car. The server checks the request and the driving conditions,
 * records a per-player session lease, and replies with a grant. initialize registers the payloads
 * and installs the speed-limit hook, which reads the client prediction on the client side and the
 * leased session on the server. It also wires the request receiver and the lifecycle events.
 * Requests are deferred onto the server thread with execute. Each server tick drops leases that
 * went stale or whose conditions stopped holding. Withdrawing a lease may also release the car's
 * accelerating input.
 */
package io.github.obredor.momentum.network;

import io.github.sylavo.automobility.automobile.driving.VehicleCruiseMotorLimit;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.accessor.SteeringDebugAccessor;
import io.github.obredor.momentum.config.MomentumConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class CruiseMotorServer {

    /**
     * Keyed by player UUID. A withdrawn lease only nulls car, so the entry stays. It leaves the
     * map on disconnect, when a different ServerPlayer object joins with that UUID, or when the
     * server stops. receive replaces it after the player object or connection changes.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();

    private CruiseMotorServer() {}

    public static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(CruiseMotorRequest.TYPE,
                CruiseMotorRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CruiseMotorGrant.TYPE,
                CruiseMotorGrant.CODEC);
        // On the server, targetFor yields NaN whenever no lease applies.
        VehicleCruiseMotorLimit.install(car -> car.level().isClientSide()
                ? CruiseMotorPrediction.targetFor(car) : targetFor(car));
        ServerPlayNetworking.registerGlobalReceiver(CruiseMotorRequest.TYPE,
                (packet, context) -> {
                    // Player and connection are captured on the network thread, so the deferred
                    // task can tell whether the player reconnected or was replaced before it ran.
                    ServerPlayer actor = context.player();
                    ServerGamePacketListenerImpl connection = actor.connection;
                    context.server().execute(() -> {
                        // When the task runs, the request is dropped if the connection object
                        // changed or the player list now holds another ServerPlayer for this UUID.
                        if (actor.connection != connection
                                || context.server().getPlayerList().getPlayer(actor.getUUID())
                                != actor) {
                            return;
                        }
                        receive(actor, packet);
                    });
                });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                remove(handler.player));
        // A leftover session from an earlier ServerPlayer instance with the same UUID is
        // discarded.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            Session old = sessions.get(handler.player.getUUID());
            if (old != null && old.actor != handler.player) {
                sessions.remove(handler.player.getUUID());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> sessions.clear());
        // withdraw only clears fields and never changes the map, so this loop does not alter the
        // collection it walks. A session without a car is skipped. A session with a car loses its
        // lease once the grant is outside the 1000 window passed to CruiseMotorLease.fresh, or
        // once valid fails.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            long now = System.nanoTime();
            for (Session session : sessions.values()) {
                if (session.car == null) continue;
                boolean expired = !CruiseMotorLease.fresh(
                        session.issued, now, 1000);
                if (expired || !valid(session, session.car)) withdraw(session, false);
            }
        });
    }

    /**
     * ForwardOwnership.withdraw is always called first and decides whether the forward input is
     * released. Only then, and only while this player still owns the car and it is accelerating,
     * is accelerating cleared and the car marked dirty. The car reference is cleared in every
     * case.
     */
    private static void withdraw(Session s, boolean manualForward) {
        AutomobileEntity car = s.car;
        if (s.forward.withdraw(manualForward)
                && car != null && owns(s, car) && car.input.accelerating) {
            car.input.accelerating = false;
            car.markDirty();
        }
        s.car = null;
    }

    /**
     * The identity check stops a late disconnect from deleting a session that belongs to a newer
     * ServerPlayer with the same UUID.
     */
    private static void remove(ServerPlayer actor) {
        Session s = sessions.get(actor.getUUID());
        if (s != null && s.actor == actor) sessions.remove(actor.getUUID());
    }

    private static boolean current(ServerPlayer actor) {
        return actor.connection != null
                && actor.connection.isAcceptingMessages()
                && actor.level().getServer().getPlayerList()
                .getPlayer(actor.getUUID()) == actor;
    }

    /**
     * The connection comparison rejects a session created under an earlier connection of the same
     * player object.
     */
    private static boolean owns(Session s, AutomobileEntity c) {
        return current(s.actor)
                && s.actor.connection == s.connection
                && !c.isRemoved()
                && s.actor.level() == c.level()
                && s.actor.getVehicle() == c
                && c.isDriving(s.actor)
                && c.getFirstPassenger() == s.actor;
    }

    /**
     * Extends owns with handshake permission, config, and live driving conditions. The target must
     * be finite and lie between minActivationKmh and maxTargetKmh inclusive. Brake, drift,
     * burnout, boost, and the brake or drift keys held in ServerKeyState all refuse.
     */
    private static boolean valid(Session s, AutomobileEntity c) {
        MomentumConfig cfg = MomentumConfig.get();
        return owns(s, c)
                && ServerPhysicsSessions.mayUseCruiseMotor(s.actor)
                && cfg.cruise.enabled
                && c.engineRunning()
                && c.hasFreshAcceptedClientInput()
                && !c.horizontalCollision
                && Float.isFinite(s.target)
                && s.target >= cfg.cruise.minActivationKmh
                && s.target <= cfg.cruise.maxTargetKmh
                && (!(c instanceof SteeringDebugAccessor access)
                || !(access.momentum$getEngineSpeed() < 0f))
                && !c.input.braking && !c.rawBrakePedalHeld()
                && !c.input.holdingDrift && !c.burningOut()
                && c.getBoostTimer() == 0
                && !ServerKeyState.getBrake(s.actor.getUUID())
                && !ServerKeyState.getDrift(s.actor.getUUID());
    }

    /**
     * A stale player, a client that cannot receive grants, a wrong revision, an operation outside
     * 0 to 3, or a non-finite target gets no reply at all.
     */
    private static void receive(ServerPlayer actor, CruiseMotorRequest p) {
        if (!current(actor)
                || !ServerPlayNetworking.canSend(actor, CruiseMotorGrant.TYPE)
                || !PhysicsContract.accepts(p.revision())
                || p.operation() < 0 || p.operation() > 3
                || !Float.isFinite(p.targetKmh())) {
            return;
        }
        // The session is reused only for the same player object and connection. Otherwise a new
        // one resets the sequence gate, forward ownership and rate counters.
        Session s = sessions.get(actor.getUUID());
        if (s == null || s.actor != actor || s.connection != actor.connection) {
            s = new Session(actor);
            sessions.put(actor.getUUID(), s);
        }
        // Requests that the gate rejects for their nonce and sequence also get no reply.
        if (!s.gate.accept(p.nonce(), p.sequence())) return;
        int tick = actor.level().getServer().getTickCount();
        // Only operations 1 and 2 increment the counter, which resets when the tick number
        // changes. A fifth such request in one tick is refused and withdrawn.
        if (tick != s.lastTick) { s.lastTick = tick; s.requests = 0; }
        boolean accepted = false;
        // Operations 0 and 3 release the lease, and only 3 passes manualForward. Operations 1 and
        // 2 need the entity id to resolve to a car in the player's level with the matching UUID.
        if (p.operation() == 0 || p.operation() == 3) {
            withdraw(s, p.operation() == 3);
        } else if (++s.requests <= 4
                && actor.level().getEntity(p.entityId()) instanceof AutomobileEntity car
                && car.getUUID().equals(p.entityUuid())) {
            boolean renewal = p.operation() == 2;
            // A renewal counts only for the car already leased, the identical target bits, and a
            // lease still fresh. Bits are compared, so 0.0 and -0.0 differ.
            boolean matchingRenewal = !renewal || (s.car == car
                    && Float.floatToIntBits(s.target)
                    == Float.floatToIntBits(p.targetKmh())
                    && CruiseMotorLease.fresh(
                    s.issued, System.nanoTime(), 1000));
            // A new lease first ends any current one, even on the same car, so forward ownership
            // restarts through offer.
            if (!renewal && s.car != null) withdraw(s, false);
            // The target is stored before valid runs so the range check sees it, and it stays
            // stored even when the request is refused.
            s.target = p.targetKmh();
            if (matchingRenewal && valid(s, car)) {
                s.car = car;
                s.issued = System.nanoTime();
                if (renewal) s.forward.confirm(); else s.forward.offer();
                accepted = true;
            } else {
                withdraw(s, false);
            }
        } else {
            withdraw(s, false);
        }
        // The grant echoes nonce, sequence, entity and target so the client can match it. The last
        // field is 1000 when accepted and 0 when refused.
        ServerPlayNetworking.send(actor, new CruiseMotorGrant(
                p.nonce(), p.sequence(), p.entityId(), p.entityUuid(),
                actor.getUUID(), accepted, p.targetKmh(),
                accepted ? 1000 : 0));
    }

    /**
     * Impacts below impactCancelMinSpeedKmh, cars without a player driver, and sessions leasing
     * another car are ignored.
     */
    public static void cancelOnImpact(AutomobileEntity car, float speedKmh) {
        if (speedKmh < MomentumConfig.get().cruise.impactCancelMinSpeedKmh) return;
        if (car.getFirstPassenger() instanceof ServerPlayer actor) {
            Session s = sessions.get(actor.getUUID());
            if (s != null && s.car == car) withdraw(s, false);
        }
    }

    /**
     * Returns the target divided by 72 only while the driver's session leases this car, valid
     * holds and the lease is fresh. For example, a target of 90 gives 1.25. valid is re-run on
     * every call.
     */
    private static double targetFor(AutomobileEntity car) {
        if (!(car.getFirstPassenger() instanceof ServerPlayer actor)) return Double.NaN;
        Session s = sessions.get(actor.getUUID());
        return (s != null && s.car == car && valid(s, car)
                && CruiseMotorLease.fresh(s.issued, System.nanoTime(), 1_000))
                ? s.target / 72.0 : Double.NaN;
    }

    private static final class Session {
        final ServerPlayer actor;
        /**
         * Held as Object and only compared by identity to detect a changed connection.
         */
        final Object connection;
        final CruiseMotorLease.SequenceGate gate = new CruiseMotorLease.SequenceGate();
        final CruiseMotorLease.ForwardOwnership forward =
                new CruiseMotorLease.ForwardOwnership();
        /**
         * A null car means no active lease. issued is the System.nanoTime of the latest grant.
         */
        AutomobileEntity car;
        float target;
        long issued;
        /**
         * Starts at -1, so the first request always resets the counter.
         */
        int lastTick = -1;
        int requests;
        Session(ServerPlayer actor) {
            this.actor = actor;
            this.connection = actor.connection;
        }
    }
}
