/*
 * Tracks a garage test drive on the client. The server pushes session states through receive, and
 * each accepted state is tied to the connection, level and player present at that moment. expire
 * runs at the start of every reader and drops the session once any of those objects changes, the
 * player dies or is removed, or the dimension differs. The return key, read in tick, or
 * requestReturn sends a Return packet carrying the session nonce and marks a reply as pending,
 * which times out after eight seconds. A session dropped while the same connection stays up leaves
 * its nonce retired for five seconds, so a late inactive state for it is still handled.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.GarageTestDrivePolicy;
import io.github.sylavo.automobility.entity.GarageTestDriveService;
import io.github.sylavo.automobility.screen.VehicleSettingsScreen;
import io.github.sylavo.automobility.util.network.GarageTestDrivePackets;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class GarageTestDriveClient {
    /**
     * Both values are in nanoseconds and are compared by subtraction, as in now - requestedAt >=
     * REPLY_TIMEOUT, which stays correct across a System.nanoTime wraparound.
     */
    private static final long REPLY_TIMEOUT = TimeUnit.SECONDS.toNanos(8), FEEDBACK_TIME = TimeUnit.SECONDS.toNanos(5);
    private static KeyMapping returnKey;
    /**
     * Until initialize supplies a real sender, every send reports failure, so requestReturn shows
     * the retry text instead.
     */
    private static Predicate<GarageTestDrivePackets.Return> sender = request -> false;
    private static GarageTestDrivePackets.State session;
    /**
     * These are identity snapshots taken when a session is accepted; expire compares them by
     * reference, so a new connection, level or player object ends the session.
     */
    private static Object connection, level, player;
    private static boolean returning;
    private static long requestedAt, feedbackUntil;
    private static Component feedback;
    /**
     * Nonce and connection of a session dropped by expire, kept until retiredUntil so that a late
     * inactive state can still be matched.
     */
    private static UUID retiredNonce;
    private static Object retiredConnection;
    private static long retiredUntil;

    /**
     * Replaces the key and the sender and wipes all session state; if the key is null, tick never
     * sees a press.
     */
    public static void initialize(KeyMapping mapping, Predicate<GarageTestDrivePackets.Return> send) {
        returnKey = mapping;
        sender = send;
        clear();
    }

    public static void receive(GarageTestDrivePackets.State state) {
        Minecraft client = Minecraft.getInstance();
        // Running expire first means the matching below sees current state.
        expire(client);
        if (client.getConnection() == null || client.level == null || client.player == null
                || !client.player.isAlive()) return;
        // An inactive state is accepted only if its nonce matches the live session, or matches the
        // retired nonce on the same connection before that deadline; any other inactive state is
        // ignored.
        if (!state.active()) {
            boolean activeMatch = session != null && session.nonce().equals(state.nonce());
            // A negative value of System.nanoTime() - retiredUntil means the retirement deadline
            // has not passed yet.
            boolean retiredMatch = session == null
                    && retiredConnection == client.getConnection()
                    && state.nonce().equals(retiredNonce)
                    && System.nanoTime() - retiredUntil < 0L;
            if (!activeMatch && !retiredMatch) return;
            clear();
            // A RETURNED ending shows no overlay message; every other ending reason is shown once.
            if (state.reason() != GarageTestDriveService.Reason.RETURNED) {
                client.player.sendOverlayMessage(Component.translatable(state.reason().key()));
            }
            return;
        }
        // An active state for another dimension is ignored, because expire would drop it
        // immediately.
        if (!state.dimension().equals(client.level.dimension().identifier())) return;
        // With no live session, any active state in this dimension is accepted. A different nonce
        // replaces the live session only when its reason is STARTED.
        if (session != null && !session.nonce().equals(state.nonce())
                && state.reason() != GarageTestDriveService.Reason.STARTED) return;
        session = state;
        connection = client.getConnection();
        level = client.level;
        player = client.player;
        // Accepting a state discards any retired record and any pending return request.
        retiredNonce = null;
        retiredConnection = null;
        retiredUntil = 0L;
        returning = false;
        // STARTED and READY clear the feedback; any other reason becomes feedback that lasts
        // FEEDBACK_TIME.
        if (state.reason() == GarageTestDriveService.Reason.STARTED
                || state.reason() == GarageTestDriveService.Reason.READY) {
            feedback = null;
            feedbackUntil = 0L;
        } else {
            feedback = Component.translatable(state.reason().key());
            feedbackUntil = System.nanoTime() + FEEDBACK_TIME;
        }
    }

    public static void tick(Minecraft client) {
        expire(client);
        boolean pressed = false;
        // All queued clicks are drained, so they do not fire on later ticks, and several clicks in
        // one tick make only one request.
        if (returnKey != null) while (returnKey.consumeClick()) pressed = true;
        if (!pressed || client.gui.screen() != null || client.player == null) return;
        // A press counts only while the player is the driver of the session's vehicle.
        if (!(client.player.getVehicle() instanceof AutomobileEntity auto)
                || !matchesVehicle(auto)
                || !VehicleClientControls.isDriver(client, auto)) return;
        requestReturn();
    }

    /**
     * Clears the state only when the closed connection is the one the session or the retired
     * record belongs to, compared by identity.
     */
    public static void disconnected(Object oldConnection) {
        if (connection == oldConnection || retiredConnection == oldConnection) clear();
    }

    private static void expire(Minecraft client) {
        if (session != null && (client.getConnection() != connection || client.level != level || client.player != player
                || client.player == null || !client.player.isAlive() || client.player.isRemoved()
                || !session.dimension().equals(client.level.dimension().identifier()))) {
            GarageTestDrivePackets.State previous = session;
            Object previousConnection = connection;
            clear();
            // The nonce is retired only if the same connection is still up, as after a death or a
            // dimension change; a new connection gets no retired record.
            if (client.getConnection() == previousConnection) {
                retiredNonce = previous.nonce();
                retiredConnection = previousConnection;
                retiredUntil = System.nanoTime() + FEEDBACK_TIME;
            }
            return;
        }
        long now = System.nanoTime();
        // If no reply arrives within REPLY_TIMEOUT, the pending flag is reset and the retry text
        // is shown.
        if (returning && now - requestedAt >= REPLY_TIMEOUT) {
            returning = false;
            feedback = text("return_retry");
            feedbackUntil = now + FEEDBACK_TIME;
        }
        if (feedback != null && now - feedbackUntil >= 0) feedback = null;
        // The retired record lapses at retiredUntil, after which a late inactive state for it is
        // ignored.
        if (retiredNonce != null && now - retiredUntil >= 0) {
            retiredNonce = null;
            retiredConnection = null;
            retiredUntil = 0L;
        }
    }

    private static void clear() {
        session = null;
        player = level = connection = null;
        returning = false;
        feedbackUntil = requestedAt = 0L;
        feedback = null;
        retiredNonce = null;
        retiredConnection = null;
        retiredUntil = 0L;
    }

    public static @Nullable GarageTestDrivePackets.State session() {
        expire(Minecraft.getInstance());
        return session;
    }

    public static boolean returning() {
        expire(Minecraft.getInstance());
        return returning;
    }

    public static @Nullable Component feedback() {
        expire(Minecraft.getInstance());
        return feedback;
    }

    public static KeyMapping returnKey() {
        return returnKey;
    }

    public static Component binding() {
        return VehicleClientControls.binding(returnKey);
    }

    /**
     * Besides matching the session's vehicle UUID, the client level must resolve the entity id to
     * this exact object, so a stale or replaced entity does not match.
     */
    public static boolean matchesVehicle(@Nullable AutomobileEntity auto) {
        Minecraft client = Minecraft.getInstance();
        expire(client);
        return session != null && auto != null
                && auto.level() == client.level && auto.isAlive() && !auto.isRemoved()
                && session.vehicle().equals(auto.getUUID())
                && client.level.getEntity(auto.getId()) == auto;
    }

    /**
     * Checks run in order and the first one that fails gives the reason. When return is allowed,
     * the reason is the current feedback or, if there is none, the help text.
     */
    public static ReturnAvailability availability(@Nullable AutomobileEntity auto) {
        Minecraft client = Minecraft.getInstance();
        if (!matchesVehicle(auto)) return denied(GarageTestDriveService.Reason.NO_SESSION);
        if (!VehicleClientControls.isDriver(client, auto)) {
            return denied(GarageTestDriveService.Reason.DRIVER_REQUIRED);
        }
        // The driver must be the only passenger.
        if (auto.getPassengers().size() != 1) return denied(GarageTestDriveService.Reason.OCCUPIED);
        if (!auto.automobileOnGround()) return denied(GarageTestDriveService.Reason.NOT_GROUNDED);
        if (!GarageTestDrivePolicy.stopped(auto.getHSpeed(), auto.getVSpeed(), auto.getDeltaMovement().lengthSqr(), true)) {
            return new ReturnAvailability(false, text("stop_first"));
        }
        if (returning) return new ReturnAvailability(false, text("return_waiting"));
        return new ReturnAvailability(true, feedback == null ? text("return_help") : feedback);
    }

    public static boolean requestReturn() {
        Minecraft client = Minecraft.getInstance();
        // A request is allowed with no screen open, or from the vehicle settings screen.
        if (client.gui.screen() != null && !(client.gui.screen() instanceof VehicleSettingsScreen)) return false;
        AutomobileEntity auto = client.player != null
                && client.player.getVehicle() instanceof AutomobileEntity car ? car : null;
        ReturnAvailability availability = availability(auto);
        if (!availability.enabled()) {
            // Denial feedback is stored and shown only while the player rides the session's
            // vehicle; otherwise the request fails silently.
            if (matchesVehicle(auto)) {
                feedback = availability.reason();
                feedbackUntil = System.nanoTime() + FEEDBACK_TIME;
                if (client.player != null) client.player.sendOverlayMessage(feedback);
            }
            return false;
        }
        GarageTestDrivePackets.Return request = new GarageTestDrivePackets.Return(session.nonce());
        // The pending flag is set before sending and undone if the sender refuses. A true result
        // only means the packet was handed off; the reply comes through receive, and expire
        // handles the timeout.
        returning = true;
        requestedAt = System.nanoTime();
        feedback = null;
        if (!sender.test(request)) {
            returning = false;
            feedback = text("return_retry");
            feedbackUntil = System.nanoTime() + FEEDBACK_TIME;
            return false;
        }
        return true;
    }

    private static ReturnAvailability denied(GarageTestDriveService.Reason reason) {
        return new ReturnAvailability(false, Component.translatable(reason.key()));
    }

    /**
     * Builds the translation key under the garage.automobility.test_drive. prefix.
     */
    private static Component text(String key) {
        return Component.translatable("garage.automobility.test_drive." + key);
    }

    public record ReturnAvailability(boolean enabled, Component reason) {}

    private GarageTestDriveClient() {}
}
