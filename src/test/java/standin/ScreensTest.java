/*
 * Screen tests feed console scripts to Game.run and check three things: the printed output, in
 * which each script line is echoed after "> " and followed by what it caused; the screen and HUD
 * dumps inside that output; and the JSON files the game leaves under run/config. The section
 * helper cuts one command's printout out of the output, and lines joins scripts. The en helper
 * turns translation keys into English through the bundled en_us.json, so labels in assertions
 * follow the language file. Runs that share a temp dir share their config files, which is how
 * saving and reading back are tested.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.github.sylavo.automobility.client.vehicle.VehicleEnergyGauge;
import io.github.sylavo.automobility.client.vehicle.VehicleEnergyHud;
import io.github.sylavo.automobility.client.vehicle.VehicleEnergyReading;
import io.github.sylavo.automobility.client.vehicle.energy.VehicleEnergyAdapters;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD, the options and vehicle screens, driven from the console. */
class ScreensTest {
	/**
	 * One console line that presses the vehicle settings key; aimed at no car it opens
	 * AutomobilityOptionsScreen, and aimed at a car after look it opens VehicleAccessScreen.
	 */
	private static final String SETTINGS = "key key.automobility.vehicle_settings";
	/** Assembles a catalog car at the garage block; the first gets id 3, a second one id 7. */
	private static final String[] CAR = {"cmd gamemode creative", "setblock 1 64 1 automobility:garage", "use 1 64 1", "click 6", "tick 2", "click 15", "tick 5"};
	/**
	 * Read once when the class loads. A missing language file leaves it empty, and en then returns
	 * bare keys, so label assertions fail instead of the class failing to load.
	 */
	private static final JsonObject LANG = lang();

	@Test
	void settingsKeyOpensTheVehicleScreensWhoseButtonsActAndProfilesMoveBetweenCars(@TempDir Path dir) throws Exception {
		// CAR plus a second assembly gives cars 3 and 7. The click numbers are widget indices on
		// whichever screen is open, so reordering buttons on any of these screens shifts every
		// later click in the script.
		String out = Game.run(dir, lines(CAR, "click 6", "tick 2", "click 15", "tick 5", "close", "tick 2",
			"look 3", SETTINGS, "tick 1", "click 8", "close", "interact 3", "tick 2", SETTINGS, "tick 1", "screen",
			"click 5", "click 6", "click 7", "tick 3", "state 3",
			"click 1", "click 6", "click 2", "click 8", "tick 2", "click 10", "close", "click 11", "close",
			"click 4", "click 6", "click 8", "click 13", "type 0 Night", "tick 1", "click 1", "tick 1", "close", "close",
			"interact 7", "tick 2", SETTINGS, "tick 1", "click 13", "tick 1", "click 3", "click 0", "tick 3", "state 7"));
		assertTrue(out.contains("screen opened: VehicleAccessScreen") && out.contains("> click 8\nscreen opened: VehicleSettingsScreen"), out);
		// The script's only screen dump, taken on the settings screen, lists its tab labels in
		// quotes.
		String tabs = section(out, "> screen");
		for (String tab : List.of("overview", "engine", "lights", "driving", "display")) assertTrue(tabs.contains('"' + en("vehicle.automobility.tab." + tab) + '"'), tabs);
		// Car 3's state after the settings buttons were clicked; each value is matched with its
		// trailing comma, so for example vehicleLightMode:4 does not also match a longer number
		// such as 40.
		assertTrue(section(out, "> state 3").contains("vehicleLightMode:4,") && section(out, "> state 3").contains("vehicleSignalMode:3,")
			&& section(out, "> state 3").contains("ignitionState:1,"), out);
		assertTrue(out.contains("screen opened: VehicleUnattendedLightsScreen") && out.contains("screen opened: VehicleSignalsScreen")
			&& out.contains("screen opened: VehicleProfilePreviewScreen"), out);
		// Settings made on the display pages end up in the UI file, and the checks match its
		// pretty-printed form with a space after the colon.
		String ui = Files.readString(dir.resolve("run/config/automobility-vehicle-ui.json"));
		assertTrue(ui.contains("\"scalePercent\": 125") && ui.contains("\"cameraDistanceBlocks\": 6"), ui);
		// The profile named Night, typed into field 0, is saved with HIGH lights and automatic
		// start off; state 7 shows that loading it on car 7 cleared that car's start flag and set
		// light mode 2.
		String profiles = Files.readString(dir.resolve("run/config/automobility-vehicle-profiles.json"));
		assertTrue(profiles.contains("\"name\": \"Night\"") && profiles.contains("\"lights\": \"HIGH\"") && profiles.contains("\"automaticStart\": false"), profiles);
		assertTrue(section(out, "> state 7").contains("automaticEngineStart:0b") && section(out, "> state 7").contains("vehicleLightMode:2,"), out);
	}

