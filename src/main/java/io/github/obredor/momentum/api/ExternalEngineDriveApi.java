/*
 * Static entry point that other code uses to register engine ids and to query automobiles. Each
 * registered id becomes an engine registry key in one shared ownership set. ownsDrive checks an
 * automobile's drive engine against that set, and state returns the automobile's external drive
 * state. Both queries rely on the automobile implementing the drive access interface.
 */
package io.github.obredor.momentum.api;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.accessor.ExternalEngineDriveAccess;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Small public holder for vehicle-specific engine ownership and drive state. */
public final class ExternalEngineDriveApi {
    public static final int API_VERSION = 1;
    private static final EngineOwnership ENGINES = new EngineOwnership();

    private ExternalEngineDriveApi() {}

    public static void registerEngine(Identifier engineId) {
        // Example: an id is wrapped as a key in the automobile engine registry, so only engine
        // holders bound to that same key are owned.
        ENGINES.register(ResourceKey.create(AutomobileEngine.REGISTRY, Objects.requireNonNull(engineId, "engineId")));
    }

    public static boolean ownsDrive(AutomobileEntity automobile) {
        // A null or non-implementing automobile simply yields false.
        return automobile instanceof ExternalEngineDriveAccess access && ENGINES.owns(access.momentum$driveEngine());
    }

    public static DriveState state(AutomobileEntity automobile) {
        Objects.requireNonNull(automobile, "automobile");
        if (automobile instanceof ExternalEngineDriveAccess access) return access.momentum$externalDriveState();
        // An automobile that does not implement the access interface ends here instead of
        // returning null.
        throw new IllegalStateException("Momentum vehicle drive access is unavailable");
    }

    public record DriveState(
        boolean enabled,
        float coastDecay,
        float brakeDecay,
        boolean brakeHeld,
        boolean handbrakeHeld,
        boolean unsafeForRecovery
    ) {}
}
