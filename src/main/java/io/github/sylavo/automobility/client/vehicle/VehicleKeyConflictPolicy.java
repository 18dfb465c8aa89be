/*
 * Decides which key mappings belong to this mod and whether two mappings on one key clash.
 * classify builds a pair key that does not depend on argument order and checks it against the
 * allowed pairs.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.util.Set;

/** Tells this mod's key mappings apart and judges a pair of mappings bound to the same key. */
public final class VehicleKeyConflictPolicy {
    /**
     * Pairs meant to share a key: Momentum's drift key acts while driving, where jump drifts too,
     * and cruise resume gives way to the test-drive return key.
     */
    private static final Set<String> SHARED = Set.of("key.jump\nkey.momentum.handbrake_drift",
            "key.automobility.test_drive_return\nkey.momentum.cruise_resume");

    private VehicleKeyConflictPolicy() {}

    /** Kinds in the order the conflict screen lists them. */
    public enum Kind { CONFLICT, SHARED }

    /** Automobility's mappings and those of its Momentum add-on. */
    public static boolean owned(String name) {
        return name != null && (name.startsWith("key.automobility.") || name.startsWith("key.momentum."));
    }

    public static Kind classify(String first, String second) {
        // Sorting the names makes the key the same either way round: key.momentum.handbrake_drift
        // with key.jump puts key.jump first.
        String key = first.compareTo(second) < 0 ? first + "\n" + second : second + "\n" + first;
        // Any pair not listed is a conflict, including a name paired with itself.
        return SHARED.contains(key) ? Kind.SHARED : Kind.CONFLICT;
    }
}
