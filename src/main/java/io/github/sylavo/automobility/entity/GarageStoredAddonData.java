/*
 * Blocks restoring a saved vehicle when any root key starts with AutoFuel or powerworks:, or
 * equals AutoTrip.
 */
package io.github.sylavo.automobility.entity;

import java.util.Set;

/** Pure addon-namespace predicate for preventing partial Garage restoration. */
public final class GarageStoredAddonData {
    private GarageStoredAddonData() {}

    public static boolean requiresQualifiedTransfer(Set<String> rootKeys) {
        return rootKeys.stream().anyMatch(key ->
                key.startsWith("AutoFuel") || key.equals("AutoTrip") || key.startsWith("powerworks:"));
    }
}
