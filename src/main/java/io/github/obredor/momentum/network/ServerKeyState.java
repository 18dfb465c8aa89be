/*
 * Keeps the last brake and drift flags each player reported, in one static ConcurrentHashMap keyed
 * by player UUID. An unknown player reads as holding neither key.
 */
package io.github.obredor.momentum.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The brake and drift keys each player last reported to the server. */
public final class ServerKeyState {
    private record Keys(boolean brake, boolean drift) {}

    private static final Map<UUID, Keys> KEYS = new ConcurrentHashMap<>();

    private ServerKeyState() {}

    /**
     * Replaces both flags together; a null playerId throws, since ConcurrentHashMap rejects null
     * keys.
     */
    public static void set(UUID playerId, boolean brake, boolean drift) {
        KEYS.put(playerId, new Keys(brake, drift));
    }

    /**
     * Returns false when no entry exists, so an unset or removed player counts as not braking.
     */
    public static boolean getBrake(UUID playerId) {
        Keys keys = KEYS.get(playerId);
        return keys != null && keys.brake();
    }

    public static boolean getDrift(UUID playerId) {
        Keys keys = KEYS.get(playerId);
        return keys != null && keys.drift();
    }

    /**
     * Entries stay until removed or cleared, so a departed player's last flags remain readable
     * otherwise.
     */
    public static void remove(UUID playerId) {
        KEYS.remove(playerId);
    }

    public static void clearAll() {
        KEYS.clear();
    }
}