	@Test
	void optionsPagesSaveTheirFilesAndTheNextStartReadsThemBack(@TempDir Path dir) throws Exception {
		// This first run has no car: each SETTINGS line reopens the options screen, whose pages
		// are then clicked and saved, and the HUD editor is opened on the way.
		String out = Game.run(dir, SETTINGS, "tick 1", "click 8", "click 4", "click 8", "click 11",
			SETTINGS, "tick 1", "click 2", "click 5", "click 7",
			SETTINGS, "tick 1", "click 1", "click 6", "drag 20 270 40 -30", "click 8", "click 12",
			SETTINGS, "tick 1", "click 3", "click 5", "screen", "close", "click 7", "screen");
		// Requires the options screen to open during the tick after a SETTINGS press, not on the
		// key line itself.
		assertTrue(out.contains("> tick 1\nscreen opened: AutomobilityOptionsScreen") && out.contains("screen opened: VehicleCustomGraphicsScreen")
			&& out.contains("screen opened: VehicleHudEditorScreen"), out);
		String effects = Files.readString(dir.resolve("run/config/automobility-vehicle-effects.json"));
		assertTrue(effects.contains("\"customEnabled\": true") && effects.contains("\"coneCars\": 7") && effects.contains("\"signalVolumePercent\": 0"), effects);
		String ui = Files.readString(dir.resolve("run/config/automobility-vehicle-ui.json"));
		// Matches the exact text, a newline and four spaces between x and y, so a change in the
		// file's indentation breaks this check even when the numbers are right.
		assertTrue(ui.contains("\"x\": 48,\n    \"y\": 88"), ui);
		// The key conflict dump must list the test-drive return key and the shared marker; en cuts
		// text at its first argument, so only the fixed part is compared.
		String keys = section(out, "screen: VehicleKeyConflictScreen");
		assertTrue(keys.contains(en("key.automobility.test_drive_return")) && keys.contains(en("ui.automobility.keys.shared")), keys);
		assertTrue(section(out, "screen: VehicleRendererSupportScreen").contains(en("vehicle.automobility.renderer.backend")), out);

		// A second run in the same directory starts from the files saved above: first the options
		// screen, then a car and a HUD dump.
		out = Game.run(dir, lines(new String[] {SETTINGS, "tick 1", "screen", "close"}, lines(CAR, "close", "interact 3", "tick 2", "hud")));
		// The options screen now reports custom effects as active, read back from the effects
		// file.
		assertTrue(section(out, "screen: AutomobilityOptionsScreen").contains(en("vehicle.automobility.effects.custom_active")), out);
		// The HUD text reading 0 at 52,242 depends on the layout saved by the first run.
		assertTrue(section(out, "> hud").contains("text @52,242: 0\n"), out);
	}

	@Test
	void hudShowsSpeedStatusWarningsAndHintsInBothLayouts() throws Exception {
		// The HUD is dumped three times: at rest, while the forward key is held, and after
		// settings are changed on the settings screen.
		String out = Game.run(lines(CAR, "close", "interact 3", "tick 2", "hud", "key key.forward down", "tick 1", "hud", "key key.forward up",
			SETTINGS, "tick 1", "click 9", "click 1", "click 8", "click 12", "close", "tick 1", "hud"));
		// Splitting on the echo gives the text before the first dump and then one piece per dump,
		// so four pieces for three dumps.
		String[] huds = out.split("> hud\n");
		assertEquals(4, huds.length, out);
		// The hint line is the key name, two spaces and the action text.
		String hint = "W  " + en("ui.automobility.hint.accelerate");
		assertTrue(huds[1].contains("km/h") && huds[1].contains(en("vehicle.automobility.hud.motor")) && huds[1].contains(hint), huds[1]);
		assertTrue(huds[2].contains(en("vehicle.automobility.hud.release_pedal")), huds[2]);
		// After the settings change the HUD still shows the motor status but no longer the
		// accelerate hint.
		assertTrue(huds[3].contains(en("vehicle.automobility.hud.motor")) && !huds[3].contains(hint), huds[3]);
		// No piece, including the one before the first dump, may show a fuel or battery label,
		// since no energy adapter is present.
		for (String hud : huds) assertFalse(hud.contains(en("ui.automobility.energy.fuel")) || hud.contains(en("ui.automobility.energy.battery")), hud);
	}

