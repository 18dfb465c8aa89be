/*
 * Integration tests for the garage, test drives, the transfer journal, driving profiles, prefab
 * items and owner mods. Most build a script from ASSEMBLE plus test lines via lines(), run it, and
 * split the transcript on a repeated verb to check each stage. Some pass the TempDir folder to
 * several Game.run calls, so the world persists and its files can be edited between runs. The
 * journal test calls GarageTransferJournal and GarageTransferCoordinator.recover directly with the
 * recording CoreWork from work().
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant.Decision;
import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant.Operation;
import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant.Request;
import io.github.sylavo.automobility.entity.GarageTransferCoordinator;
import io.github.sylavo.automobility.entity.GarageTransferJournal;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The garage, test drives, the transfer journal, driving and profiles, prefab items and owner mods. */
class GarageJobsTest {
	/** Creative player, an assembler at 1 64 1, its menu on the catalog: widget 15 assembles the first car (#3). */
	private static final String[] ASSEMBLE = {"cmd gamemode creative", "setblock 1 64 1 automobility:automobile_assembler",
		"use 1 64 1", "click 6", "tick", "click 15", "tick"};

	/**
	 * JUnit supplies a fresh folder for each test; tests that pass it to Game.run keep their world
	 * in dir/run.
	 */
	@TempDir
	Path dir;

	@Test
	void garageAssemblesTunesStoresAndDeploys() throws Exception {
		String out = Game.run(lines(ASSEMBLE, "give automobility:automobile_wheel[automobility:wheel=automobility:carriage] 4",
			"give automobility:automobile_engine[automobility:engine=automobility:gold]", "entities", "look 3", "render",
			// live wheels (200+i, then 0), then the engine from inventory slot 0 (300, prepare 0, confirm 10000+rev)
			"click 11", "tick", "click 16", "tick", "click 26", "tick", "click 10", "tick", "click 15", "tick", "click 23", "tick",
			"click 23", "tick", "click 0", "tick", "screen", "click 12", "tick", "entities",
			// stored wheels: pick, cancel (7), pick again, apply; then deploy (4)
			"click 11", "tick", "click 16", "tick", "click 27", "tick", "screen", "click 16", "tick", "click 26", "tick",
			"click 0", "tick", "click 12", "tick", "entities", "screen"));
		assertFalse(out.contains("error:"), out);
		// parts[1] starts at the first listing and includes the rendered car and screen, parts[2]
		// follows the first click 12, and parts[3] follows the final deploy.
		String[] parts = out.split("> entities\n");
		assertTrue(parts[1].contains("automobility:automobile 1.50 64.00 -2.50"), out);
		assertTrue(parts[1].contains("  automobility:automobile #3 AutomobileEntityRenderer"), out);
		assertTrue(parts[1].contains("\"Engine\" tooltip \"Gold Engine") && parts[1].contains("\"Wheels\" tooltip \"Carriage Wheel"), out);
		// After the first round the car is gone from the world, and the screen shows Apply
		// inactive because nothing has changed yet.
		assertFalse(parts[2].contains("automobility:automobile "), out);
		assertTrue(parts[2].contains("\"Apply\" (inactive) tooltip \"No changes."), out);
		assertTrue(parts[3].contains("automobility:automobile 1.50 64.00 -2.50"), out);
		// After deploy the car is back at the same spot, with the Gold engine kept and the wheels
		// showing Standard again.
		assertTrue(parts[3].contains("\"Engine\" tooltip \"Gold Engine") && parts[3].contains("\"Wheels\" tooltip \"Standard Wheel"), out);
	}

	@Test
	void secondCarIsAssembledOntoTheNextFreeSpot() throws Exception {
		String out = Game.run(lines(ASSEMBLE, "click 6", "tick", "click 15", "tick", "entities"));
		// The second car is #7 at 5.50 64.00 1.50 while #3 stays at the first spot.
		assertTrue(out.contains("#3 automobility:automobile 1.50 64.00 -2.50\n  #7 automobility:automobile 5.50 64.00 1.50\n"), out);
	}

