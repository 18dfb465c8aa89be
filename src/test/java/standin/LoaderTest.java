package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoaderTest {
	@Test
	void loaderStartsWithBothMods() throws Exception {
		String out = Game.run("nosuchverb");
		String mods = out.lines().filter(l -> l.startsWith("loaded mods: ")).findFirst().orElse("");
		assertTrue(mods.contains("automobility 1.0.0") && mods.contains("momentum 1.0.0"), out);
		assertTrue(out.contains("error: unknown verb nosuchverb"), out);
	}
}
