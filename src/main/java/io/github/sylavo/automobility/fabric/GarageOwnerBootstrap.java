/*
 * Decides at mod start-up which external Garage owners to load, by hashing each owner's jar with
 * SHA-256 and comparing the uppercase hex with a fixed expected value. initialize builds the
 * sorted set of owner ids whose mods are loaded and hands it to GarageTransferRuntime. For each
 * owner whose jars pass qualified, it then loads that owner's transfer and engine participant
 * classes reflectively and registers them. Last, it hooks the runtime's start, tick and stop into
 * the server lifecycle and tick events. A failed check or load leaves that owner unregistered;
 * exceptions are logged rather than propagated.
 */
package io.github.sylavo.automobility.fabric;

import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;
import io.github.sylavo.automobility.entity.GarageTransferRuntime;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.slf4j.LoggerFactory;

/** Checks the SHA-256 of external Garage owner artifacts before loading their participant classes. */
public final class GarageOwnerBootstrap {
	/**
	 * Static holder only; it is never instantiated.
	 */
	private GarageOwnerBootstrap() {
	}

	/**
	 * Expected SHA-256 per mod id, as 64 uppercase hex digits to match the withUpperCase
	 * formatting in qualified; an id absent from this map can never qualify.
	 */
	private static final Map<String, String> QUALIFIED_JARS = Map.of(
		"pumps_and_pistons", "81CD31FEBCFB4A0CBB4BF757A0D54B652D5C6761AEBEB5099CD7F3FD2E056E23",
		"pumps_and_pistons_automobility", "709A17B7D76A1DAA52E0C5422BB769D870D22AF8895C456273E195DF6C1B1952",
		"powerworks", "AE4915EE1A43EB5A007C64A4C705A6ECECF40E521F906202CCF302FF52BB5BA4"
	);

	/**
	 * Where a jar-in-jar mod must sit: the parent mod id and the exact entry path inside the
	 * parent's jar.
	 */
	private record Nested(String parent, String member) {
	}

	/**
	 * Only ids listed here can pass qualified when Fabric reports them with a NESTED origin; any
	 * other nested id fails.
	 */
	private static final Map<String, Nested> QUALIFIED_NESTED = Map.of(
		"pumps_and_pistons_automobility",
		new Nested("pumps_and_pistons", "META-INF/jars/pumps-and-pistons-automobility-1.11.1+26.3.jar")
	);

