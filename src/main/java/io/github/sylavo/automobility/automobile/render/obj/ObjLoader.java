/*
 * Parses OBJ text into BakedObj meshes on each resource reload and holds them for
 * AutomobileModels.bake, which asks get for a model id before it falls back to JSON. read turns
 * every face into triangles with one vertex, uv and normal index per corner, so the three index
 * arrays always have the same length.
 */
package io.github.sylavo.automobility.automobile.render.obj;

import io.github.sylavo.automobility.Automobility;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Loads the OBJ meshes under assets/&lt;namespace&gt;/models/automobile/; a file
 * models/automobile/frame/vw_t3.obj is the model automobility:frame/vw_t3.
 */
public class ObjLoader implements ResourceManagerReloadListener {
	public static final Identifier ID = Automobility.rl("obj_loader");
	static final String DIRECTORY = "models/automobile";
	public static ObjLoader INSTANCE = new ObjLoader();

	private Map<Identifier, BakedObj> meshes = Map.of();

	/** The mesh for a model id, or null when no OBJ file defines it. */
	public BakedObj get(Identifier model) {
		return meshes.get(model);
	}

	@Override
	public void onResourceManagerReload(ResourceManager resources) {
		// Runs before the meshes are read.
		ObjDrawCompatibility.onReload(resources);
		var loaded = new HashMap<Identifier, BakedObj>();
		resources.listResources(DIRECTORY, id -> id.getPath().endsWith(".obj")).forEach((file, resource) -> {
			String path = file.getPath();
			// The id drops the directory and the four-character .obj suffix.
			var model = Identifier.fromNamespaceAndPath(file.getNamespace(),
					path.substring(DIRECTORY.length() + 1, path.length() - 4));
			try (BufferedReader reader = resource.openAsReader()) {
				loaded.put(model, read(reader));
			} catch (IOException | RuntimeException failure) {
				// A broken mesh is left out, so its model draws as the JSON fallback or nothing.
				Automobility.LOG.error("Cannot load OBJ model {}: {}", file, failure.toString());
			}
		});
		// Swapped in whole as an unmodifiable map, so a reload also forgets meshes whose files are
		// gone.
		meshes = Map.copyOf(loaded);
	}

	/**
	 * Reads v, vt, vn and f lines; polygons are split into fans. A corner without uv or normal
	 * gets (0, 0) or (0, -1, 0); negative indices count back from the last entry.
	 */
	static BakedObj read(BufferedReader reader) throws IOException {
		var vertex = new FloatArrayList();
		var normal = new FloatArrayList();
		var uv = new FloatArrayList();
		var idVertex = new IntArrayList();
		var idNormal = new IntArrayList();
		var idUv = new IntArrayList();
		String line;
		while ((line = reader.readLine()) != null) {
			// A blank line splits into a single empty word and falls to the default case.
			String[] words = line.trim().split("\\s+");
			switch (words[0]) {
				case "v" -> floats(words, 3, vertex);
				case "vn" -> floats(words, 3, normal);
				case "vt" -> floats(words, 2, uv);
				case "f" -> {
					// The word f plus at least three corners; fewer would not form a triangle.
					if (words.length < 4) throw new IOException("Face with fewer than three corners");
					int[][] corners = new int[words.length - 1][];
					for (int i = 1; i < words.length; i++) {
						// The limit -1 keeps empty fields, so 5//2 splits into 5, empty and 2 and
						// the normal stays in the third slot.
						String[] parts = words[i].split("/", -1);
						// -1 marks a missing uv or normal until the defaults below fill it in. The
						// sizes are the counts read so far, so relative indices refer to entries
						// above this face.
						int t = parts.length > 1 && !parts[1].isEmpty() ? index(parts[1], uv.size() / 2) : -1;
						int n = parts.length > 2 && !parts[2].isEmpty() ? index(parts[2], normal.size() / 3) : -1;
						corners[i - 1] = new int[]{index(parts[0], vertex.size() / 3), t, n};
					}
					// Fan from the first corner: a quad a b c d gives a b c and a c d.
					for (int i = 1; i + 1 < corners.length; i++) {
						for (int[] corner : new int[][]{corners[0], corners[i], corners[i + 1]}) {
							idVertex.add(corner[0]);
							idUv.add(corner[1]);
							idNormal.add(corner[2]);
						}
					}
				}
				default -> {
					// Groups, materials, comments and smoothing are not used.
				}
			}
		}
		// Default entries are appended after the file is read, so file indices stay in place.
		if (idUv.contains(-1)) {
			// The default sits at the old count, just past the file's last entry.
			int defaultUv = uv.size() / 2; uv.add(0f); uv.add(0f);
			for (int i = 0; i < idUv.size(); i++) if (idUv.getInt(i) < 0) idUv.set(i, defaultUv);
		}
		if (idNormal.contains(-1)) {
			int defaultNormal = normal.size() / 3; normal.add(0f); normal.add(-1f); normal.add(0f);
			for (int i = 0; i < idNormal.size(); i++) if (idNormal.getInt(i) < 0) idNormal.set(i, defaultNormal);
		}
		return new BakedObj(idVertex.toIntArray(), idNormal.toIntArray(), idUv.toIntArray(),
				vertex.toFloatArray(), normal.toFloatArray(), uv.toFloatArray());
	}

	private static void floats(String[] words, int count, FloatArrayList out) throws IOException {
		if (words.length < count + 1) throw new IOException("Too few values: " + String.join(" ", words));
		// Values beyond count are ignored.
		for (int i = 1; i <= count; i++) out.add(Float.parseFloat(words[i]));
	}

	private static int index(String word, int size) throws IOException {
		int value = Integer.parseInt(word);
		// OBJ counts from 1 and negative values count from the end: with 8 entries, 1 gives 0 and
		// -1 gives 7; anything outside 0..size-1 fails the whole file.
		int index = value < 0 ? size + value : value - 1;
		if (index < 0 || index >= size) throw new IOException("Index out of range: " + word);
		return index;
	}
}
