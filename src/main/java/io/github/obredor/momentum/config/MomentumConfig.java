/*
 * Loads, holds and saves the settings, and keeps a separate server-sent copy that overrides the
 * gameplay settings on a client. get reads the file once, installs it and writes it back, so
 * fields missing from the file are filled in on disk. After Gson parses a file, sanitize replaces
 * any null sections. A reload keeps the enabled flag unless the change is permitted. Defaults that
 * replace a file that could not be read are never saved, so that file stays as it was.
 */
package io.github.obredor.momentum.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.obredor.momentum.Momentum;
import io.github.obredor.momentum.network.ClientPhysicsSession;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Momentum's settings, saved as momentum.json in the config folder. */
public class MomentumConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Read and replaced only inside the synchronized static methods.
	 */
	private static MomentumConfig current;
	/** The gameplay config the server sent this client; null when none was received. */
	private static volatile MomentumConfig serverGameplay;

	public enum DrivingPreset { TOURING, BALANCED, SPORT }

	public static class BarHud {
		public boolean enabled = true;
		public boolean compactDashboard = false;
		public boolean reverseReleaseHint = true;
	}

	public static class Movement {
		public boolean enabled = true;
		public float coastDecay, accelerationScale, brakeDecay, comfortableSpeedMultiplier;
		public float forwardPedalScale = 0.5F;
		public boolean vehiclePedalBalance = true;
	}

	public static class Steering {
		public float rampRate, centerRate, understeer, understeerCurve;
	}

	public static class Cruise {
		public boolean enabled = true;
		public float minActivationKmh = 10F, maxTargetKmh = 200F, impactCancelMinSpeedKmh = 15F;
	}

	public boolean enabled = true;
	public boolean allowVehiclePresets = true;
	public DrivingPreset drivingPreset;
	/** Legacy key codes, read once as the seed of the key mappings. */
	public int brakeKey = 'X', driftKey = 32;
	public BarHud barHud = new BarHud();
	public Movement movement = new Movement();
	public Steering steering = new Steering();
	public Cruise cruise = new Cruise();
	/** Set on defaults that stand in for a settings file that could not be read, so it is not overwritten. */
	private transient boolean unreadable;

	public MomentumConfig() {
		// Gson uses this no-argument constructor, so a file that lacks the tuning fields keeps the
		// BALANCED values.
		applyDrivingPreset(DrivingPreset.BALANCED);
	}

	public static synchronized MomentumConfig get() {
		// The first call loads, installs and saves; later calls return the same instance until a
		// reload installs another.
		if (current == null) installAndSave(readReloadCandidate());
		return current;
	}

	/** The server-synced gameplay config on a client, else the local one. */
	public static MomentumConfig gameplay() {
		// Read once into a local so that the null check and the returned value see the same
		// config.
		MomentumConfig synced = serverGameplay;
		return synced != null ? synced : get();
	}

	public static boolean hasServerGameplayConfig() { return serverGameplay != null; }

	/** Installs (or, with null, forgets) the gameplay config the server sent. */
	public static void setServerGameplay(MomentumConfig config) { serverGameplay = config; }

	public static String toJson(MomentumConfig config) { return GSON.toJson(config); }

	public static MomentumConfig fromJson(String json) { return sanitize(GSON.fromJson(json, MomentumConfig.class)); }

	/** A remote session blocks client driving until the server's physics status allows it. */
	public static boolean clientDrivingBlocked() {
		MomentumConfig synced = serverGameplay;
		// With no synced config, the enabled flag is passed as true.
		return ClientPhysicsSession.blocksDriving(synced != null, synced == null || synced.enabled);
	}

	public static synchronized void reloadPreservingModel() {
		MomentumConfig candidate = readReloadCandidate();
		// Takes the enabled flag from the current config; get() loads it first if nothing is
		// installed yet.
		reconcileReload(candidate, get().enabled, false);
		installAndSave(candidate);
	}

	public static synchronized boolean saveIfCurrent(MomentumConfig config) {
		// A screen still holding an instance from before a reload gets false and writes nothing.
		return config == current && config.save();
	}

	public static MomentumConfig readReloadCandidate() {
		Path file = file();
		try {
			// A missing file yields plain defaults, which are saved on install; only a read or
			// parse failure marks the defaults unreadable.
			if (Files.exists(file)) return fromJson(Files.readString(file));
		} catch (Exception error) {
			Momentum.LOGGER.warn("Could not read {}; using defaults", file, error);
			MomentumConfig defaults = new MomentumConfig();
			defaults.unreadable = true;
			return defaults;
		}
		return new MomentumConfig();
	}

	/** Keeps the active driving model unless the change is permitted. */
	public static void reconcileReload(MomentumConfig candidate, boolean active, boolean permitted) {
		// Unless the change is permitted, the candidate's enabled flag is overwritten with the
		// active value.
		if (!permitted) candidate.enabled = active;
	}

	public static synchronized void installAndSave(MomentumConfig candidate) {
		current = candidate;
		if (!candidate.unreadable) candidate.save();
	}

	public static BarHud sanitizeHudLayout(BarHud hud) {
		return hud == null ? new BarHud() : hud;
	}

	public boolean save() {
		Path file = file();
		try {
			Files.createDirectories(file.getParent());
			// Pretty-printed JSON with a trailing newline; on failure the error is logged and
			// false is returned, with no exception raised.
			Files.writeString(file, GSON.toJson(this) + "\n");
			return true;
		} catch (Exception error) {
			Momentum.LOGGER.warn("Could not save {}", file, error);
			return false;
		}
	}

	public void applyDrivingPreset(DrivingPreset preset) {
		drivingPreset = preset;
		// A preset overwrites only the eight tuning fields; every other setting stays as it was.
		switch (preset) {
			case TOURING -> tune(0.012F, 0.85F, 0.035F, 0.95F, 0.08F, 0.12F, 0.25F, 1.4F);
			case BALANCED -> tune(0.010F, 1.0F, 0.040F, 1.0F, 0.12F, 0.16F, 0.18F, 1.2F);
			case SPORT -> tune(0.008F, 1.2F, 0.050F, 1.15F, 0.18F, 0.22F, 0.10F, 1.0F);
		}
	}

	private void tune(float coast, float acceleration, float brake, float comfortable,
			float ramp, float center, float understeer, float curve) {
		movement.coastDecay = coast;
		movement.accelerationScale = acceleration;
		movement.brakeDecay = brake;
		movement.comfortableSpeedMultiplier = comfortable;
		steering.rampRate = ramp;
		steering.centerRate = center;
		steering.understeer = understeer;
		steering.understeerCurve = curve;
	}

	public boolean dashboardEnabled() { return barHud.enabled; }

	private static MomentumConfig sanitize(MomentumConfig config) {
		if (config == null) return new MomentumConfig();
		config.barHud = sanitizeHudLayout(config.barHud);
		// A missing section is replaced by a fresh instance's section, which carries the BALANCED
		// tuning.
		if (config.movement == null) config.movement = new MomentumConfig().movement;
		if (config.steering == null) config.steering = new MomentumConfig().steering;
		// Cruise has no preset values, so a plain new Cruise is enough.
		if (config.cruise == null) config.cruise = new Cruise();
		return config;
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("momentum.json");
	}
}
