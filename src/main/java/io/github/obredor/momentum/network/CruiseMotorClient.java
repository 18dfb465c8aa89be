/*
 * Runs the client side of a cruise-motor lease: it asks the server for permission to hold a car at
 * a target, tracks grants in a CruiseMotorLease, and feeds the granted target to
 * CruiseMotorPrediction. Connection events reset state for each connection, and JOIN records
 * whether the server accepts requests. Each update call may send a SET or RENEW request. Once a
 * grant is active, update sends one more RENEW and marks the motor continuous. Grants are checked
 * on the client thread against the connection, player, car and pending sequence. cancel and
 * manualForward withdraw the lease and notify the server.
 */
package io.github.obredor.momentum.network;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.MomentumBrakeState;
import io.github.obredor.momentum.MomentumCruiseControl;
import io.github.obredor.momentum.MomentumDriftState;
import io.github.obredor.momentum.config.MomentumConfig;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class CruiseMotorClient {
    /**
     * One lease object serves every connection; INIT gives it a fresh nonce each time.
     */
    private static final CruiseMotorLease<AutomobileEntity> lease = new CruiseMotorLease<>();
    /**
     * The current connection's handler. It is compared by identity so that events and grants from
     * other connections are ignored.
     */
    private static Object connection;
    private static AutomobileEntity requestedCar;
    private static boolean supported;
    /**
     * The nanoTime before which no new request is sent after a refusal; 0 means there is no wait.
     */
    private static long retryAfter;
    private static boolean continuous;
    /**
     * Stores the target of the continuous motor, so a change in target can be detected
     * bit-exactly.
     */
    private static float continuousTarget;
    /**
     * The car whose input needs one forced resync after its continuous motor was withdrawn.
     */
    private static AutomobileEntity forceSyncCar;

    private CruiseMotorClient() {}

    public static void initialize() {
        // From this point on, prediction reads targetFor instead of the default that always
        // returns NaN.
        CruiseMotorPrediction.install(CruiseMotorClient::targetFor);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            long nonce;
            // Loops until the nonce is nonzero, because lease.begin throws on zero.
            do nonce = ThreadLocalRandom.current().nextLong();
            while (nonce == 0L);
            lease.begin(nonce);
            connection = handler;
            requestedCar = null;
            supported = false;
            retryAfter = 0L;
            continuous = false;
            forceSyncCar = null;
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                supported = handler == connection && ClientPlayNetworking.canSend(CruiseMotorRequest.TYPE));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Only the tracked connection's disconnect clears the state.
            if (connection == handler) {
                lease.end();
                connection = null;
                requestedCar = null;
                supported = false;
                continuous = false;
                forceSyncCar = null;
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(CruiseMotorGrant.TYPE, (grant, ctx) -> {
            // Capture the connection the grant arrived on before deferring to the client thread.
            ClientPacketListener actual = ctx.client().getConnection();
            ctx.client().execute(() -> {
                Minecraft client = ctx.client();
                AutomobileEntity car = requestedCar;
                // Drops a grant that arrived on a stale connection, targets another world, driver
                // or car, or comes while the player no longer drives the car.
                if (actual == null || actual != connection || client.getConnection() != actual
                        || car == null || client.level != car.level() || client.player == null
                        || !grant.driverUuid().equals(client.player.getUUID())
                        || !car.isDriving(client.player)
                        || car.getId() != grant.entityId() || !car.getUUID().equals(grant.entityUuid())) return;
                CruiseMotorLease.Pending<AutomobileEntity> pending = lease.pending();
                // Only the grant that answers the current pending request counts; replies to older
                // sequences are ignored.
                if (pending == null || grant.nonce() != lease.nonce()
                        || grant.sequence() != pending.sequence() || pending.context() != car) return;
                // A refusal (receive false and accepted false) delays the next request by 500 ms.
                // A grant marked accepted that fails the lease checks can be retried at once.
                if (!lease.receive(grant.nonce(), grant.sequence(), car, grant.targetKmh(),
                        grant.accepted(), grant.durationMs(), System.nanoTime()) && !grant.accepted()) {
                    retryAfter = System.nanoTime() + 500_000_000L;
                }
            });
        });
    }

    /**
     * True only when the server supports requests on the current connection and the local player
     * is the driver and first passenger of this car in the same level.
     */
    private static boolean context(AutomobileEntity car) {
        Minecraft c = Minecraft.getInstance();
        return supported && connection == c.getConnection() && c.player != null
                && c.level == car.level() && c.player.getVehicle() == car
                && car.isDriving(c.player) && car.getFirstPassenger() == c.player;
    }

    public static boolean update(AutomobileEntity car, float target) {
        // If the car is out of context or boosting, any lease is dropped and false is returned.
        if (!context(car) || car.getBoostTimer() > 0) { cancel(); return false; }
        long now = System.nanoTime();
        // A different car is withdrawn before a new request. So is a continuous motor whose lease
        // has lapsed or whose target changed, compared bit-exactly so that 0 and -0 differ.
        if (requestedCar != null && (requestedCar != car || (continuous
                && (!lease.active(car, now)
                || Float.floatToIntBits(continuousTarget) != Float.floatToIntBits(target))))) {
            cancel();
        }
        requestedCar = car;
        // A request goes out only when three things hold: no lease is active or the motor is
        // already continuous; the backoff has elapsed, using an overflow-safe nanoTime difference;
        // and the lease says one is needed, for example a renewal 250 ms after the grant.
        if ((!lease.active(car, now) || continuous) && (retryAfter == 0L || now - retryAfter >= 0L)
                && lease.needsRequest(car, target, now)) {
            // request returns null for a non-finite or negative target, or once the sequence is
            // exhausted.
            CruiseMotorLease.Pending<AutomobileEntity> request = lease.request(car, target, now);
            if (request != null) ClientPlayNetworking.send(new CruiseMotorRequest(
                    4, lease.nonce(), request.sequence(),
                    request.renewal() ? CruiseMotorRequest.RENEW : CruiseMotorRequest.SET, car.getId(),
                    car.getUUID(), target));
        }
        boolean active = lease.active(car, now);
        // On the first tick with an active lease, one RENEW is sent and the motor switches to
        // continuous, so later ticks renew through the branch above.
        if (active && !continuous) {
            CruiseMotorLease.Pending<AutomobileEntity> activation = lease.request(car, target, now);
            // A null here means the sequence is exhausted and the lease has ended, so the motor
            // reports itself inactive.
            if (activation == null) return false;
            ClientPlayNetworking.send(new CruiseMotorRequest(
                    4, lease.nonce(), activation.sequence(),
                    CruiseMotorRequest.RENEW, car.getId(), car.getUUID(), target));
            continuous = true; continuousTarget = target;
        }
        return active;
    }

    public static void cancel() { withdraw(false); }

    public static void manualForward() { withdraw(true); }

    /** Drops the local lease and tells the server, with the reason, when it can be reached. */
    private static void withdraw(boolean manualForward) {
        AutomobileEntity car = requestedCar;
        if (car == null) return;
        // A continuous motor that stops abruptly leaves this car flagged for one input resync.
        if (continuous) forceSyncCar = car;
        // cancel takes a new sequence so the server can order this withdrawal after earlier
        // requests; 0 means the lease has ended and nothing is sent.
        long seq = lease.cancel();
        requestedCar = null; retryAfter = 0L; continuous = false;
        if (seq != 0L && supported && connection == Minecraft.getInstance().getConnection()
                && ClientPlayNetworking.canSend(CruiseMotorRequest.TYPE)) {
            ClientPlayNetworking.send(new CruiseMotorRequest(4,
                    lease.nonce(), seq, manualForward ? CruiseMotorRequest.MANUAL_FORWARD
                    : CruiseMotorRequest.CANCEL, car.getId(), car.getUUID(), 0f));
        }
    }

    /** Force one coherent input sync after an abrupt continuous-motor handoff. */
    public static boolean consumeInputResync(AutomobileEntity car) {
        // Returns true once for the flagged car, then clears the flag.
        if (forceSyncCar != car) return false;
        forceSyncCar = null;
        return true;
    }

    private static double targetFor(AutomobileEntity car) {
        // Returns NaN, meaning no cruise motor, unless all of these hold: the motor is continuous
        // for this car in context, cruise is active and enabled, the engine runs, and no brake,
        // drift, burnout or boost applies.
        if (!continuous || requestedCar != car || !context(car) || !MomentumCruiseControl.isActiveFor(car)
                || !MomentumConfig.gameplay().cruise.enabled
                || !car.engineRunning() || MomentumBrakeState.rawBrakeHeld
                || MomentumBrakeState.brakeHeld || MomentumDriftState.driftKeyHeld || car.input.braking
                || car.rawBrakePedalHeld() || car.input.holdingDrift
                || car.burningOut() || car.getBoostTimer() > 0) return Double.NaN;
        // The lease target becomes NaN once the lease expires. Otherwise the km/h value is divided
        // by 72, so 72 km/h gives 1.0.
        return lease.target(car, System.nanoTime()) / 72d;
    }
}
