/*
 * Renders scripted scenes through Game.run and checks the printed draw submissions: car parts and
 * lamps, headlight decal reach, MX-5 part pitches, camera distance, boost field of view and the
 * lit cone. Scripts are joined from GARAGE, STANDARD and MX5 by lines. section cuts out one verb's
 * output, and numbers and reaches pull floats from it. The last tests call
 * DirectCompatibilityPolicy, ObjDrawCompatibility by reflection, and VehicleConeGeometry.Volume
 * directly.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylavo.automobility.client.lighting.VehicleConeGeometry.V;
import io.github.sylavo.automobility.client.lighting.VehicleConeGeometry.Volume;
import io.github.sylavo.automobility.client.lighting.direct.bootstrap.DirectCompatibilityPolicy;
import io.github.sylavo.automobility.client.lighting.direct.bootstrap.DirectCompatibilityPolicy.Inputs;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderingTest {
	/**
	 * GARAGE places and opens a garage in creative. STANDARD and MX5 then click through to a build
	 * and close the screen.
	 */
	private static final List<String> GARAGE = List.of("cmd gamemode creative", "setblock 1 64 1 automobility:garage", "use 1 64 1", "click 6", "tick");
	private static final List<String> STANDARD = List.of("click 15", "tick 5", "close");
	private static final List<String> MX5 = List.of("click 12", "tick", "click 12", "tick", "click 8", "tick", "click 13", "tick 5", "close");
	/**
	 * The render type printed for block-atlas decal submissions, each followed by a mode, a vertex
	 * count and a reach.
	 */
	private static final String DECALS = "custom eyes(minecraft:textures/atlas/blocks.png)";

	/**
	 * JUnit gives each test a fresh temporary directory here, and only the direct backend test
	 * uses it.
	 */
	@TempDir
	Path dir;

	@SafeVarargs
	private static String[] lines(List<String>... parts) {
		List<String> all = new ArrayList<>();
		for (List<String> part : parts) all.addAll(part);
		return all.toArray(String[]::new);
	}

	/** What the n-th verb printed. */
	private static String section(String out, String verb, int n) {
		// Takes the piece after the (n+1)-th echo of the verb and cuts it at the next echoed
		// command, so section(out, "render", 1) is what the second render printed.
		return out.split("> " + verb + "\n", -1)[n + 1].split("\n> ", 2)[0];
	}

	private static List<Float> numbers(String text, String regex) {
		List<Float> found = new ArrayList<>();
		// Only group 1 is parsed, so each regex must capture exactly one number.
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) found.add(Float.parseFloat(m.group(1)));
		return found;
	}

	/** How far each block-atlas decal submission reaches from its car: headlight beams, then small-lamp spill. */
	private static List<Float> reaches(String render) {
		return numbers(render, Pattern.quote(DECALS) + " \\S+ vertices=\\d+ reach=([0-9.]+)");
	}

	@Test
	void aCarShowsItsPartsLampsSignalsBrakesAndHeadlightProjectionThatHighBeamsStretch() throws Exception {
		// The renders show the car parked, lit with low beams after 30 ticks, with high beams
		// after light_cycle, with a left signal, and reversing after driving forward.
		String out = Game.run(lines(GARAGE, List.of("screen"), STANDARD, List.of("look 3", "render", "interact 3", "tick",
			"key key.automobility.headlights click", "key key.automobility.engine click", "tick 30", "render",
			"key key.automobility.light_cycle click", "tick 5", "render", "key key.automobility.signal_left click", "tick 2", "render",
			"key key.forward down", "tick 20", "key key.forward up", "key key.back down", "tick 2", "render")));
		String garage = section(out, "screen", 0);
		assertTrue(garage.contains("picture Automobility garage vehicle") && garage.contains("picture Automobility garage thumbnail 3"), out);
		String parked = section(out, "render", 0), low = section(out, "render", 1), high = section(out, "render", 2);
		for (String part : List.of("frame/standard_white.png", "wheel/standard.png", "engine/iron.png"))
			assertTrue(parked.contains("entity_cutout(automobility:textures/entity/automobile/" + part + ")"), out);
		assertTrue(parked.contains("custom entity_solid(minecraft:textures/block/white_concrete.png)") && !parked.contains(DECALS), out);
		// The headlight decals, then the small lamps' spill close around the car.
		List<Float> lowReaches = reaches(low);
		// Low beams give exactly two decal submissions: the beams first, reaching 20 to 30 blocks,
		// then the lamp spill under 10. High beams must reach more than 10 blocks further.
		float lowReach = lowReaches.getFirst();
		assertTrue(lowReaches.size() == 2 && lowReaches.get(1) < 10, out);
		float highReach = reaches(high).getFirst();
		assertTrue(lowReach > 20 && lowReach < 30 && highReach > lowReach + 10, out);
		// Each colour must appear in its own render, the signal or the reverse, and not in the
		// high-beam render.
		assertTrue(section(out, "render", 3).contains("#ffffae24") && !high.contains("#ffffae24"), out);
		assertTrue(section(out, "render", 4).contains("#ffff222a") && !high.contains("#ffff222a"), out);
	}

	@Test
	void mx5HoodAndPopupsSwingOverTheirTicksAndTheRiderSitsSmaller() throws Exception {
		String out = Game.run(lines(GARAGE, MX5, List.of("interact 3", "tick", "key key.automobility.vehicle_settings", "tick", "click 1",
			"click 9", "tick 8", "render", "tick 8", "render", "close", "key key.automobility.headlights click", "tick",
			"key key.automobility.headlights click", "key key.automobility.engine click", "tick 6", "render", "tick 10",
			"key key.togglePerspective click", "tick", "render")));
		List<List<Float>> pitches = new ArrayList<>();
		// Collects each render's pitches for the mx5_na texture in print order.
		for (int i = 0; i < 4; i++) pitches.add(numbers(section(out, "render", i), "mx5_na.png\\) \\S+ vertices=\\d+ pitch=(-?\\d+)"));
		float halfOpen = pitches.get(0).getFirst();
		// Mid-swing, the first pitch lies between -45 and -20, and it reaches -65 by the next
		// render, while the other two stay at 40.
		assertTrue(halfOpen < -20 && halfOpen > -45 && pitches.get(0).subList(1, 3).equals(List.of(40F, 40F)), out);
		assertEquals(List.of(-65F, 40F, 40F), pitches.get(1), out);
		float rising = pitches.get(2).get(1);
		// The beams wait for raised pop-ups; the small lamps' spill (reach under 10) does not.
		List<Float> decals = reaches(section(out, "render", 2));
		assertTrue(rising > 0 && rising < 40 && decals.stream().allMatch(r -> r < 10), out);
		String raised = section(out, "render", 3);
		// Once the pop-ups are up, the last render prints only -65, and the first decal reach
		// passes 20.
		assertTrue(pitches.get(3).equals(List.of(-65F)) && reaches(raised).getFirst() > 20, out);
		assertTrue(raised.contains("minecraft:player #1 AvatarRenderer bodyRot=180.0\n    model PlayerModel") && raised.contains("scale=0.797"), out);
	}

	@Test
	void theCameraBacksOffAsSetAndABoostWidensTheView() throws Exception {
		// The original model is set first. Clicks 4 and 8 in vehicle settings give the camera
		// distance printed as 6.0 back, and jump with left held for 25 ticks must push the fov
		// past 75.
		String out = Game.run(lines(List.of("cmd momentum driving original"), GARAGE, STANDARD, List.of("interact 3", "tick",
			"key key.automobility.vehicle_settings", "tick", "click 4", "click 8", "close", "key key.togglePerspective click",
			"key key.automobility.engine click", "tick 30", "key key.forward down", "tick 40", "render", "key key.jump down",
			"key key.left down", "tick 25", "key key.jump up", "key key.left up", "tick 3", "render")));
		assertTrue(section(out, "render", 0).contains(", camera 6.0 back\n  minecraft:player #1"), out);
		assertTrue(numbers(section(out, "render", 1), "fov ([0-9.]+)").getFirst() > 75, out);
	}

	@Test
	void onPotatoASecondLitCarShowsACone() throws Exception {
		String out = Game.run(lines(GARAGE, STANDARD, List.of("tick 10", "setblock 4 64 1 automobility:garage", "use 4 64 1",
			"click 6", "tick"), STANDARD, List.of("interact 3", "tick", "key key.automobility.vehicle_settings", "tick", "click 4",
			"click 9", "click 4", "click 11", "close", "key key.automobility.headlights click", "key key.automobility.engine click",
			"tick 30", "key key.sneak down", "tick", "key key.sneak up", "interact 7", "tick", "look 3", "render")));
		// Cutting at car #7's entry keeps what was printed before it. There, an emissive
		// translucent submission with a reach in the twenties must carry over 1000 vertices and no
		// block-atlas decal.
		String lit = section(out, "render", 0).split("automobility:automobile #7")[0];
		float vertices = numbers(lit, "custom entity_translucent_emissive\\S+ \\S+ vertices=(\\d+) reach=(?:2\\d)").getFirst();
		assertTrue(vertices > 1000 && !lit.contains(DECALS), out);
	}

	@Test
	void theDirectBackendAndAnUnpinnedShaderPackAreRefused() throws Exception {
		// Builds an extra mod folder declaring iris, a config that enables a pack, and a pack file
		// of that name whose bytes are not the pinned ones. The second Game.run argument adds the
		// folder.
		Path iris = Files.createDirectories(dir.resolve("iris/META-INF/mods/iris"));
		Files.writeString(iris.resolve("fabric.mod.json"), "{\"id\":\"iris\",\"version\":\"0.0.0-standin\"}");
		Files.writeString(Files.createDirectories(dir.resolve("run/config")).resolve("iris.properties"),
			"shaderPack=ComplementaryUnbound_r5.9.zip\nenableShaders=true\n");
		Files.writeString(Files.createDirectories(dir.resolve("run/shaderpacks")).resolve("ComplementaryUnbound_r5.9.zip"), "not the pinned pack");
		String out = Game.run(dir, List.of(dir.resolve("iris")), lines(GARAGE, STANDARD, List.of("interact 3", "tick",
			"key key.automobility.headlights click", "key key.automobility.engine click", "tick 30", "render",
			"key key.automobility.vehicle_settings", "tick", "click 4", "click 9", "click 3", "click 7", "screen")));
		assertTrue(out.contains("[Automobility direct50] gate unsupported game/core"), out);
		String details = section(out, "screen", 0);
		// The details screen, reached through the vehicle settings clicks, names the pack and
		// gives the refusal reason for temporal projection.
		assertTrue(details.contains("ComplementaryUnbound_r5.9.zip") && details.contains("Temporal projection: false (pack_not_pinned)"), out);
		assertTrue(details.contains("Direct rendering: Standard (0 pushes)"), out);
	}

	@Test
	void theDirectGateChecksVersionsBeforeBytes() {
		String iris = DirectCompatibilityPolicy.IRIS_VERSION, sodium = DirectCompatibilityPolicy.SODIUM_VERSION;
		// The game/core pair fails while every optional input is pinned, so that check comes
		// first.
		assertEquals("unsupported game/core", DirectCompatibilityPolicy.evaluate(new Inputs(true, true, "0.0.0-standin", "1.0.0", iris, sodium,
			DirectCompatibilityPolicy.IRIS_SHA, DirectCompatibilityPolicy.SODIUM_SHA)).reason());
		// An empty second version is reported as a version fault even though both hashes are empty
		// too. Only when both versions match does the empty second hash surface as a bytes fault.
		assertEquals("unsupported optional versions", DirectCompatibilityPolicy.evaluate(new Inputs(true, true, "26.2", "1.3.0+26.2-fabric",
			iris, "", "", "")).reason());
		assertEquals("unsupported optional bytes", DirectCompatibilityPolicy.evaluate(new Inputs(true, true, "26.2", "1.3.0+26.2-fabric",
			iris, sodium, DirectCompatibilityPolicy.IRIS_SHA, "")).reason());
	}

	@Test
	void objDrawsAreRefusedWithoutAVanillaShaderAudit() throws Exception {
		Class<?> rules = Class.forName("io.github.sylavo.automobility.automobile.render.obj.ObjDrawCompatibility");
		Method cutout = rules.getDeclaredMethod("standardCutout", net.minecraft.client.renderer.rendertype.RenderType.class);
		Method sources = rules.getDeclaredMethod("vanillaSources", Map.class);
		Method reload = rules.getDeclaredMethod("onReload", net.minecraft.server.packs.resources.ResourceManager.class);
		Method permits = rules.getDeclaredMethod("permits", net.minecraft.client.renderer.rendertype.RenderType.class);
		// The four static methods are looked up by name, opened with setAccessible and invoked
		// with a null receiver.
		for (Method m : List.of(cutout, sources, reload, permits)) m.setAccessible(true);
		Identifier texture = Identifier.fromNamespaceAndPath("automobility", "textures/entity/automobile/frame/mx5_na.png");
		assertEquals(List.of(true, false), List.of(cutout.invoke(null, RenderTypes.entityCutout(texture)),
			cutout.invoke(null, RenderTypes.entityTranslucent(texture))));
		Identifier vsh = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/entity.vsh");
		Identifier fsh = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/entity.fsh");
		// Both entity shaders must be present and sourced from vanilla, so a pack-sourced fragment
		// shader or a missing one fails.
		assertEquals(true, sources.invoke(null, Map.of(vsh, "vanilla", fsh, "vanilla")));
		assertEquals(false, sources.invoke(null, Map.of(vsh, "vanilla", fsh, "file/pack.zip")));
		assertEquals(false, sources.invoke(null, Map.of(vsh, "vanilla")));
		// The stand-in game ships no shader sources, so its audit never opens the path.
		reload.invoke(null, new MultiPackResourceManager(getClass().getClassLoader()));
		assertEquals(false, permits.invoke(null, RenderTypes.entityCutout(texture)));
	}

	@Test
	void aConeStopsAtItsFirstObstacleAndLongBeamsFitTheScanGrid() {
		V origin = new V(0.5, 1, 0.5), forward = new V(0, 0, -1), right = new V(1, 0, 0), up = new V(0, 1, 0);
		// The cone runs along negative z from z 0.5, and the wall box spans z -6 to -5, so every
		// cut lands at 0.5 - (-5) = 5.5.
		Volume walled = new Volume(origin, forward, right, up, 22, 0.35, 0.15);
		walled.obstacle(-10, -10, -6, 10, 10, -5);
		assertTrue(Arrays.stream(walled.cut).allMatch(c -> Math.abs(c - 5.5) < 1e-9), Arrays.toString(walled.cut));
		Volume far = new Volume(origin, forward, right, up, 200, 0.35, 0.15);
		var b = far.bounds;
		// Counts the scan cells the far cone's bounds cover, padding each axis's whole-block span
		// by 3. The product must stay within 8192 even at length 200.
		long cells = (long) (Math.floor(b.x1()) - Math.floor(b.x0()) + 3) * (long) (Math.floor(b.y1()) - Math.floor(b.y0()) + 3)
			* (long) (Math.floor(b.z1()) - Math.floor(b.z0()) + 3);
		// The far cone must be cut short of 200 and have zero opacity at its cut, and at distance
		// 1 opacity with second argument 0 must exceed that with 1.
		assertTrue(far.cut[0] < 200 && cells <= 8192 && far.opacity(far.cut[0], 0) == 0 && far.opacity(1, 0) > far.opacity(1, 1), far.bounds.toString());
	}
}
