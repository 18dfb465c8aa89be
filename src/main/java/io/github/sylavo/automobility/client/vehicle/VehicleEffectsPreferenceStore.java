/*
 * Loads and saves the effects preferences as JSON, using VehicleUiState's Gson and writer. Both
 * load and save go through read, which updates readable and throws on a broken file. Because save
 * reads first, a broken file stops it before anything is written.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads and writes automobility-vehicle-effects.json. A malformed file is never overwritten. */
public final class VehicleEffectsPreferenceStore {
    private final Path file;
    private boolean readable = true;

    public VehicleEffectsPreferenceStore(Path file) { this.file = file; }

    /** A missing file gives the defaults. */
    public VehicleEffectsPreferences load() throws IOException {
        VehicleEffectsPreferences value = read();
        return value == null ? VehicleEffectsPreferences.defaults() : value;
    }

    /** The file on disk is checked again first, so one broken since loading is preserved. */
    public void save(VehicleEffectsPreferences value) throws IOException {
        read();
        VehicleUiState.write(file, VehicleUiState.GSON.toJson(value.sanitized()));
    }

    public boolean readable() { return readable; }

    private VehicleEffectsPreferences read() throws IOException {
        if (!Files.exists(file)) { readable = true; return null; }
        try {
            VehicleEffectsPreferences value = VehicleUiState.GSON.fromJson(Files.readString(file), VehicleEffectsPreferences.class);
            // Gson returns null for empty input, and that case is treated as malformed.
            if (value == null) throw new IOException("Empty " + file.getFileName());
            readable = true;
            return value.sanitized();
        } catch (IOException | RuntimeException error) {
            readable = false;
            // Parse errors become an IOException, so callers handle only one type; readable is
            // cleared before the throw.
            throw error instanceof IOException io ? io : new IOException("Malformed " + file.getFileName(), error);
        }
    }
}
