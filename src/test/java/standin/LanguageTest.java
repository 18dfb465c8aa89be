/*
 * Checks that every translation key named in the main sources exists in the en_us file of one of
 * the two namespaces. Source text is scanned with regular expressions for quoted keys, key
 * prefixes joined with '+', and one-String helper methods that add a prefix. Each enum in a fixed
 * list is then checked against its prefix plus each constant's lowercase name. Missing keys are
 * collected so one failure reports them all.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class LanguageTest {
	@Test
	void everyKeyTheCodeUsesIsInALanguageFile() throws Exception {
		Set<String> lang = new HashSet<>();
		for (String ns : List.of("automobility", "momentum"))
			try (var in = LanguageTest.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json")) {
				lang.addAll(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().keySet());
			}
		// A key counts only if automobility or momentum is its first or second segment, e.g.
		// "vehicle.automobility.light".
		Pattern ours = Pattern.compile("([a-z0-9_]+\\.)?(automobility|momentum)\\.[a-z0-9_.]*");
		// The second group is set when '+' follows the literal, which marks the literal as a
		// prefix.
		Pattern literal = Pattern.compile("\"([a-z0-9_.]+)\"(\\s*\\+)?");
		// Matches a method taking one String whose body appends that parameter to a literal ending
		// in '.', e.g. key(String n) { return text("ui.automobility." + n); }.
		Pattern helper = Pattern.compile("(\\w+)\\(String (\\w+)\\)\\s*\\{[^}]*?\"([a-z0-9_.]+\\.)\"\\s*\\+\\s*\\2\\s*\\)");
		List<String> missing = new ArrayList<>();
		// The path is resolved against the parent of the test's working directory.
		try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
				// Comments are removed so keys inside them are not checked, and adjacent literals
				// joined by '+' are merged, so a split string is matched as one key.
				String src = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "").replaceAll("\"\\s*\\+\\s*\"", "");
				Matcher m = literal.matcher(src);
				while (m.find()) {
					String key = m.group(1);
					if (!ours.matcher(key).matches() || key.endsWith(".json")) continue;
					// A whole key must exist exactly; a prefix, marked by a following '+' or a
					// trailing '.', only needs some language key that starts with it.
					if (m.group(2) == null && !key.endsWith(".") ? !lang.contains(key) : lang.stream().noneMatch(k -> k.startsWith(key))) missing.add(file.getFileName() + ": " + key);
				}
				Matcher h = helper.matcher(src);
				while (h.find()) {
					// Calls to the helper are found by name, excluding names preceded by a word
					// character or a dot, with one level of nested parentheses allowed in the
					// arguments.
					Matcher call = Pattern.compile("(?<![\\w.])" + h.group(1) + "\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\)").matcher(src);
					while (call.find()) {
						Matcher arg = literal.matcher(call.group(1));
						while (arg.find()) {
							String key = h.group(3) + arg.group(1);
							// An argument built by concatenation is skipped, since its full key
							// cannot be known from the text.
							if (arg.group(2) == null && !call.group(1).contains("+") && !lang.contains(key)) missing.add(file.getFileName() + ": " + key);
						}
					}
				}
			}
		}
		String a = "io.github.sylavo.automobility.";
		// Each pair is a key prefix and an enum class loaded by reflection; every constant's
		// lowercase name must complete a key, e.g. "vehicle.automobility.tab." plus a Tab
		// constant.
		String[][] enums = {{"config.momentum.driving_preset.", "io.github.obredor.momentum.config.MomentumConfig$DrivingPreset"},
			{"vehicle.automobility.light.mode.", a + "automobile.light.VehicleLightMode"}, {"vehicle.automobility.signals.mode.", a + "automobile.light.VehicleSignalMode"},
			{"vehicle.automobility.driving.mode.", a + "automobile.driving.VehicleDrivingMode"}, {"vehicle.automobility.tab.", a + "screen.VehicleSettingsScreen$Tab"},
			{"vehicle.automobility.effects.quality.", a + "client.vehicle.VehicleLightQuality"}, {"vehicle.automobility.position.", a + "client.vehicle.VehicleHudPreferences$Position"},
			{"ui.automobility.page.", a + "screen.AutomobilityOptionsScreen$Page"}, {"ui.automobility.keys.", a + "client.vehicle.VehicleKeyConflictPolicy$Kind"},
			{"garage.automobility.status.", a + "entity.GarageService$Status"}, {"garage.automobility.test_drive.reason.", a + "entity.GarageTestDriveService$Reason"}};
		for (String[] e : enums)
			for (Object c : Class.forName(e[1]).getEnumConstants()) {
				String key = e[0] + ((Enum<?>) c).name().toLowerCase(Locale.ROOT);
				if (!lang.contains(key)) missing.add(e[1] + ": " + key);
			}
		// Comparing with an empty list prints every missing key when the test fails.
		assertEquals(List.of(), missing);
	}

	@Test
	void theConsoleShowsWordsNotKeys() throws Exception {
		String out = Game.run("cmd momentum status");
		// The status reply must print translated words rather than a raw key.
		assertTrue(out.contains("chat: Momentum: on"), out);
	}
}
