/*
 * Vehicle control tests run console scripts that all begin with CAR, which builds car 3 at the
 * garage, then read the printed state dumps and sound lines. The values helper pulls one key's
 * value out of every printed state in order, access unescapes the quoted vehicleAccess JSON, and
 * count counts lines starting with a prefix such as a sound name. Scripts that need admin config
 * files get a temp dir prepared first; the rest go through run with no dir. The last test calls
 * the packet decoders directly with buffers of chosen sizes.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.github.sylavo.automobility.util.network.VehicleAccessPackets;
import io.netty.buffer.Unpooled;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vehicle access, lights, turn signals and engine, driven from the console on car #3 from the garage. */
class VehicleControlsTest {
	/**
	 * Each script starts from here: creative mode, the garage placed and used, a car assembled,
	 * the screen closed, and two ticks so the car exists before the script's first line.
	 */
	private static final String[] CAR = {"cmd gamemode creative", "setblock 1 64 1 automobility:garage", "use 1 64 1",
		"click 6", "tick 2", "click 15", "tick 2", "close", "tick 2"};
	/**
	 * Sound lines start with these prefixes and go on with the pitch, so count matches any pitch,
	 * and checks append " pitch 0.80" where the pitch matters.
	 */
	private static final String TICK = "sound: automobility:entity.automobile.signal_tick";
	private static final String TOCK = "sound: automobility:entity.automobile.signal_tock";
	/** The console's first player, "Player", by its offline UUID. */
	private static final String PLAYER = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)).toString();

	@Test
	void accessLocksByKeyAndScreenAndSharesKeys() throws Exception {
		// A fresh UUID each run, typed as a key holder's id, so finding it in the access JSON
		// proves it came from this script.
		String key = UUID.randomUUID().toString();
		// Lock and unlock by key, release and claim, the three sharing flags, lock by screen, a key by UUID added and
		// removed, silent feedback, unlock by screen.
		String out = run("look 3", "key key.automobility.lock", "tick 2", "state 3", "tick 10", "key key.automobility.lock", "tick 2",
			"key key.automobility.vehicle_settings", "tick 1", "click 3", "tick 1", "state 3", "click 3", "tick 1",
			"click 5", "tick 1", "click 6", "tick 1", "click 7", "tick 5", "click 4", "tick 1", "state 3",
			"click 1", "type 3 " + key, "tick 1", "click 4", "tick 1", "state 3", "click 6", "tick 1",
			"click 2", "click 3", "tick 10", "click 0", "click 4", "tick 2", "state 3");
		// One entry per state 3 line, in order: locked by key, released, claimed with the three
		// sharing flags and locked, with the typed key, then key removed, silent and unlocked.
		List<String> access = access(out);
		assertTrue(access.get(0).contains("\"locked\":true"), out);
		// Lock and unlock are told apart by pitch; 0.80 is the one the signals test sees on
		// locking.
		assertTrue(out.contains(TICK + " pitch 0.80") && out.contains(TICK + " pitch 1.20"), out);
		// A released car may write its owner as null or leave the field out, and either passes.
		assertTrue(access.get(1).contains("\"owner\":null") || !access.get(1).contains("\"owner\""), out);
		// The three flags are matched as one substring, so their order and the lack of spaces in
		// the JSON are part of the check.
		assertTrue(access.get(2).contains("\"owner\":\"" + PLAYER) && access.get(2).contains("\"locked\":true")
			&& access.get(2).contains("\"publicDrive\":true,\"publicConfigure\":true,\"sharedConfigure\":true"), out);
		assertTrue(access.get(3).contains("\"id\":\"" + key), out);
		assertTrue(access.get(4).contains("\"trusted\":[]") && access.get(4).contains("SILENT")
			&& access.get(4).contains("\"locked\":false"), out);
		// Silent: the last unlock clicked no more.
		assertEquals(3, count(out, TICK), out);
	}

	/** Player2 can neither enter, lock nor configure Player's locked car; on its own car it gives Player a key by name. */
	@Test
	void nonOwnersAreRefusedAndKeysGoByName() throws Exception {
		// Player locks car 3, Player2 joins and tries to enter, lock and configure it, then builds
		// its own car 12 and types the lowercase name player as a key holder.
		String out = run("look 3", "key key.automobility.lock", "tick 12", "join", "interact 3", "look 3",
			"key key.automobility.lock", "tick 2", "key key.automobility.vehicle_settings", "tick 1", "screen", "close", "close",
			"cmd gamemode creative", "use 1 64 1", "click 6", "tick 2", "click 15", "tick 2", "close", "tick 2",
			"look 12", "key key.automobility.vehicle_settings", "tick 1", "click 1", "type 3 player", "tick 1", "click 4", "tick 1", "state 12");
		// FAIL is the interact result printed for Player2's attempt to enter the locked car.
		assertTrue(out.contains("joined as Player2") && out.contains("interact: FAIL"), out);
		// Only Player's lock clicks; Player2's lock press makes no sound.
		assertEquals(1, count(out, TICK), out);
		// Widget 4 in Player2's settings dump is inactive, whatever its label.
		assertTrue(Pattern.compile("  widget 4: \"[^\"]*\" \\(inactive\\)").matcher(out).find(), out);
		// The first state is car 12's only one; the lowercase name typed is saved as the player's
		// own spelling with the offline UUID.
		assertTrue(access(out).getFirst().contains("\"trusted\":[{\"id\":\"" + PLAYER + "\",\"name\":\"Player\"}]"), out);
	}

	/** The control channel takes 8 requests per tick; settings at a car more than 8 blocks away open nothing. */
	@Test
	void requestFloodsAndFarCarsAreRefused() throws Exception {
		// Left signal, then one key line pressing hazards with click 8, all sent before the same
		// tick; the car is then driven forward and left, and Player2 joins and looks at it.
		String out = run("interact 3", "key key.automobility.signal_left", "key key.automobility.hazards click 8", "tick 2", "state 3",
			"key key.automobility.engine", "tick 15", "key key.forward down", "tick 40", "key key.forward up",
			"key key.sneak down", "tick 2", "key key.sneak up", "join", "look 3", "key key.automobility.vehicle_settings", "tick 1", "screen");
		// Left, then 7 hazard toggles pass: hazards on; all 8 would have left them off.
		assertEquals(List.of("3"), values(out, "vehicleSignalMode"), out);
		// Player2's settings press opens nothing, so the dump reports no screen.
		assertTrue(out.contains("joined as Player2") && out.contains("> screen\nscreen: none"), out);
	}

	@Test
	void lightsFollowKeysScreenAndDaylight() throws Exception {
		// The light mode is set by the headlight key, by a settings button and by two light-cycle
		// presses; then, with the engine on, the automatic mode is chosen and the HUD dumped by
		// day and by night.
		String out = run("interact 3", "key key.automobility.headlights", "tick 2", "state 3",
			"key key.automobility.vehicle_settings", "tick 1", "click 2", "click 6", "tick 2", "state 3", "close",
			"key key.automobility.light_cycle", "tick 2", "state 3", "key key.automobility.light_cycle", "tick 2", "state 3",
			"key key.automobility.engine", "tick 15", "key key.automobility.vehicle_settings", "tick 1", "click 2", "click 9", "close",
			"tick 20", "hud", "cmd time set night", "tick 20", "hud");
		// One value per state line, in script order.
		assertEquals(List.of("1", "4", "2", "4"), values(out, "vehicleLightMode"), out);
		// Formatting with "%s" puts the placeholder back, leaving a template that is filled below
		// with each light mode's text.
		String auto = text("vehicle.automobility.hud.auto_status", "%s");
		// Dumps before this index were made by day, later ones at night.
		int dark = out.indexOf("> cmd time set night");
		// By day the automatic status shows off; after night falls it shows low.
		assertTrue(out.indexOf(auto.formatted(text("vehicle.automobility.light.mode.off"))) < dark
			&& out.indexOf(auto.formatted(text("vehicle.automobility.light.mode.low")), dark) > dark, out);
	}

	@Test
	void unattendedLightsFollowTheScreenAndTheAdminFile(@TempDir Path dir) throws Exception {
		// The admin file caps unattended lights at 120 s and allows unlimited working lights; it
		// must exist before Game.run reads the config.
		Files.createDirectories(dir.resolve("run/config"));
		Files.writeString(dir.resolve("run/config/automobility-vehicle-lights.json"),
			"{\"maximumUnattendedLightSeconds\": 120, \"allowUnlimitedWorkingLights\": true}");
		String out = Game.run(dir, lines("interact 3", "key key.automobility.engine", "tick 15", "key key.automobility.headlights", "tick 2",
			"key key.automobility.vehicle_settings", "tick 1", "click 2", "click 10", "tick 2", "click 1", "tick 2", "state 3",
			"click 0", "tick 2", "click 0", "tick 2", "click 0", "tick 2", "state 3", "close", "close",
			"key key.sneak down", "tick 2", "key key.sneak up", "tick 1190", "state 3", "tick 20", "state 3"));
		// Work asks for 1800 s, capped at 120; the delay then steps to unlimited (allowed), 0, 60 s.
		assertEquals(List.of("120", "60", "60", "60"), values(out, "unattendedLightSeconds"), out);
		// Lights are suppressed only in the last state: leaving takes 2 plus 1190 ticks, 1192 or
		// 59.6 s at 20 ticks a second, under the 60 s delay, and 20 more make 1212, past it.
		assertEquals(List.of("0b", "0b", "0b", "1b"), values(out, "unattendedLightsSuppressed"), out);
	}

	@Test
	void signalsBlinkCancelAfterATurnAndFlashOnLock() throws Exception {
		// Drives forward, signals left and steers left, switches hazards on and off, uses the
		// comfort right signal, locks with a render dump, then switches comfort signals off in the
		// settings.
		String out = run("interact 3", "key key.automobility.engine", "tick 15", "key key.forward down", "tick 30",
			"key key.automobility.signal_left", "tick 21", "key key.left down", "tick 20", "key key.left up", "tick 40",
			"key key.forward up", "key key.automobility.hazards", "tick 2", "state 3", "key key.automobility.hazards", "tick 2",
			"key key.automobility.comfort_signal_right", "tick 70", "look 3", "key key.automobility.lock", "tick 3", "render",
			"key key.automobility.vehicle_settings", "tick 1", "click 2", "click 11", "tick 1", "click 1", "click 3", "tick 2", "state 3",
			"click 0", "click 7", "tick 30");
		// Slices of output between two command echoes: while turning, after the turn, and the
		// comfort signal's 70 ticks.
		String turn = out.substring(out.indexOf("> key key.automobility.signal_left"), out.indexOf("> key key.left up"));
		String afterTurn = out.substring(out.indexOf("> key key.left up"), out.indexOf("> key key.forward up"));
		String comfort = out.substring(out.indexOf("> key key.automobility.comfort_signal_right"), out.indexOf("> look 3"));
		// The signal blinks while turning and stops once the steering key is released, with no
		// tick sound after.
		assertTrue(count(turn, TICK) >= 2 && count(turn, TOCK) >= 1 && count(afterTurn, TICK) == 0, out);
		// 3 with hazards on; 0 in the later state, after hazards were pressed again.
		assertEquals(List.of("3", "0"), values(out, "vehicleSignalMode"), out);
		// The comfort signal blinks exactly three times within its 70 ticks.
		assertEquals(3, count(comfort, TICK), out);
		// Locking flashes the amber lamps once.
		String locked = out.substring(out.indexOf("> look 3"), out.indexOf("> key key.automobility.vehicle_settings"));
		// Besides the lock's 0.80 tick, the render dump must show the emissive translucent
		// pipeline and the lamp color string.
		assertTrue(locked.contains(TICK + " pitch 0.80") && locked.contains("entity_translucent_emissive") && locked.contains("#ffffae24"), out);
		// Comfort signals off: the three-blink button blinks no more, and lock confirmation stays on.
		assertEquals(List.of("1b", "0b"), values(out, "vehicleComfortSignals"), out);
		// Lock confirmation is 1b in both states, so switching comfort signals off left it on.
		assertEquals(List.of("1b", "1b"), values(out, "vehicleLockSignalConfirmation"), out);
		// Nothing after the final click plays a tick.
		assertEquals(0, count(out.substring(out.indexOf("> click 7")), TICK), out);
	}

	@Test
	void engineStartsByKeyAndThrottleAndShutsDownWhenIdle(@TempDir Path dir) throws Exception {
		// Idle shutdown after 2 s, with the never-shutdown choice disallowed.
		Files.createDirectories(dir.resolve("run/config"));
		Files.writeString(dir.resolve("run/config/automobility-vehicle-engine.json"), "{\"maximumIdleSeconds\": 2, \"allowNeverShutdown\": false}");
		String out = Game.run(dir, lines("interact 3", "key key.automobility.engine", "tick 15", "state 3", "key key.automobility.engine", "tick 2",
			"state 3", "key key.forward down", "tick 40", "state 3", "key key.forward up", "key key.automobility.engine", "tick 2",
			"key key.automobility.vehicle_settings", "tick 1", "click 1", "click 6", "tick 2", "close", "key key.forward down", "tick 40",
			"state 3", "key key.forward up", "key key.automobility.engine", "tick 15", "key key.sneak down", "tick 2", "key key.sneak up",
			"tick 30", "state 3", "tick 20", "state 3"));
		// Key start, key stop, throttle start, no throttle start once automatic start is off, key
		// start, idle shutdown. After leaving, 2 + 30 ticks is 1.6 s, under the 2 s limit, so the
		// engine still runs; 20 more make 2.6 s and it has stopped.
		assertEquals(List.of("2", "0", "2", "0", "2", "0"), values(out, "ignitionState"), out);
		// The settings clicks turn automatic start off, so it reads 0b from the fourth state on.
		assertEquals(List.of("1b", "1b", "1b", "0b", "0b", "0b"), values(out, "automaticEngineStart"), out);
		// Each of the three starts (key, throttle, key) plays the ignition sound; stopping plays none.
		assertEquals(3, count(out, "sound: automobility:entity.automobile.ignition pitch"), out);
	}

	@Test
	void malformedAdminFilesKeepTheDefaultsAndStayUntouched(@TempDir Path dir) throws Exception {
		// Both files parse as JSON but carry wrong types: a fractional seconds value and a quoted
		// boolean.
		Path lights = dir.resolve("run/config/automobility-vehicle-lights.json"), engine = dir.resolve("run/config/automobility-vehicle-engine.json");
		Files.createDirectories(lights.getParent());
		String lightsText = "{\"maximumUnattendedLightSeconds\": 1.5, \"allowUnlimitedWorkingLights\": true}";
		String engineText = "{\"maximumIdleSeconds\": 2, \"allowNeverShutdown\": \"false\"}";
		Files.writeString(lights, lightsText);
		Files.writeString(engine, engineText);
		String out = Game.run(dir, lines("interact 3", "key key.automobility.engine", "tick 15", "key key.automobility.vehicle_settings",
			"tick 1", "click 2", "click 10", "tick 2", "click 1", "tick 2", "close", "close",
			"key key.sneak down", "tick 2", "key key.sneak up", "tick 60", "state 3"));
		// The work preset asks for 1800 s under the default 3600 s limit; the engine keeps idling past 2 s.
		assertEquals(List.of("1800"), values(out, "unattendedLightSeconds"), out);
		// The engine file is rejected whole, its valid 2 s included: 62 ticks, 3.1 s, pass after
		// leaving and the engine still runs.
		assertEquals(List.of("2"), values(out, "ignitionState"), out);
		// Neither malformed file is rewritten.
		assertEquals(lightsText, Files.readString(lights));
		assertEquals(engineText, Files.readString(engine));
	}

	/**
	 * Runs a script after CAR with no directory, for tests that need no config files.
	 */
	private static String run(String... lines) throws Exception {
		return Game.run(lines(lines));
	}

	/** The server decoders refuse any packet whose size is not the one their format fixes. */
	@Test
	void packetsOfTheWrongSizeAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> VehicleAccessPackets.decode(bytes(6)));
		assertThrows(IllegalArgumentException.class, () -> VehicleAccessPackets.decode(bytes(129)));
		assertThrows(IllegalArgumentException.class, () -> VehicleAccessPackets.decodeDrivingMode(bytes(6)));
		assertThrows(IllegalArgumentException.class, () -> VehicleAccessPackets.decodeProfile(bytes(14)));
		// Five bytes is a size decodeDrivingMode accepts, unlike the six above; the last byte here
		// comes back as mode id 2.
		assertEquals(2, VehicleAccessPackets.decodeDrivingMode(new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[] {0, 0, 0, 9, 2}))).mode().id());
	}

	/**
	 * All bytes are zero, so only a buffer's length tells the cases apart.
	 */
	private static FriendlyByteBuf bytes(int size) {
		return new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[size]));
	}

	private static String[] lines(String... lines) {
		return Stream.concat(Stream.of(CAR), Stream.of(lines)).toArray(String[]::new);
	}

	/** The saved value of the key in each printed state, in order. */
	private static List<String> values(String out, String key) {
		List<String> values = new ArrayList<>();
		// The key must follow { or , so a name that ends a longer key's name does not match inside
		// it. The value is a quoted string with its escapes or everything up to the next comma or
		// brace; vehicleLightMode:4, gives 4.
		Matcher m = Pattern.compile("[{,]" + key + ":(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]*)").matcher(out);
		while (m.find()) values.add(m.group(1));
		return values;
	}

	/** The saved access state in each printed state, as JSON. */
	private static List<String> access(String out) {
		// The access value is printed as a quoted string with escaped quotes; unescaping turns it
		// back into plain JSON text, outer quotes kept.
		return values(out, "vehicleAccess").stream().map(v -> v.replace("\\\"", "\"")).toList();
	}

	private static int count(String out, String line) {
		// Counts lines that start with the prefix, so a sound counts whatever pitch follows.
		return (int) out.lines().filter(l -> l.startsWith(line)).count();
	}

	/** The English text of a translation key, so assertions follow the language file. */
	private static String text(String key, Object... args) throws Exception {
		try (var in = VehicleControlsTest.class.getResourceAsStream("/assets/automobility/lang/en_us.json")) {
			JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			// A missing key fails here, since get returns null; ScreensTest's en falls back to the
			// key instead.
			return lang.get(key).getAsString().formatted(args);
		}
	}
}
