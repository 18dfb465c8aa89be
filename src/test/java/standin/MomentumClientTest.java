/*
 * Drives a catalog car through scripted client sessions and checks the transcript that Game.run
 * returns. Each script is built by run and lines, which flatten loose strings and shared arrays
 * such as DRIVE and ADVANCED into one command list. The transcript echoes each command as ">
 * command" followed by what it printed, so the tests slice it with indexOf, split or regexes.
 * Expected messages come from text, so the checks follow the English language file rather than
 * fixed wording.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Momentum's brake and drift keys, cruise control, dashboards and settings, controller bindings. */
class MomentumClientTest {
	/** A catalog car from an assembler (#3), boarded and driven 40 ticks at full throttle (about 22 km/h). */
	private static final String[] DRIVE = {"cmd gamemode creative", "setblock 1 64 1 automobility:automobile_assembler", "use 1 64 1",
		"click 6", "tick", "click 15", "tick", "close", "interact 3", "tick 2", "key key.forward down", "tick 40"};
	/** Mod Menu's Momentum entry, its Controls page, then Advanced: Momentum's settings screen. */
	private static final String[] ADVANCED = {"modmenu momentum", "click 3", "click 6"};
	/**
	 * The brake and controller tests look for this only after the drift input goes down, so a skid
	 * while braking alone does not satisfy them.
	 */
	private static final String SKID = "sound: automobility:entity.automobile.skid";

	@Test
	void brakeAndDriftKeysBrakeDriftSkidAndZoom() throws Exception {
		// Four ticks of braking are rendered for the zoom check, and two entity listings five
		// ticks apart must match, which shows the car has stopped.
		String out = run(DRIVE, "key key.forward up", "key key.momentum.brake down", "tick 4", "render", "tick 30", "entities", "tick 5",
			"entities", "key key.momentum.brake up", "key key.forward down", "tick 30", "key key.left down",
			"key key.momentum.handbrake_drift down", "tick 3");
		Matcher fov = Pattern.compile("render: \\d+ entities drawn, fov ([0-9.]+)").matcher(out);
		assertTrue(fov.find() && Float.parseFloat(fov.group(1)) < 70F, out);
		// Lines starting with "  #3 " are the car's rows in the two listings, so equal rows mean
		// its position did not change.
		List<String> car = out.lines().filter(l -> l.startsWith("  #3 ")).toList();
		assertEquals(car.get(0), car.get(1), out);
		assertTrue(out.substring(out.indexOf("handbrake_drift down")).contains(SKID), out);
	}

	@Test
	void cruiseEngagesAdjustsHoldsCancelsAndResumes() throws Exception {
		// Resume is pressed before cruise was ever on. Cruise then engages with forward released,
		// is raised once, held for 50 ticks, cancelled by two ticks of braking, refused a
		// decrease, resumed and finally switched off.
		String out = run(DRIVE, "key key.momentum.cruise_resume", "tick", "key key.momentum.cruise_control", "key key.forward up", "tick",
			"key key.momentum.cruise_increase", "tick", "tick 40", "entities", "tick 10", "entities", "hud", "key key.momentum.brake down", "tick 2",
			"key key.momentum.brake up", "tick", "key key.momentum.cruise_decrease", "tick", "key key.momentum.cruise_resume", "tick",
			"key key.momentum.cruise_control", "tick");
		assertTrue(out.contains("> key key.momentum.cruise_resume\n> tick\noverlay: " + text("message.momentum.cruise_no_saved_speed")), out);
		// The capture group is passed as the format argument, which turns the translated message
		// into a pattern that captures the engaged speed.
		Matcher on = Pattern.compile("overlay: " + text("message.momentum.cruise_enabled", "(\\d+)")).matcher(out);
		assertTrue(on.find(), out);
		// One press of cruise_increase raises the target by 5, so an engagement at 22 km/h expects
		// the adjusted message with 27.
		int target = Integer.parseInt(on.group(1)) + 5;
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_adjusted", target)), out);
		// The motor lease holds the new target: the car covers target km/h over 10 ticks, and the HUD shows the target.
		List<Double> z = out.lines().filter(l -> l.startsWith("  #3 ")).map(l -> Double.parseDouble(l.split("\\s+")[5])).toList();
		// Field 5 of a row such as "  #3 automobility:automobile 1.50 64.00 -2.50" is z, because
		// the leading spaces give an empty first field. A 3.75 block gap over 10 ticks gives 0.375
		// × 72 = 27, which must match the target within 1.5.
		assertEquals(target, Math.abs(z.get(1) - z.get(0)) / 10 * 72, 1.5, out);
		assertTrue(out.substring(out.indexOf("> hud")).contains(": " + target + " km/h"), out);
		// Braking cancelled it, so decrease is refused; resume brings the target back.
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_not_active")), out);
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_resumed", target) + "\n"), out);
		assertTrue(out.endsWith("overlay: " + text("message.momentum.cruise_disabled") + "\ndisconnected: Quitting\n"), out);
	}

