// Stand-in for Minecraft's MultiPackResourceManager: every class path root with an assets folder is a pack, named by its fabric.mod.json id or "vanilla".
package net.minecraft.server.packs.resources;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class MultiPackResourceManager implements ResourceManager {
	private record Pack(String id, Path assets) {
	}

	private final List<Pack> packs = new ArrayList<>();

	/**
	 * Builds its packs by scanning a class loader; Minecraft's takes a pack type and a list of
	 * pack resources.
	 */
	public MultiPackResourceManager(ClassLoader loader) {
		try {
			for (URL url : Collections.list(loader.getResources("assets"))) {
				Path assets = path(url.toURI());
				Path mod = assets.resolveSibling("fabric.mod.json");
				String id = "vanilla";
				if (Files.isRegularFile(mod)) {
					try (Reader reader = Files.newBufferedReader(mod)) {
						id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
					}
				}
				packs.add(new Pack(id, assets));
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot list resource packs", e);
		}
	}

	private static Path path(URI uri) throws IOException {
		if (!"jar".equals(uri.getScheme())) return Path.of(uri);
		try {
			FileSystems.newFileSystem(uri, Map.of());
		} catch (FileSystemAlreadyExistsException ignored) {
		}
		return Path.of(uri);
	}

	@Override
	public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
		Map<Identifier, Resource> found = new LinkedHashMap<>();
		for (Pack pack : packs) {
			try (Stream<Path> namespaces = Files.list(pack.assets)) {
				for (Path namespace : namespaces.toList()) {
					Path root = namespace.resolve(path);
					if (!Files.isDirectory(root)) continue;
					try (Stream<Path> files = Files.walk(root)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
									path + "/" + root.relativize(file).toString().replace('\\', '/'));
							if (filter.test(id)) found.put(id, new Resource(pack.id, file));
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return found;
	}
}
