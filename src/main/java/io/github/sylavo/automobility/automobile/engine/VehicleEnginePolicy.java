/*
 * Keeps a server-wide idle-shutdown limit and a flag allowing Never, read from a JSON file in the
 * Fabric config directory, and clamps each car's saved engine settings to them through apply. It
 * also gives each running server instance a random session string.
 */
package io.github.sylavo.automobility.automobile.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.sylavo.automobility.Automobility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/** Server-configured limits for ignition behaviour. */
public final class VehicleEnginePolicy {
	/**
	 * Weak keys let a server's entry be dropped once that server object is collected; session
	 * synchronizes because WeakHashMap is not thread-safe.
	 */
	private static final Map<MinecraftServer, String> SESSIONS = new WeakHashMap<>();
	private static int maximumIdleSeconds = 3_600;
	private static boolean allowNeverShutdown = true;
	private VehicleEnginePolicy() {}
	public static synchronized String session(MinecraftServer server) { return SESSIONS.computeIfAbsent(server, ignored -> UUID.randomUUID().toString()); }
	public static VehicleEngineSettings apply(VehicleEngineSettings value) { return value.restricted(maximumIdleSeconds, allowNeverShutdown); }
	public static int maximumIdleSeconds() { return maximumIdleSeconds; }
	public static boolean allowNeverShutdown() { return allowNeverShutdown; }
	public static void load() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("automobility-vehicle-engine.json");
		try {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			// A missing file is written with the current values and not read back, so those values
			// stay in force.
			if (!Files.exists(file)) { Files.createDirectories(file.getParent()); Files.writeString(file, gson.toJson(Map.of("maximumIdleSeconds", maximumIdleSeconds, "allowNeverShutdown", allowNeverShutdown)) + "\n", StandardOpenOption.CREATE_NEW); return; }
			JsonObject value = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			int maximum = value.get("maximumIdleSeconds").getAsInt(); boolean allow = value.get("allowNeverShutdown").getAsBoolean();
			// getAsBoolean also accepts a string such as "true", so the primitive type is checked;
			// a missing key throws and is caught below.
			if (maximum < 0 || maximum > 86_400 || !value.get("allowNeverShutdown").getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid server engine policy");
			// Both fields change together only after validation, so a bad file leaves the earlier
			// values in place.
			maximumIdleSeconds = maximum; allowNeverShutdown = allow;
		} catch (Exception error) { Automobility.LOG.warn("Could not read vehicle engine policy; using safe defaults and preserving the file", error); }
	}
}