	/** An impact at the synced cancel speed ends cruise as the brake does, so resume asks for speed; a slower one leaves it on. */
	@Test
	void anImpactAtTheCancelSpeedEndsCruise(@TempDir Path dir) throws Exception {
		// The stone stands ahead of the car at z -30. With cruise on and forward released for 100
		// ticks, the car runs into it.
		Object[] crash = {"setblock 1 64 -30 minecraft:stone", DRIVE, "key key.momentum.cruise_control", "key key.forward up", "tick 100",
			"hud", "key key.momentum.cruise_resume", "tick"};
		String out = run(crash);
		// The HUD shows no "Cruise: " text after the crash, so the impact ended cruise, and resume
		// then answers with the too-slow message for 10 km/h.
		assertFalse(out.substring(out.indexOf("> hud")).contains("Cruise: "), out);
		assertTrue(out.endsWith("overlay: " + text("message.momentum.cruise_too_slow", 10) + "\ndisconnected: Quitting\n"), out);
		Files.createDirectories(dir.resolve("run/config"));
		// Raising the cancel speed to 100 km/h makes the same impact too slow to cancel, so the
		// rerun in dir keeps cruise on.
		Files.writeString(dir.resolve("run/config/momentum.json"), "{\"cruise\": {\"impactCancelMinSpeedKmh\": 100}}");
		out = Game.run(dir, lines(crash));
		assertTrue(out.substring(out.indexOf("> hud")).contains("Cruise: "), out);
	}

	@Test
	void settingsScreenLegacyDashboardAndReverseHint() throws Exception {
		// Automobility's HUD page: the old layout, saved; then Momentum's screen: cruise off, compact dashboard.
		String out = run("modmenu momentum", "click 1", "click 8", "click 12", "tick", ADVANCED, "click 4", "click 8", "tick", "close", "close",
			DRIVE, "hud", "key key.momentum.cruise_control", "tick", "key key.forward up", "key key.back down", "tick 5", "hud", "tick 35", "hud",
			"modmenu momentum", "click 3", "screen");
		assertTrue(out.contains("> click 6\nscreen opened: MomentumConfigScreen"), out);
		// After the 40 driving ticks and one sound line, the HUD listing must include a plain
		// speed text in the twenties, such as "24 km/h".
		assertTrue(Pattern.compile("> tick 40\nsound: .*\n> hud\n(  .*\n)*  text @\\d+,\\d+: 2\\d km/h\n").matcher(out).find(), out);
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_not_active")), out);
		String hint = text("hint.momentum.reverse_release.title");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence, even one at the very end.
		assertEquals(1, out.split(hint, -1).length - 1, out);
		assertTrue(out.indexOf(hint) > out.indexOf("> tick 35"), out);
		// While driving, Advanced is refused.
		assertTrue(out.contains("\"Advanced settings\" (inactive)"), out);
	}

	/** In a garage test drive the resume key is the return key's too, so resume is refused; cruise needs 10 km/h. */
	@Test
	void testDriveRefusesResumeAndCruiseNeedsSpeed() throws Exception {
		// Click 35 at the assembler starts the test drive, and the brake then cancels cruise
		// before resume is pressed.
		String out = run("cmd gamemode creative", "setblock 1 64 1 automobility:automobile_assembler", "use 1 64 1", "click 6", "tick",
			"click 35", "tick 5", "key key.forward down", "tick 40", "key key.momentum.cruise_control", "key key.forward up", "tick",
			"key key.momentum.brake down", "tick 2", "key key.momentum.cruise_resume", "tick", "tick 40", "key key.momentum.cruise_control", "tick");
		// The only car is the test drive's (#3): cruise engages on it.
		assertTrue(Pattern.compile("overlay: " + text("message.momentum.cruise_enabled", "\\d+")).matcher(out).find(), out);
		// Nothing is printed between resume's tick and the next command, so the refusal is silent.
		assertTrue(out.contains("> key key.momentum.cruise_resume\n> tick\n> tick 40"), out);
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_too_slow", 10)), out);
	}

	/** Without Momentum's dashboard, Automobility's HUD shows the speed the client measures from the car's moves. */
	@Test
	void clientMeasuresTheCarsSpeed() throws Exception {
		// Click 7 on the advanced screen removes Momentum's dashboard before driving.
		// Automobility's HUD then prints the number and the km/h label as two separate text
		// entries.
		String out = run(ADVANCED, "click 7", "tick", "close", "close", DRIVE, "hud");
		Matcher speed = Pattern.compile("  text @\\d+,\\d+: (\\d+)\n  text @\\d+,\\d+: km/h").matcher(out);
		assertTrue(speed.find() && Integer.parseInt(speed.group(1)) >= 15, out);
	}

