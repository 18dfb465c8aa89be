/*
 * Parses the HUD file into VehicleHudPreferences and records whether the last load succeeded. load
 * chooses which object to read by whether a version key is present. read fills absent keys from
 * the defaults and sanitizes the result. Any parse or type error reaches the caller as an
 * IOException, with readable cleared.
 */
package io.github.sylavo.automobility.client.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the basic HUD preferences from automobility-vehicle-ui.json: the flat legacy form, or the
 * "basic" entry of the layout VehicleUiState saves. Writing is left to VehicleUiState.
 */
public final class VehicleHudPreferenceStore {
    private final Path file;
    private boolean readable = true;

    public VehicleHudPreferenceStore(Path file) { this.file = file; }

    /** A missing file gives the defaults; a malformed one throws and stays unreadable. */
    public VehicleHudPreferences load() throws IOException {
        if (!Files.exists(file)) { readable = true; return VehicleHudPreferences.defaults(); }
        try {
            // A top level that is not a JSON object throws here and counts as malformed.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A versioned file whose basic entry is missing or not an object ends up malformed.
            VehicleHudPreferences value = read(root.has("version") ? root.getAsJsonObject("basic") : root);
            readable = true;
            return value;
        } catch (IOException | RuntimeException error) {
            readable = false;
            throw error instanceof IOException io ? io : new IOException("Malformed " + file.getFileName(), error);
        }
    }

    public boolean readable() { return readable; }

    /** Missing entries keep their defaults; a wrong type or unknown position throws. */
    private static VehicleHudPreferences read(JsonObject value) {
        VehicleHudPreferences defaults = VehicleHudPreferences.defaults();
        JsonElement enabled = value.get("enabled"), scale = value.get("scalePercent");
        JsonElement position = value.get("position"), camera = value.get("cameraDistanceBlocks");
        // Values are sanitized after reading, so a stored scale of 300 loads as 200. The position
        // name must match an enum constant exactly, so top_left throws.
        return new VehicleHudPreferences(
                enabled == null ? defaults.enabled() : enabled.getAsBoolean(),
                scale == null ? defaults.scalePercent() : scale.getAsInt(),
                position == null ? defaults.position() : VehicleHudPreferences.Position.valueOf(position.getAsString()),
                camera == null ? defaults.cameraDistanceBlocks() : camera.getAsInt()).sanitized();
    }
}
