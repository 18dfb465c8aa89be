// Stand-in for Fabric Loader's FabricLoader: the mods standin.launch found, their entrypoints and the game folders.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import standin.launch.Main;
import standin.launch.Mods;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private final Map<String, Object> instances = new HashMap<>();

	private FabricLoader() {
		for (Mods.Mod mod : Mods.found()) {
			var origin = new ModOrigin(ModOrigin.Kind.PATH, List.of(mod.origin()), null, null);
			mods.put(mod.id(), new ModContainer(new ModMetadata(mod.id(), new Version(mod.version())), origin));
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	public Collection<ModContainer> getAllMods() {
		return Collections.unmodifiableCollection(mods.values());
	}

	public EnvType getEnvironmentType() {
		// Always CLIENT; Fabric Loader returns the side actually launched, SERVER on a dedicated
		// server.
		return EnvType.CLIENT;
	}

	public Path getGameDir() {
		return Main.gameDir();
	}

	public Path getConfigDir() {
		try {
			return Files.createDirectories(getGameDir().resolve("config"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
	}

	/** Each entrypoint class is created once (public no-arg constructor), in mod order. */
	public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
		var list = new ArrayList<EntrypointContainer<T>>();
		for (Mods.Mod mod : Mods.found()) {
			for (String name : mod.entrypoints(key)) {
				Object instance = instances.computeIfAbsent(name, FabricLoader::create);
				list.add(new EntrypointContainer<>(type.cast(instance), mods.get(mod.id())));
			}
		}
		return list;
	}

	private static Object create(String name) {
		try {
			return Class.forName(name, true, FabricLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Fabric Loader reports a failed entrypoint as an EntrypointException rather than
			// IllegalStateException.
			throw new IllegalStateException("cannot create entrypoint " + name, e);
		}
	}
}