	@Test
	void testDriveStartsAndReturnsToTheGarage() throws Exception {
		String out = Game.run("cmd gamemode creative", "setblock 1 64 1 automobility:automobile_assembler", "use 1 64 1",
			"click 6", "tick", "click 35", "tick", "entities", "key key.automobility.test_drive_return click", "tick", "entities");
		// "riders #1" shows the player seated in the test-drive car; after the return key the
		// player is listed alone and the garage screen opens again.
		assertTrue(out.contains("automobility:automobile 1.50 64.00 -2.50 riders #1"), out);
		assertTrue(out.contains("> tick\nscreen opened: GarageScreen \"Garage\"\n> entities\n  #1 minecraft:player 0.50 64.00 0.50\n"), out);
	}

	@Test
	void testDriveReturnIsRefusedWhileMovingAndOnceExpired() throws Exception {
		String out = Game.run("cmd gamemode creative", "setblock 1 64 1 automobility:automobile_assembler", "use 1 64 1",
			"click 6", "tick", "click 35", "tick", "key key.forward down", "tick 20", "key key.automobility.test_drive_return click",
			"tick", "key key.forward up", "tick 24000", "key key.automobility.test_drive_return click", "tick", "entities");
		// The first return press comes while the car moves forward, which gives "Stop the car
		// first"; after 24000 more ticks the next press reports expiry, and the player is still
		// riding.
		assertTrue(out.contains("overlay: Stop the car first.") && out.contains("overlay: Test drive expired."), out);
		assertTrue(out.contains(" riders #1"), out);
	}

	@Test
	void storedCarSurvivesRestart() throws Exception {
		String out = Game.run(lines(ASSEMBLE, "click 12", "tick", "restart", "tick 20", "entities", "use 1 64 1", "tick", "screen",
			"click 12", "tick", "entities"));
		// parts[1] follows the restart, with the car absent and listed as Stored; parts[2] follows
		// click 12, with the car placed at the assembler spot again.
		String[] parts = out.split("> entities\n");
		assertFalse(parts[1].contains("automobility:automobile "), out);
		assertTrue(parts[1].contains("\"White Standard · Stored\""), out);
		assertTrue(parts[2].contains("automobility:automobile 1.50 64.00 -2.50"), out);
	}

	/** A backup of the chunk from before the car was stored brings back a stale carrier: it is quarantined, not loaded. */
	@Test
	void staleCarrierIsQuarantinedAndAFailedChunkIsNeverSaved() throws Exception {
		// The first run only assembles the car, so the chunk file still holds it as a live entity.
		Game.run(dir, ASSEMBLE);
		Path world = dir.resolve("run/saves/world"), chunk = world.resolve("entities/c.0.-1.nbt");
		// The chunk bytes are copied before the second run stores the car.
		byte[] before = Files.readAllBytes(chunk);
		Game.run(dir, "tick 20", "use 1 64 1", "tick", "click 12", "tick");
		// Writing the old bytes back restores a carrier for a car the garage already holds.
		Files.write(chunk, before);
		String out = Game.run(dir, "tick 40", "entities", "use 1 64 1", "tick", "screen");
		assertFalse(out.contains("automobility:automobile "), out);
		assertTrue(out.contains("\"White Standard · Stored\""), out);
		// Exactly one file in the quarantine folder shows the stale carrier was set aside instead
		// of loaded.
		try (var files = Files.list(world.resolve("data/automobility-garage-quarantine"))) {
			assertEquals(1, files.count());
		}
		// A protected carrier with a broken UUID cannot be retained: the server stops and the chunk stays as it was on disk.
		CompoundTag saved = NbtIo.readCompressed(new java.io.ByteArrayInputStream(before), NbtAccounter.unlimitedHeap());
		// Each entity in the old chunk gets an unparsable UUID and an empty garage_carrier tag
		// before the chunk is written back.
		for (Tag entity : saved.getListOrEmpty("Entities")) {
			((CompoundTag) entity).putString("UUID", "broken");
			((CompoundTag) entity).put("automobility:garage_carrier", new CompoundTag());
		}
		NbtIo.writeCompressed(saved, chunk);
		byte[] broken = Files.readAllBytes(chunk);
		out = Game.run(dir, "tick 5");
		// The server must close without a player ever joining.
		assertTrue(out.contains("disconnected: Server closed") && !out.contains("joined as"), out);
		// The chunk on disk must match the tampered bytes exactly, so nothing was saved over it.
		assertArrayEquals(broken, Files.readAllBytes(chunk));
	}

