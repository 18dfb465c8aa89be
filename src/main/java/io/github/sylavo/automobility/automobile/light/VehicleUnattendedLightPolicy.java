/*
 * Holds a ceiling on the unattended light delay, read from a JSON config file by load and applied
 * to a selected setting through apply. decode accepts exactly one strict JSON object with the two
 * known fields: an integer-valued number and a boolean. Duplicates, extra or missing fields,
 * trailing data and wrong types are rejected. load resets to defaults, then decodes an existing
 * file or writes a defaults file. Any failure is logged and leaves the defaults without touching
 * the file. limits is static and shared by every caller.
 */
package io.github.sylavo.automobility.automobile.light;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.github.sylavo.automobility.Automobility;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** Configured unattended light ceilings; a malformed file leaves the defaults in place. */
public final class VehicleUnattendedLightPolicy {
    public record Limits(int maximumSeconds, boolean allowUnlimited) {
        public Limits {
            // Same range that VehicleUnattendedLightSettings.restricted demands, so apply never
            // throws on a constructed Limits.
            if (maximumSeconds < 0 || maximumSeconds > 86_400) {
                throw new IllegalArgumentException("Invalid unattended light limit");
            }
        }
    }

    /**
     * One hour, with the -1 unlimited setting not permitted.
     */
    private static final Limits DEFAULTS = new Limits(3_600, false);
    private static Limits limits = DEFAULTS;

    private VehicleUnattendedLightPolicy() {
    }

    public static Limits limits() {
        return limits;
    }

    public static VehicleUnattendedLightSettings apply(VehicleUnattendedLightSettings selected) {
        return selected.restricted(limits.maximumSeconds(), limits.allowUnlimited());
    }

    public static Limits decode(String text) {
        JsonObject object;
        // Fields are read one by one so the has check can catch a repeated name before add stores
        // it.
        try (var reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            object = new JsonObject();
            reader.beginObject();
            var gson = new GsonBuilder().setStrictness(Strictness.STRICT).create();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (object.has(name)) throw new IllegalArgumentException("Duplicate light policy field");
                object.add(name, gson.fromJson(reader, JsonElement.class));
            }
            reader.endObject();
            // Input such as two objects back to back fails here instead of the second being
            // ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Trailing light policy data");
        } catch (IOException error) {
            throw new IllegalArgumentException("Invalid light policy", error);
        }
        if (!object.keySet().equals(Set.of("maximumUnattendedLightSeconds", "allowUnlimitedWorkingLights"))) {
            throw new IllegalArgumentException("Unsupported light policy fields");
        }
        JsonElement maximum = object.get("maximumUnattendedLightSeconds");
        JsonElement allow = object.get("allowUnlimitedWorkingLights");
        if (!maximum.isJsonPrimitive() || !maximum.getAsJsonPrimitive().isNumber()
                || !allow.isJsonPrimitive() || !allow.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid light policy types");
        }
        // intValueExact throws ArithmeticException for a fractional or non-int value: 300.0 is
        // accepted, 300.5 is not.
        return new Limits(maximum.getAsBigDecimal().intValueExact(), allow.getAsBoolean());
    }

    public static void load() {
        // Resetting first means a failed reload falls back to defaults rather than keeping
        // previously loaded limits.
        limits = DEFAULTS;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("automobility-vehicle-lights.json");
        try {
            if (Files.exists(file)) {
                limits = decode(Files.readString(file));
            } else {
                // CREATE_NEW fails instead of overwriting if a file appears between the exists
                // check and the write.
                Files.createDirectories(file.getParent());
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                                "maximumUnattendedLightSeconds", limits.maximumSeconds(),
                                "allowUnlimitedWorkingLights", limits.allowUnlimited()))
                        + "\n", StandardOpenOption.CREATE_NEW);
            }
        } catch (Exception error) {
            // Catching Exception covers IO errors, the decode rejections and ArithmeticException
            // alike.
            Automobility.LOG.warn("Could not read unattended light policy; using defaults and preserving the file", error);
        }
    }
}
