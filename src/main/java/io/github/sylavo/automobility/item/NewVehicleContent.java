/*
 * Holds back frames and wheels that belong to the new vehicle prefabs unless a replaceable
 * availability check allows them, and decides whether a whole prefab may be offered. The sets of
 * new frame and wheel ids are built once from NewVehiclePrefabs' definitions. allows passes every
 * entry outside those sets. allowsPrefab also requires the frame, wheel and engine to resolve in
 * the given registries.
 */
package io.github.sylavo.automobility.item;

import io.github.sylavo.automobility.automobile.AutomobileData;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;

import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;

public final class NewVehicleContent {
    private static final Identifier FRAMES = Identifier.parse("automobility:automobile_frame");
    private static final Identifier WHEELS = Identifier.parse("automobility:automobile_wheel");
    /**
     * Built once at class initialization from the prefab definitions, so definitions added later
     * are not seen. Two definitions sharing a part collapse to one entry.
     */
    private static final Set<Identifier> NEW_FRAMES = NewVehiclePrefabs.definitions().stream()
            .map(NewVehiclePrefabs.Definition::frame).collect(Collectors.toUnmodifiableSet());
    private static final Set<Identifier> NEW_WHEELS = NewVehiclePrefabs.definitions().stream()
            .map(NewVehiclePrefabs.Definition::wheel).collect(Collectors.toUnmodifiableSet());

    /**
     * Until setClientAvailability installs another supplier, new content counts as available.
     */
    private static BooleanSupplier availability = () -> true;

    private NewVehicleContent() {}

    public static void setClientAvailability(BooleanSupplier supplier) {
        // Null is rejected here, so allows can call the supplier without a null check.
        availability = Objects.requireNonNull(supplier);
    }

    public static boolean allows(Identifier registry, Identifier entry) {
        // Only the pair matters: for example automobility:vw_t3 under the frame registry is new
        // content, but the same id under the wheel registry is not in NEW_WHEELS and passes
        // unconditionally.
        boolean newContent = FRAMES.equals(registry) && NEW_FRAMES.contains(entry)
                || WHEELS.equals(registry) && NEW_WHEELS.contains(entry);
        return !newContent || availability.getAsBoolean();
    }

    public static boolean allowsPrefab(AutomobileData data, HolderLookup.Provider registries) {
        // Short-circuits left to right, so the availability gate runs before any lookup. A missing
        // registry yields an empty lookup, and so does an unregistered key; either makes the
        // result false.
        return allows(FRAMES, data.frame().identifier())
                && allows(WHEELS, data.wheel().identifier())
                && registries.lookup(AutomobileFrame.REGISTRY).flatMap(r -> r.get(data.frame())).isPresent()
                && registries.lookup(AutomobileWheel.REGISTRY).flatMap(r -> r.get(data.wheel())).isPresent()
                && registries.lookup(AutomobileEngine.REGISTRY).flatMap(r -> r.get(data.engine())).isPresent();
    }
}