	/** An entry left unfinished replays its durable decision: COMMIT goes forward, UNDECIDED rolls back. */
	@Test
	void unfinishedJournalEntriesReplayTheirDecision() throws Exception {
		// The journal lives in the test folder; each loop pass uses a request with fresh random
		// ids, so the two entries never collide.
		var journal = new GarageTransferJournal(dir);
		CompoundTag image = new CompoundTag();
		image.putString("frame", "automobility:standard_white");
		for (boolean committed : new boolean[] {true, false}) {
			var request = new Request(UUID.randomUUID(), 1, Operation.STORE, UUID.randomUUID(), UUID.randomUUID(), "minecraft:overworld", "", "");
			// The same tag serves as both images, so the two passes differ only in their decision.
			var intent = new GarageTransferJournal.Entry(request, Decision.UNDECIDED, false, false, image, image, Map.of(), Set.of());
			journal.write(null, intent);
			var entry = intent;
			// In the committed pass the journal moves from the intent to a COMMIT entry, and
			// recovery starts from that entry.
			if (committed) journal.write(intent, entry = intent.decide(Decision.COMMIT));
			List<String> steps = new ArrayList<>();
			// The steps list records the recovery path: COMMIT must call ensureAfterQuiet then
			// checkpoint, UNDECIDED must call ensureBeforeQuiet then checkpoint.
			var outcome = GarageTransferCoordinator.recover(journal.repository(), entry, work(steps), Map.of(), e -> {});
			assertEquals(committed ? GarageTransferCoordinator.Status.APPLIED : GarageTransferCoordinator.Status.ROLLED_BACK, outcome.status());
			assertEquals(committed ? List.of("after", "checkpoint") : List.of("before", "checkpoint"), steps);
			// Either way the stored entry for the vehicle must end up finalized.
			assertTrue(journal.read(request.vehicle()).finalized());
		}
	}

	@Test
	void drivingModesAndProfilesReachTheCar() throws Exception {
		// Forward 20 ticks, left 10 and back 40 move and turn the car, which the checks see
		// through the missing spawn position and the changed Rotation.
		String out = Game.run(dir, lines(ASSEMBLE, "close", "interact 3", "tick", "key key.forward down", "tick 20", "key key.forward up",
			"key key.left down", "tick 10", "key key.left up", "key key.back down", "tick 40", "key key.back up", "tick 10", "entities",
			// Driving tab: the mode button steps Default -> Touring; the profile saves it, the mode moves on to Balanced
			"key key.automobility.vehicle_settings click", "tick", "click 3", "tick", "click 6", "tick", "click 14", "tick",
			"type 0 Weekend", "tick", "click 1", "tick", "click 5", "tick", "click 3", "tick", "click 6", "tick", "state 3",
			// preview and apply the profile, then delete it (asked twice)
			"click 14", "tick", "click 3", "tick", "screen", "click 0", "tick", "state 3", "click 4", "tick", "click 4", "tick"));
		assertFalse(out.contains("error:"), out);
		assertFalse(out.contains("automobility:automobile 1.50 64.00 -2.50"), out);
		// states[1] shows the mode after it moved past the saved one; states[2] shows the saved
		// mode again after the profile was applied.
		String[] states = out.split("> state 3\n");
		assertTrue(states[1].contains("vehicleDrivingMode:2") && !states[1].contains("Rotation:[180.0f"), out);
		assertTrue(out.contains("Balanced -> Touring") && out.contains("overlay: Profile applied."), out);
		assertTrue(states[2].contains("vehicleDrivingMode:1"), out);
		// After the second delete confirmation the profiles file holds an empty list.
		assertTrue(Files.readString(dir.resolve("run/config/automobility-vehicle-profiles.json")).contains("\"profiles\": []"));
	}

