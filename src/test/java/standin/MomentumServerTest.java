/*
 * Runs server-side scenarios through Game.run and reads car state from "state 3" printouts with
 * the YAW and MOTION patterns. Scripts start from CAR or BUILD, joined by then or extended by
 * game. Command tests compare chat lines and the written config file. The last test calls
 * PhysicsContract and ClientPhysicsSession directly, without a game.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.obredor.momentum.network.ClientPhysicsSession;
import io.github.obredor.momentum.network.PhysicsContract;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MomentumServerTest {
	/** A catalog car built at a garage, free in creative (#3 for the first player). */
	private static final List<String> BUILD = List.of("setblock 1 64 1 automobility:garage", "use 1 64 1", "click 6", "tick",
		"click 15", "tick 5", "close");
	/**
	 * CAR switches to creative first so that BUILD's garage car is free. Tests that rejoin put
	 * BUILD after their own lines instead.
	 */
	private static final List<String> CAR = then(List.of("cmd gamemode creative"), BUILD);
	private static final Pattern YAW = Pattern.compile("Rotation:\\[([0-9.]+)f");
	/**
	 * YAW captures the first number of a Rotation list, and MOTION captures the third component of
	 * a Motion list, the z velocity.
	 */
	private static final Pattern MOTION = Pattern.compile("Motion:\\[[^,]+,[^,]+,([-0-9.E]+)d]");
	/**
	 * A refused momentum command echoes its input with a <--[HERE] marker after this error, so the
	 * tests append the subcommand and that marker.
	 */
	private static final String REFUSED = "chat: Incorrect argument for command\nchat: momentum ";

	private static List<String> then(List<String> head, List<String> tail) {
		// Stream.toList returns an unmodifiable list, which is why game copies its head into an
		// ArrayList before adding the tail.
		return Stream.concat(head.stream(), tail.stream()).toList();
	}

	private static String game(List<String> head, String... tail) throws Exception {
		List<String> lines = new ArrayList<>(head);
		lines.addAll(List.of(tail));
		return Game.run(lines.toArray(String[]::new));
	}

	/** The car's speed along its heading (z) printed by each "state" line. */
	private static List<Double> speeds(String out) {
		List<Double> speeds = new ArrayList<>();
		for (Matcher m = MOTION.matcher(out); m.find(); ) speeds.add(Double.parseDouble(m.group(1)));
		return speeds;
	}

	/** Extended steering ramps in by the preset's rate and understeers: Touring turns least, Sport most, both short of full lock. */
	@Test
	void steeringFollowsThePresetsRampAndUndersteer() throws Exception {
		List<List<Double>> yaws = new ArrayList<>();
		for (String preset : List.of("touring", "sport")) {
			// Each preset gets a fresh game: 30 ticks of forward build speed, then right is held
			// and yaw is read after 2 and after 3 ticks of steering.
			String out = game(CAR, "cmd momentum preset " + preset, "interact 3", "key key.forward down", "tick 30", "key key.right down",
				"tick 2", "state 3", "tick", "state 3");
			List<Double> yaw = new ArrayList<>();
			for (Matcher m = YAW.matcher(out); m.find(); ) yaw.add(Double.parseDouble(m.group(1)) - 180);
			yaws.add(yaw);
		}
		// The loop requires the third steering tick to add more yaw than the first two together.
		// For example, 2.0 after two ticks and 4.5 after three passes, since 2.5 > 2.0.
		assertTrue(yaws.get(0).get(0) < yaws.get(1).get(0) && yaws.get(1).get(0) < 5.8, yaws.toString());
		for (List<Double> yaw : yaws) assertTrue(yaw.get(1) - yaw.get(0) > yaw.get(0), yaws.toString());
	}

	@Test
	void gamemasterCommandsChangeTheConfigFileAndAPlayerWithoutPermissionIsRefused(@TempDir Path dir) throws Exception {
		// The first commands run as the local player and succeed. After join --remote, Player2 can
		// read the status, but each changing command is refused and leaves the file as it was.
		String out = Game.run(dir, "cmd momentum", "cmd momentum status", "cmd momentum preset sport", "cmd momentum sync",
			"cmd momentum driving original", "cmd momentum reload", "join --remote", "cmd momentum status",
			"cmd momentum driving extended", "cmd momentum preset touring", "cmd momentum sync", "cmd momentum reload");
		assertTrue(out.contains("> cmd momentum\nchat: Momentum: on, preset Balanced, cruise on\n> cmd momentum status\nchat: Momentum: on"), out);
		assertTrue(out.contains("> cmd momentum preset sport\nchat: Preset Sport applied and sent to 1 players."), out);
		assertTrue(out.contains("> cmd momentum sync\nchat: Config sent to 1 players."), out);
		// Switching to the original model turns Momentum off, which is why Player2's status reads
		// off with preset Sport and the file holds enabled false.
		assertTrue(out.contains("> cmd momentum driving original\nchat: Server driving model: Original"), out);
		assertTrue(out.contains("> cmd momentum reload\nchat: Config reloaded and sent to 1 players."), out);
		assertTrue(out.contains("joined as Player2 (remote connection)\n> cmd momentum status\nchat: Momentum: off, preset Sport"), out);
		for (String refused : List.of("driving extended", "preset touring", "sync", "reload"))
			assertTrue(out.contains("> cmd momentum " + refused + "\n" + REFUSED + refused + "<--[HERE]"), out);
		String config = Files.readString(dir.resolve("run/config/momentum.json"));
		assertTrue(config.contains("\"enabled\": false") && config.contains("\"drivingPreset\": \"SPORT\""), config);
	}

	@Test
	void aRemoteClientWithoutTheHandshakeCannotBoardAndOneWithItDrivesButMayNotSwitchTheModel() throws Exception {
		// After rejoining without Momentum the garage car is #5. Boarding is refused with PASS,
		// and the warning appears on the first try and on the try 40 ticks later, but not on the
		// retry after 10 ticks.
		String out = game(then(List.of("cmd gamemode creative", "leave", "join --remote --without momentum"), BUILD),
			"interact 5", "tick 10", "interact 5", "tick 30", "interact 5", "entities", "leave", "join --remote", "interact 5",
			"key key.forward down", "tick 40", "entities", "key key.automobility.vehicle_settings", "tick", "click 3", "screen",
			"click 5", "tick", "cmd momentum");
		assertTrue(out.contains("joined as Player (remote connection, without momentum)"), out);
		String warning = "overlay: Driving here requires a compatible Momentum client.";
		assertTrue(out.contains("> interact 5\ninteract: PASS\n" + warning + "\n> tick 10\n> interact 5\ninteract: PASS\n> tick 30\n"
			+ "> interact 5\ninteract: PASS\n" + warning + "\n> entities\n  #3 minecraft:player 0.50 64.00 0.50\n"
			+ "  #5 automobility:automobile 1.50 64.00 -2.50\n"), out);
		assertTrue(out.matches("(?s).*joined as Player \\(remote connection\\)\n> interact 5\ninteract: SUCCESS\n.*"
			+ "> entities\n  #5 automobility:automobile 1\\.50 64\\.00 -[3-9]\\.\\d\\d riders #9\n.*"), out);
		// Without the permission the driving model button is inactive, and the model stays.
		assertTrue(out.contains("\"Driving model: Extended\" (inactive)") && out.contains("> click 5\n> tick\n> cmd momentum\nchat: Momentum: on,"), out);
	}

	@Test
	void anUnverifiedDriverIsPutOutWhenExtendedDrivingTurnsOn() throws Exception {
		// The original model lets the Momentum-less client drive. Then a joining player switches
		// to extended, and one tick later the car lists no riders.
		String out = game(then(List.of("cmd gamemode creative", "cmd momentum driving original", "leave",
			"join --remote --without momentum"), BUILD), "interact 5", "key key.forward down", "tick 40", "entities", "key key.forward up", "tick 100",
			"join", "cmd momentum driving extended", "tick", "entities");
		assertTrue(out.matches("(?s).*> entities\n  #3 [^\n]*\n  #5 automobility:automobile [^\n]* riders #3\n.*"), out);
		assertTrue(out.contains("chat: Server driving model: Extended\n> tick\n> entities\n  #3 minecraft:player"), out);
		// Only the final listing follows a bare "> tick", because the earlier ticks carry counts,
		// so the split isolates it.
		assertFalse(out.split("> tick\n> entities", 2)[1].contains("riders"), out);
	}

	@Test
	void theMomentumBrakeKeyStopsTheCarWhereCoastingRollsOn() throws Exception {
		// Both phases start from 150 ticks of forward. After release the car either coasts or
		// brakes for 40 ticks before its state is printed.
		String out = game(CAR, "interact 3", "key key.forward down", "tick 150", "key key.forward up", "tick 40", "state 3",
			"key key.forward down", "tick 150", "key key.forward up", "key key.momentum.brake down", "tick 40", "state 3");
		List<Double> speeds = speeds(out);
		// Coasting still rolls after 40 ticks; braking has the car parked (under 0.02 blocks a tick).
		assertTrue(speeds.get(0) < -0.05 && speeds.get(1) > -0.02, out);
	}

	@Test
	void negotiatedReverseIsBoundedAndTheModelSwitchWaitsForParkedCarsAndReachesTheClient() throws Exception {
		List<String> creativeEngine = List.of("cmd gamemode creative", "setblock 1 64 1 automobility:garage", "use 1 64 1", "click 6",
			"tick", "click 13", "tick", "click 20", "tick", "click 29", "tick 5", "close", "interact 3", "tick",
			"key key.automobility.engine", "tick 40");
		// The first switch to original arrives while reverse is still held and is refused. After
		// 80 ticks with the car parked, the repeat succeeds, so the second reverse runs under the
		// original model.
		String out = game(creativeEngine, "key key.back down", "tick 5", "state 3", "cmd momentum driving original", "key key.back up",
			"tick 80", "cmd momentum driving original", "key key.back down", "tick 5", "state 3", "key key.back up", "tick 80",
			"cmd momentum preset sport", "key key.automobility.vehicle_settings", "tick", "click 3", "screen",
			"cmd momentum driving extended", "tick", "screen");
		List<Double> speeds = speeds(out);
		// Four steps of reverse: at most 0.008 each when negotiated, the core's 0.01125 with the original model.
		assertEquals(0.032, speeds.get(0), 1e-6, out);
		assertEquals(0.045, speeds.get(1), 1e-6, out);
		assertTrue(out.contains("> cmd momentum driving original\nchat: Park all loaded cars before changing the driving model."), out);
		assertTrue(out.contains("> cmd momentum driving original\nchat: Server driving model: Original"), out);
		String[] screens = out.split("> screen\n");
		assertTrue(screens[1].contains("\"Driving model: Original\""), out);
		assertTrue(screens[2].contains("\"Driving model: Extended\"") && screens[2].contains("Effective mode: Sport"), out);
	}

	@Test
	void theComfortableSpeedFollowsTheVehiclesPreset() throws Exception {
		// Two runs of 300 ticks at full throttle are compared. Between them, reverse stops the car
		// and three presses of click 6 leave the vehicle's driving mode at Sport, as the screen
		// listing confirms.
		String out = game(CAR, "interact 3", "key key.forward down", "tick 300", "state 3", "key key.forward up",
			"key key.back down", "tick 60", "key key.back up", "tick", "key key.automobility.vehicle_settings", "tick", "click 3",
			"click 6", "tick", "click 6", "tick", "click 6", "tick", "screen", "close", "key key.forward down", "tick 300", "state 3");
		assertTrue(out.contains("\"Driving mode: Sport\""), out);
		List<Double> speeds = speeds(out);
		// The inherited Balanced preset keeps the base speed; Sport scales it by 1.15.
		assertEquals(1.15, speeds.get(1) / speeds.get(0), 0.002, out);
	}

	@Test
	void theHandshakeRefusesAWrongHelloAndStaleStatus() {
		// Each refusal changes one input of the accepted call: an older revision, a zero second
		// argument, or false in either flag.
		int revision = PhysicsContract.REVISION;
		assertTrue(PhysicsContract.accepts(revision, 7L, true, true));
		assertFalse(PhysicsContract.accepts(revision - 1, 7L, true, true));
		assertFalse(PhysicsContract.accepts(revision, 0L, true, true));
		assertFalse(PhysicsContract.accepts(revision, 7L, false, true));
		assertFalse(PhysicsContract.accepts(revision, 7L, true, false));

		// A remote session blocks driving until a status arrives with the current revision and the
		// session's own nonce. A nonce off by one or an older revision leaves driving blocked.
		ClientPhysicsSession.beginRemoteSession();
		assertTrue(ClientPhysicsSession.blocksDriving(true));
		ClientPhysicsSession.setServerHasMomentum(true);
		long nonce = ClientPhysicsSession.nonce();
		ClientPhysicsSession.receiveStatus(revision, nonce + 1, true);
		assertTrue(ClientPhysicsSession.blocksDriving(true));
		ClientPhysicsSession.receiveStatus(revision - 1, nonce, true);
		assertTrue(ClientPhysicsSession.blocksDriving(true));
		ClientPhysicsSession.receiveStatus(revision, nonce, true);
		assertFalse(ClientPhysicsSession.blocksDriving(true));
		// Ends the session this test began, since its state is reached only through static calls.
		ClientPhysicsSession.endSession();
	}
}
