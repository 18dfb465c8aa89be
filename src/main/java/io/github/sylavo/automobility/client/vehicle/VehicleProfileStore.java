package io.github.sylavo.automobility.client.vehicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads and writes automobility-vehicle-profiles.json: {"version": 1, "profiles": [...]}. */
public final class VehicleProfileStore {
    private final Path file;

    public VehicleProfileStore(Path file) { this.file = file; }

    /** A missing file is an empty list; any malformed entry fails the whole load. */
    public List<VehicleConfigurationProfile> load() throws IOException {
        if (!Files.exists(file)) return List.of();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            List<VehicleConfigurationProfile> profiles = new ArrayList<>();
            for (JsonElement entry : root.getAsJsonArray("profiles"))
                profiles.add(VehicleUiState.GSON.fromJson(entry, VehicleConfigurationProfile.class));
            if (profiles.contains(null)) throw new IOException("Empty profile entry");
            return List.copyOf(profiles);
        } catch (RuntimeException error) {
            throw new IOException("Malformed " + file.getFileName(), error);
        }
    }

    public void save(List<VehicleConfigurationProfile> profiles) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonArray entries = new JsonArray();
        for (VehicleConfigurationProfile profile : profiles) entries.add(VehicleUiState.GSON.toJsonTree(profile));
        root.add("profiles", entries);
        VehicleUiState.write(file, VehicleUiState.GSON.toJson(root));
    }

    /** Replaces the first profile of the same name, ignoring case, in place; otherwise appends. */
    public static List<VehicleConfigurationProfile> put(List<VehicleConfigurationProfile> profiles,
            VehicleConfigurationProfile profile) {
        List<VehicleConfigurationProfile> next = new ArrayList<>(profiles);
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).name().equalsIgnoreCase(profile.name())) {
                next.set(i, profile);
                next.removeIf(other -> other != profile && other.name().equalsIgnoreCase(profile.name()));
                return List.copyOf(next);
            }
        }
        next.add(profile);
        return List.copyOf(next);
    }
}