	@Test
	void prefabItemPlacesItsCar() throws Exception {
		// Using the item on the top of the block at 3 63 3 places the car centred above it, at 3.5
		// 64.0 3.5, as #3 with the frame, wheels and engine from the item data.
		String out = Game.run("give automobility:automobile[automobility:automobile_data={prefab:\"automobility:red_tractor\","
			+ "frame:\"automobility:red_tractor\",wheels:\"automobility:tractor\",engine:\"automobility:stone\"}]", "use 3 63 3", "tick", "state 3");
		assertTrue(out.contains("state #3 automobility:automobile: {Pos:[3.5d,64.0d,3.5d]"), out);
		assertTrue(out.contains("frame:\"automobility:red_tractor\",wheels:\"automobility:tractor\",engine:\"automobility:stone\""), out);
	}

	/** An unclaimed car may be looked at but not stored; an owner mod whose jar does not match its pin disables storage and engine swaps. */
	@Test
	void nonOwnersAndUnpinnedOwnerModsAreRefused() throws Exception {
		String out = Game.run("give automobility:automobile[automobility:automobile_data={frame:\"automobility:red_tractor\","
			+ "wheels:\"automobility:tractor\",engine:\"automobility:stone\"}]", "use 3 63 -1",
			"setblock 1 64 1 automobility:automobile_assembler", "use 1 64 1", "tick 3", "screen");
		assertTrue(out.contains("\"Store\" (inactive) tooltip \"This car is protected."), out);
		// A minimal jar holding only mod metadata is put on the class path; its contents match no
		// pin, which disables storage and engine swaps.
		Path jar = dir.resolve("powerworks.jar");
		try (var zip = new ZipOutputStream(Files.newOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("META-INF/mods/powerworks/fabric.mod.json"));
			zip.write("{\"schemaVersion\":1,\"id\":\"powerworks\",\"version\":\"1.0.0\"}".getBytes());
		}
		out = Game.run(dir, List.of(jar), lines(ASSEMBLE, "give automobility:automobile_engine[automobility:engine=automobility:gold]",
			"screen", "click 10", "tick", "screen"));
		// The loader lists the extra mod with its version, which proves it was loaded.
		assertTrue(out.contains("powerworks 1.0.0"), out);
		assertTrue(out.contains("\"Store\" (inactive) tooltip \"Not available with the engine integration."), out);
		assertTrue(out.contains("(inactive) tooltip \"Gold Engine"), out);
	}

	/**
	 * All validations pass; the two ensure steps and checkpoint record their names, and List.add
	 * returns true, so they succeed as well.
	 */
	private static GarageTransferCoordinator.CoreWork work(List<String> steps) {
		return new GarageTransferCoordinator.CoreWork() {
			public boolean validateBefore() { return true; }
			public boolean stageAfterQuiet() { return true; }
			public boolean validateStaged() { return true; }
			public boolean ensureAfterQuiet() { return steps.add("after"); }
			public boolean validateAfter() { return true; }
			public boolean ensureBeforeQuiet() { return steps.add("before"); }
			public boolean checkpoint() { return steps.add("checkpoint"); }
		};
	}

	/**
	 * Joins a shared prefix such as ASSEMBLE with a test's own lines into one script array.
	 */
	private static String[] lines(String[] first, String... more) {
		List<String> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(more));
		return all.toArray(String[]::new);
	}
}
