/*
 * Keeps static state that decides whether client-side physics may run against a remote server.
 * beginRemoteSession opens a session with a new nonzero nonce. Status replies count only when they
 * echo that nonce, and the server's presence is recorded separately through setServerHasMomentum.
 * physicsAllowed and blocksDriving combine these flags. With no remote session, physics is allowed
 * and driving is never blocked.
 */
package io.github.obredor.momentum.network;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/** Client-local Momentum physics endorsement scoped to one remote server link. */
public final class ClientPhysicsSession {
    /**
     * The counter is seeded randomly, so nonces differ between client runs, and each session takes
     * the next value.
     */
    private static final AtomicLong NEXT_NONCE =
            new AtomicLong(ThreadLocalRandom.current().nextLong());

    private static long sessionNonce;
    private static boolean remoteSession;
    private static boolean compatible;
    private static boolean presenceKnown;
    private static boolean serverHasMomentum;

    private ClientPhysicsSession() {}

    public static void beginRemoteSession() {
        long next = NEXT_NONCE.incrementAndGet();
        // Zero means no session, so a counter wrap onto zero is skipped.
        if (next == 0L) next = NEXT_NONCE.incrementAndGet();
        sessionNonce = next;
        remoteSession = true;
        compatible = false;
        presenceKnown = false;
        serverHasMomentum = false;
    }

    public static void endSession() {
        sessionNonce = 0L;
        remoteSession = false;
        compatible = false;
        presenceKnown = false;
        serverHasMomentum = false;
    }

    public static void receiveStatus(int revision, long nonce, boolean allowed) {
        // Replies meant for an earlier session are dropped, and so is any reply after endSession,
        // because the stored nonce is then zero and a zero nonce is never accepted.
        if (!remoteSession || nonce == 0L || nonce != sessionNonce) return;
        compatible = allowed && PhysicsContract.accepts(revision);
    }

    /** Presence only counts while a remote session is active. */
    public static void setServerHasMomentum(boolean present) {
        // Outside a remote session, presence stays unknown and false, so a late call cannot mark
        // it known.
        presenceKnown = remoteSession;
        serverHasMomentum = remoteSession && present;
    }

    /**
     * When a remote session is active, all four flags must hold. For example, a compatible status
     * with no snapshot still gives false.
     */
    public static boolean physicsAllowed(boolean compatibleSnapshotPresent) {
        return !remoteSession
                || (presenceKnown && serverHasMomentum && compatible && compatibleSnapshotPresent);
    }

    public static boolean blocksDriving(boolean compatibleSnapshotPresent) {
        // Defaults to treating the server snapshot as one that requests physics.
        return blocksDriving(compatibleSnapshotPresent, true);
    }

    public static boolean blocksDriving(boolean compatibleSnapshotPresent,
            boolean serverSnapshotRequestsPhysics) {
        // Driving is blocked while presence is still unknown. A server without the mod never
        // blocks. A compatible snapshot that does not request physics does not block. Otherwise,
        // driving is blocked whenever physicsAllowed is false.
        if (!remoteSession) return false;
        if (!presenceKnown) return true;
        if (!serverHasMomentum) return false;
        if (compatibleSnapshotPresent && !serverSnapshotRequestsPhysics) return false;
        return !physicsAllowed(compatibleSnapshotPresent);
    }

    public static long nonce() { return sessionNonce; }
    public static boolean isRemoteSession() { return remoteSession; }
    public static boolean isCompatible() { return compatible; }
    public static boolean serverHasMomentum() { return serverHasMomentum; }
    public static boolean presenceKnown() { return presenceKnown; }
}