	@Test
	void controllerBindingsDriveAndCruise() throws Exception {
		// The controller brake is held for 40 ticks, and two listings three ticks apart must
		// match. Cruise is then engaged, raised, cancelled by the brake, queried with controller
		// facts and resumed, and the drift button is pressed with left held.
		String out = run(DRIVE, "key key.forward up", "controller connect", "controller automobility:brake_automobile down", "tick 40",
			"entities", "tick 3", "entities", "controller automobility:brake_automobile up", "controller automobility:accelerate_automobile down",
			"tick 40", "controller momentum:cruise_control down", "tick", "controller momentum:cruise_control up",
			"controller automobility:accelerate_automobile up", "controller momentum:cruise_increase down", "tick",
			"controller momentum:cruise_increase up", "controller automobility:brake_automobile down", "tick 2",
			"controller automobility:brake_automobile up", "controller facts", "controller momentum:cruise_resume down", "tick",
			"controller momentum:cruise_resume up", "key key.left down", "controller automobility:drift_automobile down", "tick 3");
		List<String> car = out.lines().filter(l -> l.startsWith("  #3 ")).toList();
		assertEquals(car.get(0), car.get(1), out);
		Matcher on = Pattern.compile("overlay: " + text("message.momentum.cruise_enabled", "(\\d+)")).matcher(out);
		assertTrue(on.find(), out);
		int target = Integer.parseInt(on.group(1)) + 5;
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_adjusted", target)), out);
		assertTrue(out.contains("fact momentum:cruise_resumable = true"), out);
		assertTrue(out.contains("overlay: " + text("message.momentum.cruise_resumed", target)), out);
		assertTrue(out.substring(out.indexOf("drift_automobile down")).contains(SKID), out);
	}

	/** Momentum's brake key is a brake pedal to the hints: the engine's "Release the pedal", then the reverse-release hint. */
	@Test
	void theMomentumBrakeKeyShowsThePedalHints(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("run/config"));
		Files.writeString(dir.resolve("run/config/momentum.json"), "{\"barHud\": {\"compactDashboard\": true}}");
		// Arrays.copyOf keeps DRIVE's first ten lines, which board the car without pressing
		// forward, so the first brake press happens at a standstill.
		String out = Game.run(dir, lines(Arrays.copyOf(DRIVE, 10), "key key.momentum.brake down", "tick 5", "hud", "key key.momentum.brake up",
			"key key.forward down", "tick 40", "key key.forward up", "key key.momentum.brake down", "tick 40", "hud"));
		// Splitting at each "> hud" echo puts the first HUD's output in piece 1 and the second in
		// piece 2.
		String[] huds = out.split("> hud\n");
		assertTrue(huds[1].contains(": Release the pedal\n"), out);
		assertTrue(huds[2].contains(": " + text("hint.momentum.reverse_release.title") + "\n"), out);
	}

	/** The controller's accelerator overrides cruise as the forward key does: the car speeds up past the target. */
	@Test
	void theControllersAcceleratorOverridesCruise() throws Exception {
		String out = run(DRIVE, "controller connect", "key key.momentum.cruise_control", "key key.forward up", "tick 5",
			"controller automobility:accelerate_automobile down", "tick 50", "entities", "tick 10", "entities");
		Matcher on = Pattern.compile("overlay: " + text("message.momentum.cruise_enabled", "(\\d+)")).matcher(out);
		assertTrue(on.find(), out);
		// The z gap over 10 ticks, scaled by 72 as in the cruise test, must beat the engaged speed
		// by more than 8 km/h.
		List<Double> z = out.lines().filter(l -> l.startsWith("  #3 ")).map(l -> Double.parseDouble(l.split("\\s+")[5])).toList();
		assertTrue(Math.abs(z.get(1) - z.get(0)) / 10 * 72 > Integer.parseInt(on.group(1)) + 8, out);
	}

	/** Runs the lines given one by one or in arrays. */
	private static String run(Object... lines) throws Exception {
		return Game.run(lines(lines));
	}

	private static String[] lines(Object... lines) {
		// Strings pass through and String arrays are spread in order. Any other element fails the
		// cast with ClassCastException.
		return Stream.of(lines).flatMap(l -> l instanceof String[] a ? Stream.of(a) : Stream.of((String) l)).toArray(String[]::new);
	}

	/** The English text of a Momentum translation key. */
	private static String text(String key, Object... args) throws Exception {
		// The language file is read again on every call, and a key absent from it makes lang.get
		// return null, so getAsString fails.
		try (var in = MomentumClientTest.class.getResourceAsStream("/assets/momentum/lang/en_us.json")) {
			JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			return lang.get(key).getAsString().formatted(args);
		}
	}
}