	@Test
	void unreadableSettingsFilesAreKeptAndCannotBeSavedOver(@TempDir Path dir) throws Exception {
		// Each file holds text that is not valid JSON, either malformed or cut short, so the game
		// cannot read it.
		Path config = Files.createDirectories(dir.resolve("run/config"));
		Files.writeString(config.resolve("automobility-vehicle-effects.json"), "{bad");
		Files.writeString(config.resolve("automobility-vehicle-ui.json"), "{\"enabled\": 1");
		Files.writeString(config.resolve("momentum.json"), "{bad");
		// The options pages are opened and dumped twice, once for each page whose file could not
		// be read.
		String out = Game.run(dir, SETTINGS, "tick 1", "click 4", "click 11", "screen", "click 1", "screen");
		// A save button as the dump prints an inactive widget: its quoted label followed by
		// (inactive).
		String save = "\"" + en("ui.automobility.save") + "\" (inactive)";
		String[] screens = out.split("> screen\n");
		// The save button sits at widget 11 on one page and widget 12 on the other, and both must
		// be inactive.
		assertTrue(screens[1].contains("widget 11: " + save) && screens[2].contains("widget 12: " + save), out);
		// The unreadable files stay byte for byte as they were, none replaced by defaults.
		assertEquals("{bad", Files.readString(config.resolve("automobility-vehicle-effects.json")));
		assertEquals("{\"enabled\": 1", Files.readString(config.resolve("automobility-vehicle-ui.json")));
		assertEquals("{bad", Files.readString(config.resolve("momentum.json")));
		// So is a layout whose hint mode the game does not know.
		Files.delete(config.resolve("automobility-vehicle-ui.json"));
		// With the UI file gone, this run saves a fresh one through widget 12, the save button
		// checked above.
		Game.run(dir, SETTINGS, "tick 1", "click 1", "click 12");
		// Swapping AUTO for an unknown value keeps the file valid JSON but makes it unreadable as
		// a layout.
		String ui = Files.readString(config.resolve("automobility-vehicle-ui.json")).replace("\"AUTO\"", "\"SOMETIMES\"");
		Files.writeString(config.resolve("automobility-vehicle-ui.json"), ui);
		out = Game.run(dir, SETTINGS, "tick 1", "click 1", "tick 1", "screen");
		// The unknown value must neither print an error nor allow saving, and the file must stay
		// exactly as written.
		assertTrue(!out.contains("error:") && out.contains("widget 12: " + save), out);
		assertEquals(ui, Files.readString(config.resolve("automobility-vehicle-ui.json")));
	}

	/** The adapters' pinned digests refuse the stand-ins, so there is no live gauge and no sample; drawn, the sample shows 75%, 8 of 10 lit. */
	@Test
	void energyGaugeNeedsQualifiedAdaptersAndDrawsItsSample() {
		// Neither energy adapter is available, so the HUD's preview reading is absent too.
		assertFalse(VehicleEnergyAdapters.hasFuel() || VehicleEnergyAdapters.hasBattery());
		assertFalse(VehicleEnergyHud.preview().present());
		// A client is created only when none exists, so an existing instance is reused.
		if (Minecraft.getInstance() == null) new Minecraft();
		// 18,000 of 24,000 is 75%, the percentage text checked below.
		VehicleEnergyReading sample = VehicleEnergyReading.of(VehicleEnergyReading.Kind.FUEL, 18_000, 24_000, false, false);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360, new GuiRenderState());
		// Drawing the NONE reading must add nothing to the canvas.
		VehicleEnergyGauge.draw(graphics, VehicleEnergyReading.NONE, 200);
		assertTrue(graphics.texts.isEmpty() && graphics.boxes.isEmpty());
		VehicleEnergyGauge.draw(graphics, sample, 200);
		assertEquals(List.of(en("ui.automobility.energy.fuel"), "75%"), graphics.texts.stream().map(t -> t.text()).toList());
		// Lit segments share the color of the percentage text; 75% of ten segments is 7.5, which
		// the gauge shows as 8.
		assertEquals(8, graphics.boxes.stream().filter(b -> b.color() == graphics.texts.get(1).color()).count());
		// A 75% level raises no warning.
		assertNull(VehicleEnergyHud.warning(sample));
		// 6,000 of 24,000, a quarter, already counts as LOW.
		assertEquals(VehicleEnergyReading.State.LOW, VehicleEnergyReading.of(VehicleEnergyReading.Kind.FUEL, 6_000, 24_000, false, false).state());
	}

	/**
	 * Joins a script with more lines, the first array first, into one array for Game.run.
	 */
	private static String[] lines(String[] first, String... more) {
		return Stream.concat(Arrays.stream(first), Arrays.stream(more)).toArray(String[]::new);
	}

	/** What was printed from the last occurrence of start up to the next console line. */
	private static String section(String out, String start) {
		// The last occurrence is used, so a command repeated in a script yields its final
		// printout.
		int from = out.lastIndexOf(start);
		// An absent command gives an empty section, so contains checks on it fail.
		if (from < 0) return "";
		// The search starts past start itself, so a start that begins with "> " is not taken as
		// its own end.
		int end = out.indexOf("\n> ", from + start.length());
		return out.substring(from, end < 0 ? out.length() : end);
	}

	/** The English text of a key up to its first argument, or the key itself while it has none. */
	private static String en(String key) {
		// A key missing from the file, or a missing file, yields the key unchanged.
		String value = LANG.has(key) ? LANG.get(key).getAsString() : key;
		// For example a value "Speed: %s" gives "Speed: ", which matches the printed text whatever
		// the argument.
		int argument = value.indexOf('%');
		return argument < 0 ? value : value.substring(0, argument);
	}

	private static JsonObject lang() {
		try (var in = ScreensTest.class.getResourceAsStream("/assets/automobility/lang/en_us.json")) {
			// A missing resource gives an empty object instead of failing, so the class still
			// loads.
			return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			// Wrapped because a static field initializer cannot throw a checked exception.
			throw new java.io.UncheckedIOException(e);
		}
	}
}
