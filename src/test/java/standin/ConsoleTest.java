/*
 * Runs scripted console sessions through Game.run and checks the printed transcript, in which each
 * input line is echoed as "> line" before the game's output. The tests cover joining and entity
 * listing, the garage screen, command permissions for host and remote players, and restart and
 * refusal of a vanilla client.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ConsoleTest {
	@Test
	void joinsTicksAndShowsTheWorld() throws Exception {
		// After five ticks the player is entity #1 at 0.50 64.00 0.50, and the state dump shows
		// the game mode change as playerGameType:1.
		String out = Game.run("tick 5", "entities", "cmd gamemode creative", "state 1", "look 1", "look none", "hud", "render");
		assertTrue(out.contains("joined as Player (memory connection)"), out);
		assertTrue(out.contains("#1 minecraft:player 0.50 64.00 0.50"), out);
		assertTrue(out.contains("state #1 minecraft:player: {") && out.contains("playerGameType:1"), out);
		assertTrue(out.contains("chat: Set own game mode to creative") && out.contains("render: "), out);
		// An "error:" line would mean one of the console verbs failed.
		assertFalse(out.contains("error:"), out);
	}

	@Test
	void useOpensTheGarageScreenAndItsButtonsAssembleACar() throws Exception {
		// Buttons 5 and then 6 must yield a car: after the screen closes, the entity list has to
		// contain an automobility:automobile.
		String out = Game.run("cmd gamemode creative", "setblock 1 64 1 automobility:garage", "use 1 64 1", "screen",
			"button 5", "tick 2", "button 6", "tick 2", "close", "entities");
		assertTrue(out.contains("use: SUCCESS\nscreen opened: GarageScreen"), out);
		assertTrue(out.contains("> close\nscreen closed") && out.contains(" automobility:automobile "), out);
	}

	@Test
	void onlyTheHostRunsGamemasterCommands() throws Exception {
		// The same command runs first as the host on the memory connection, then as a remote
		// player; both must get a chat reply, and the two replies must differ.
		String out = Game.run("cmd momentum reload", "leave", "join --remote", "cmd momentum reload");
		assertTrue(out.contains("joined as Player (remote connection)"), out);
		assertTrue(replyTo(out, 0).startsWith("chat: "), out);
		assertNotEquals(replyTo(out, 0), replyTo(out, 1), out);
	}

	@Test
	void restartRejoinsAndAVanillaClientIsRefused() throws Exception {
		// The restart drops the player with "Quitting", stops the server and rejoins in one
		// sequence.
		String out = Game.run("restart", "leave", "join --vanilla", "join");
		assertTrue(out.contains("> restart\ndisconnected: Quitting\nserver stopped\njoined as Player (memory connection)"), out);
		assertTrue(out.contains("> join --vanilla\ndisconnected: "), out);
		// Three memory joins are expected: the first, the one after restart and the final plain
		// join. With limit -1, split keeps trailing empty pieces, so 3 occurrences give 4 pieces,
		// minus one.
		assertEquals(3, out.split("joined as Player \\(memory connection\\)", -1).length - 1, out);
	}

	/** The chat line after the n-th "cmd" line. */
	private static String replyTo(String out, int n) {
		List<String> lines = out.lines().toList();
		// n is zero-based and counts down on each "> cmd " echo; the line after the matching echo
		// is returned, or null if there is none.
		for (int i = 0; i < lines.size() - 1; i++) if (lines.get(i).startsWith("> cmd ") && n-- == 0) return lines.get(i + 1);
		return null;
	}
}
