/*
 * Preserves entity fields that a rewritten carrier image would otherwise lose. capture collects
 * keys of the original image that the new image lacks, skipping vanilla entity keys and several
 * carrier-specific names. appendMissing restores them without overwriting keys already present.
 * presentExactly checks that every captured field survived unchanged.
 */
package io.github.sylavo.automobility.entity;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class GarageOpaqueState {
    private GarageOpaqueState() {}
    /**
     * Vanilla entity keys, never captured.
     */
    private static final Set<String> VANILLA = Set.of(
            "id", "UUID", "Pos", "Motion", "Rotation", "FallDistance", "Fire", "Air", "OnGround", "Invulnerable",
            "PortalCooldown", "CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing", "Tags", "Passengers",
            "HasVisualFire", "VisualFire", "IsAirborne");

    /** Keeps fields of the original image that the presented image lacks, except vanilla and known carrier fields. */
    public static CompoundTag capture(CompoundTag before, CompoundTag presented) {
        var opaque = new CompoundTag();
        for (var key : before.keySet()) {
            // Skips keys with the prefixes AutoFuel and powerworks:, and the exact names AutoTrip
            // and the carrier marker key.
            if (!presented.contains(key) && !VANILLA.contains(key) && !key.startsWith("AutoFuel") && !key.equals("AutoTrip")
                    && !key.startsWith("powerworks:") && !key.equals("automobility:garage_carrier")) {
                opaque.put(key, before.get(key).copy());
            }
        }
        return opaque;
    }

    public static void appendMissing(CompoundTag carrier, CompoundTag opaque) {
        // Keys already in the carrier take precedence over captured values.
        for (var key : opaque.keySet()) if (!carrier.contains(key)) carrier.put(key, opaque.get(key).copy());
    }

    public static boolean presentExactly(CompoundTag carrier, CompoundTag opaque) {
        // A key missing from the carrier gives null and fails the comparison unless the captured
        // value is also absent. An empty capture always passes.
        for (var key : opaque.keySet()) if (!Objects.equals(carrier.get(key), opaque.get(key))) return false;
        return true;
    }
}
