/*
 * Declares three vehicle prefabs as frame/wheel id pairs in the automobility namespace and
 * registers each one as an automobile item prefab. NewVehicleContent reads the same list to decide
 * which frames and wheels count as new content, so one edit here changes both the registered
 * prefabs and the gating.
 */
package io.github.sylavo.automobility.item;

import io.github.sylavo.automobility.automobile.AutomobileData;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class NewVehiclePrefabs {
    private static final List<Definition> DEFINITIONS = List.of(
            definition("defender_90", "defender_terrain"),
            definition("vw_t3", "t3_steel"),
            definition("mx5_na", "mx5_alloy")
    );

    private NewVehiclePrefabs() {}

    public static List<Definition> definitions() {
        return DEFINITIONS;
    }

    public static void register() {
        for (Definition definition : DEFINITIONS) {
            // Each prefab is named by its frame id and gets the iron engine and automatic light
            // mode. The frame and wheel keys reuse the definition ids, so the prefab only resolves
            // if entries with those ids exist in the registries.
            AutomobileItem.addPrefabs(AutomobileData.prefab(
                    definition.frame(),
                    ResourceKey.create(AutomobileFrame.REGISTRY, definition.frame()),
                    ResourceKey.create(AutomobileWheel.REGISTRY, definition.wheel()),
                    AutomobileEngine.IRON,
                    VehicleLightMode.AUTO
            ));
        }
    }

    /**
     * Both names go into the automobility namespace; for example "vw_t3" becomes
     * automobility:vw_t3.
     */
    private static Definition definition(String frame, String wheel) {
        return new Definition(
                Identifier.fromNamespaceAndPath("automobility", frame),
                Identifier.fromNamespaceAndPath("automobility", wheel)
        );
    }

    public record Definition(Identifier frame, Identifier wheel) {
        /**
         * Rejects a null part at construction, so every stored definition has both ids.
         */
        public Definition {
            Objects.requireNonNull(frame);
            Objects.requireNonNull(wheel);
        }
    }
}
