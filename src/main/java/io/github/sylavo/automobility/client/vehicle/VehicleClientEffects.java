/*
 * Loads, holds and saves the client's vehicle effects preferences, and passes the signal volume to
 * signal audio on every tick. `initialize` must run first, because it creates the store.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.Automobility;

import java.io.IOException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class VehicleClientEffects {
    private static VehicleEffectsPreferences preferences = VehicleEffectsPreferences.defaults();
    private static VehicleEffectsPreferenceStore store;
    private static boolean readable;
    private VehicleClientEffects() {}

    public static void initialize() {
        preferences = VehicleEffectsPreferences.defaults();
        store = new VehicleEffectsPreferenceStore(FabricLoader.getInstance()
                .getConfigDir().resolve("automobility-vehicle-effects.json"));
        // Stays false unless loading succeeds, so a failed load keeps the defaults and blocks
        // saving, which leaves the existing file untouched.
        readable = false;
        try { preferences = store.load(); readable = true; }
        catch (IOException error) {
            Automobility.LOG.warn(
                "Could not read vehicle effects preferences; using defaults and preserving the file", error);
        }
        VehicleSignalAudio.reset();
    }

    public static VehicleEffectsPreferences preferences() { return preferences; }

    public static boolean writable() { return store != null && readable && store.readable(); }

    /**
     * The sanitized value is written first, and the in-memory preferences change only after the
     * write succeeds. On failure, `readable` is refreshed from the store.
     */
    public static boolean savePreferences(VehicleEffectsPreferences value) {
        if (!writable() || value == null) return false;
        var safe = value.sanitized();
        try {
            store.save(safe);
            preferences = safe;
            return true;
        } catch (IOException | RuntimeException error) {
            readable = store.readable();
            Automobility.LOG.warn("Could not save vehicle effects preferences; keeping the current settings", error);
            return false;
        }
    }

    public static void tick(Minecraft client) { VehicleSignalAudio.tick(client, preferences.signalVolumePercent()); }
}