	public static void initialize() {
		var loader = FabricLoader.getInstance();
		// A TreeSet keeps the ids sorted and unique, so the set handed to the runtime has a stable
		// order.
		var required = new TreeSet<String>();
		// The base mod or its companion being loaded adds only the base owner id; the companion id
		// never enters the set.
		if (loader.isModLoaded("pumps_and_pistons") || loader.isModLoaded("pumps_and_pistons_automobility")) {
			required.add("pumps_and_pistons");
		}
		if (loader.isModLoaded("powerworks")) {
			required.add("powerworks");
		}
		// Runs before any register call, so the runtime holds every required id, including ids
		// whose jars later fail qualification.
		GarageTransferRuntime.initialize(required);
		// Both the base jar and its nested companion must match; with && the companion is hashed
		// only if the base passes. register and registerEngine are tried independently, so one
		// failing does not stop the other.
		if (required.contains("pumps_and_pistons") && qualified("pumps_and_pistons") && qualified("pumps_and_pistons_automobility")) {
			register("pumps_and_pistons", "dev.rosenvik.pumpsandpistons.compat.automobility.garage.PumpsGarageTransferParticipant");
			registerEngine("pumps_and_pistons", "dev.rosenvik.pumpsandpistons.compat.automobility.garage.PumpsEngineTransferParticipant");
		}
		if (required.contains("powerworks") && qualified("powerworks")) {
			register("powerworks", "com.offchunk.powerworks.compat.automobility.garage.PowerworksGarageParticipant");
			registerEngine("powerworks", "com.offchunk.powerworks.compat.automobility.garage.PowerworksEngineTransferParticipant");
		}
		// These hooks are registered whether or not any owner qualified.
		ServerLifecycleEvents.SERVER_STARTING.register(GarageTransferRuntime::start);
		ServerTickEvents.END_SERVER_TICK.register(GarageTransferRuntime::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(GarageTransferRuntime::stop);
	}

	/**
	 * Returns true only when the mod's bytes hash to the expected value. A missing container
	 * throws from orElseThrow and ends in the logging catch, returning false.
	 */
	private static boolean qualified(String id) {
		var expected = QUALIFIED_JARS.get(id);
		if (expected == null) return false;
		try {
			var mod = FabricLoader.getInstance().getModContainer(id).orElseThrow();
			var origin = mod.getOrigin();
			// Jar-in-jar case: the origin must name exactly the expected parent and entry, and the
			// parent must itself qualify. Then the entry is streamed out of the parent jar and
			// hashed.
			if (origin.getKind() == ModOrigin.Kind.NESTED) {
				var nested = QUALIFIED_NESTED.get(id);
				if (nested == null || !nested.parent().equals(origin.getParentModId()) || !nested.member().equals(origin.getParentSubLocation())) {
					return false;
				}
				if (!qualified(nested.parent())) return false;
				var parent = FabricLoader.getInstance().getModContainer(nested.parent()).orElseThrow().getOrigin();
				// The parent must be a single-path origin, so there is exactly one file to open.
				if (parent.getKind() != ModOrigin.Kind.PATH || parent.getPaths().size() != 1) return false;
				try (var zip = new ZipFile(parent.getPaths().getFirst().toFile())) {
					var entry = zip.getEntry(nested.member());
					// Entries of unknown size (-1) or larger than 16 * 1024 * 1024 = 16,777,216
					// bytes are rejected before any hashing.
					if (entry == null || entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > 16 * 1024 * 1024) {
						return false;
					}
					var digest = MessageDigest.getInstance("SHA-256");
					try (var input = zip.getInputStream(entry)) {
						var buffer = new byte[65536];
						int count;
						while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
					}
					// equals is case-sensitive, so the uppercase formatting must match the style
					// of QUALIFIED_JARS.
					return HexFormat.of().withUpperCase().formatHex(digest.digest()).equals(expected);
				}
			}
			// A non-nested mod must come from exactly one path; every other origin kind is
			// rejected.
			if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().size() != 1) {
				return false;
			}
			var path = origin.getPaths().getFirst();
			// With NOFOLLOW_LINKS a symbolic link fails isRegularFile; directories and names not
			// ending in .jar are refused as well.
			if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
				|| !path.getFileName().toString().endsWith(".jar")) return false;
			var digest = MessageDigest.getInstance("SHA-256");
			// Reads in 64 KiB chunks and feeds only count bytes each time, so a short final read
			// is hashed correctly.
			try (var input = Files.newInputStream(path)) {
				var buffer = new byte[65536];
				int count;
				while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
			}
			return HexFormat.of().withUpperCase().formatHex(digest.digest()).equals(expected);
		} catch (Exception error) {
			// Any exception, including a missing container or an I/O error, is logged with the id
			// and reported as not qualified.
			LoggerFactory.getLogger("AutomobilityGarage").warn("Garage owner artifact could not be qualified: {}", id, error);
			return false;
		}
	}

	/**
	 * Loads and initializes the class through this class's loader, calls its public no-argument
	 * constructor and casts the result. The instance's id() must equal the expected id, and the
	 * runtime must accept the participant.
	 */
	private static void register(String id, String name) {
		try {
			var owner = (GarageTransferParticipant) Class.forName(name, true, GarageOwnerBootstrap.class.getClassLoader())
				.getConstructor().newInstance();
			// A refused identity or registration is thrown so that it reaches the same warning as
			// a load failure.
			if (!id.equals(owner.id()) || !GarageTransferRuntime.registerQualified(owner)) {
				throw new IllegalStateException("Garage owner identity/registration refused");
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			// LinkageError is also caught, so a class built against an incompatible API is logged
			// instead of aborting initialization.
			LoggerFactory.getLogger("AutomobilityGarage").warn("Garage owner remains unavailable: {}", id, error);
		}
	}

	/**
	 * Same steps as register, but for the engine participant and registerQualifiedEngine.
	 */
	private static void registerEngine(String id, String name) {
		try {
			var owner = (GarageEngineTransferParticipant) Class.forName(name, true, GarageOwnerBootstrap.class.getClassLoader())
				.getConstructor().newInstance();
			if (!id.equals(owner.id()) || !GarageTransferRuntime.registerQualifiedEngine(owner)) {
				throw new IllegalStateException("Garage engine owner identity/registration refused");
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			LoggerFactory.getLogger("AutomobilityGarage").warn("Garage engine owner remains unavailable: {}", id, error);
		}
	}
}
