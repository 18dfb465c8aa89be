// Stand-in for Iris's main class: the shader pack chosen in config/iris.properties, if enabled and present in shaderpacks/.
package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.shaderpack.ShaderPack;

public final class Iris {
	private static String packName;
	private static ShaderPack pack;
	private static ShaderPack active;

	private Iris() {
	}

	public static Path getShaderpacksDirectory() {
		return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
	}

	private static void load() {
		Properties properties = new Properties();
		Path file = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			} catch (IOException ignored) {
			}
		}
		String name = properties.getProperty("shaderPack", "");
		boolean enabled = Boolean.parseBoolean(properties.getProperty("enableShaders", "false"));
		if (!name.equals(packName)) {
			packName = name;
			pack = !name.isEmpty() && Files.exists(getShaderpacksDirectory().resolve(name)) ? new ShaderPack() : null;
		}
		active = enabled ? pack : null;
	}

	public static Optional<ShaderPack> getCurrentPack() {
		// Rereads config/iris.properties on every call; Iris itself reads it only when it loads or
		// reloads, so edits take effect here at once.
		load();
		return Optional.ofNullable(active);
	}

	public static String getCurrentPackName() {
		load();
		return active == null ? "(off)" : packName;
	}
}
