// Stand-in for Fabric Loader's mod discovery: reads each mod's fabric.mod.json from the class path.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Several mods share one resources root here, so each mod's file lives at
 * {@code META-INF/mods/<id>/fabric.mod.json} inside a class path entry (folder or jar); that entry
 * is the mod's origin. The built-in {@code minecraft} mod is the stand-in itself.
 */
public final class Mods {
	public record Mod(String id, String version, Path origin, JsonObject json) {
		public List<String> entrypoints(String key) {
			var list = new ArrayList<String>();
			var all = json.getAsJsonObject("entrypoints");
			if (all != null && all.has(key)) for (JsonElement e : all.getAsJsonArray(key))
				list.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
			return list;
		}

		public List<String> mixinConfigs() {
			var list = new ArrayList<String>();
			if (json.has("mixins")) for (JsonElement e : json.getAsJsonArray("mixins"))
				list.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
			return list;
		}

		public List<String> depends() {
			return json.has("depends") ? List.copyOf(json.getAsJsonObject("depends").keySet()) : List.of();
		}
	}

	private static final Pattern FILE = Pattern.compile("META-INF/mods/[^/]+/fabric\\.mod\\.json");
	private static List<Mod> found;

	private Mods() {
	}

	public static synchronized List<Mod> found() {
		if (found == null) found = scan();
		return found;
	}

	private static List<Mod> scan() {
		var mods = new ArrayList<Mod>();
		var game = new JsonObject();
		game.addProperty("id", "minecraft");
		game.addProperty("version", "0.0.0-standin");
		try {
			mods.add(mod(game, Path.of(Mods.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				Path root = Path.of(entry).toAbsolutePath();
				if (Files.isDirectory(root.resolve("META-INF/mods"))) {
					try (var dirs = Files.list(root.resolve("META-INF/mods"))) {
						for (Path dir : dirs.toList()) {
							Path file = dir.resolve("fabric.mod.json");
							if (Files.isRegularFile(file)) try (Reader r = Files.newBufferedReader(file)) {
								mods.add(mod(JsonParser.parseReader(r).getAsJsonObject(), root));
							}
						}
					}
				} else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
					try (var zip = new ZipFile(root.toFile())) {
						for (var e : zip.stream().filter(e -> FILE.matcher(e.getName()).matches()).toList())
							try (Reader r = new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8)) {
								mods.add(mod(JsonParser.parseReader(r).getAsJsonObject(), root));
							}
					}
				}
			}
		} catch (IOException | java.net.URISyntaxException e) {
			throw new IllegalStateException("mod discovery failed", e);
		}
		mods.sort(Comparator.comparing(Mod::id));
		for (Mod m : mods) {
			if (mods.stream().filter(o -> o.id().equals(m.id())).count() > 1) throw new IllegalStateException("duplicate mod " + m.id());
			// Version ranges go unchecked, and of Fabric Loader's built-in mods only minecraft
			// exists, so depending on fabricloader or java fails here.
			for (String dep : m.depends())
				if (mods.stream().noneMatch(o -> o.id().equals(dep))) throw new IllegalStateException("mod " + m.id() + " requires " + dep);
		}
		return List.copyOf(mods);
	}

	private static Mod mod(JsonObject json, Path origin) {
		return new Mod(json.get("id").getAsString(), json.get("version").getAsString(), origin, json);
	}
}
