/*
 * Lists the headlight quality presets and gives each one a translation key.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.util.Locale;

/** Local headlight quality presets, cheapest first. */
public enum VehicleLightQuality {
    POTATO, ECONOMY, BALANCED, HIGH;

    /** The order the preset buttons are shown in. */
    public static VehicleLightQuality[] displayOrder() {
        return values();
    }

    public String translationKey() {
        // Lowercasing with ROOT keeps keys the same in any locale; ECONOMY ends in
        // quality.economy.
        return "vehicle.automobility.effects.quality." + name().toLowerCase(Locale.ROOT);
    }
}
