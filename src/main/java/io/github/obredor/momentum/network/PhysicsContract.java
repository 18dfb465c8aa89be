/*
 * Checks the handshake revision. The four-argument form also needs a nonzero nonce and a client
 * able to receive both the status and config payloads.
 */
package io.github.obredor.momentum.network;

/** Versioned physics contract shared by client and server. */
public final class PhysicsContract {
    public static final int REVISION = 4;

    private PhysicsContract() {}

    public static boolean accepts(int revision) {
        return revision == REVISION;
    }

    public static boolean accepts(int revision, long nonce, boolean canReceiveStatus,
                                  boolean canReceiveConfig) {
        return accepts(revision) && nonce != 0L && canReceiveStatus && canReceiveConfig;
    }
}
