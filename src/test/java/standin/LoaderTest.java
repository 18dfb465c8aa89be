/*
 * Runs one scripted session through Game.run and checks its transcript for the loaded-mods line,
 * the refused client entrypoint, the join and leave, and the error for an unknown verb.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoaderTest {
	/**
	 * Both mods load, DirectBootstrap (a client entrypoint) is refused by its pins, and the join
	 * works: the content handshake reads its connection through the accessor mixin
	 * ClientContentConnectionAccess, so a join only succeeds with that mixin applied.
	 */
	@Test
	void loaderStartsBothModsAppliesTheirMixinsAndRunsTheirEntrypoints() throws Exception {
		// The unknown verb comes after leave, so the last assertion shows the script still runs
		// and reports after the disconnect.
		String out = Game.run("tick 20", "leave", "nosuchverb");
		String mods = out.lines().filter(l -> l.startsWith("loaded mods: ")).findFirst().orElse("");
		assertTrue(mods.contains("automobility 1.0.0") && mods.contains("momentum 1.0.0"), out);
		assertTrue(out.contains("entrypoint client: automobility io.github.sylavo.automobility.client.lighting.direct.bootstrap.DirectBootstrap\n"
			+ "[Automobility direct50] gate unsupported game/core"), out);
		assertTrue(out.contains("joined as Player (memory connection)\n> tick 20\n> leave\ndisconnected: Quitting"), out);
		assertTrue(out.contains("error: unknown verb nosuchverb"), out);
	}
}
