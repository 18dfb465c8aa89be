/*
 * Reads the automobile model JSON files on each reload into an immutable map by model id and
 * answers two kinds of lookup from it: root builds a ModelPart tree for a JSON-only model, and
 * vector reads placement triples for an OBJ model. Before reload has run, root returns null and
 * vector returns fallbacks.
 */
package io.github.sylavo.automobility.automobile.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.sylavo.automobility.Automobility;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * Loads the JSON entity models under assets/&lt;namespace&gt;/models/automobile/ (same ids as the
 * OBJ loader). A model is a part: "pivot" [x, y, z] and "rotation" [degrees] in body pixels,
 * "cubes" of [x, y, z, width, height, depth] and child "parts" by name. Next to an OBJ mesh the
 * file places the mesh instead: "translation" in blocks, "rotation" in degrees, "scale".
 */
public final class JsonEntityModelLoader {
	public static final Identifier ID = Automobility.rl("json_entity_models");
	private static Map<Identifier, JsonObject> models = Map.of();

	private JsonEntityModelLoader() {
	}

	public static void reload(ResourceManager resources) {
		var loaded = new HashMap<Identifier, JsonObject>();
		String directory = "models/automobile";
		resources.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
			String path = file.getPath();
			// The id drops the directory and the five-character .json suffix, so
			// models/automobile/frame/motorcar.json becomes frame/motorcar in the file's
			// namespace.
			var model = Identifier.fromNamespaceAndPath(file.getNamespace(),
					path.substring(directory.length() + 1, path.length() - 5));
			try (Reader reader = resource.openAsReader()) {
				loaded.put(model, JsonParser.parseReader(reader).getAsJsonObject());
			} catch (Exception failure) {
				Automobility.LOG.error("Cannot load entity model {}: {}", file, failure.toString());
			}
		});
		// The new map replaces the old one in a single assignment, so files removed from the packs
		// are forgotten.
		models = Map.copyOf(loaded);
	}

	/** The model's root part, or null when no JSON file defines it. */
	public static ModelPart root(Identifier model) {
		JsonObject json = models.get(model);
		// A new part tree is built on each call; AutomobileModels caches the result.
		return json == null ? null : part(json);
	}

	/** A three-number entry of the model's file, or the fallback on every axis. */
	public static Vector3f vector(Identifier model, String key, float fallback) {
		JsonObject json = models.get(model);
		return json == null ? new Vector3f(fallback) : vector(json, key, fallback);
	}

	private static ModelPart part(JsonObject json) {
		List<ModelPart.Cube> cubes = new ArrayList<>();
		if (json.has("cubes")) {
			for (JsonElement element : json.getAsJsonArray("cubes")) {
				JsonArray c = element.getAsJsonArray();
				// Cubes are stored as origin and size and turned into opposite corners, e.g. [2,
				// 0, 1, 4, 3, 6] spans (2, 0, 1) to (6, 3, 7).
				float x = c.get(0).getAsFloat(), y = c.get(1).getAsFloat(), z = c.get(2).getAsFloat();
				cubes.add(new ModelPart.Cube(x, y, z,
						x + c.get(3).getAsFloat(), y + c.get(4).getAsFloat(), z + c.get(5).getAsFloat()));
			}
		}
		// Children are built recursively and keep the order of the file's keys.
		Map<String, ModelPart> children = new LinkedHashMap<>();
		if (json.has("parts")) {
			json.getAsJsonObject("parts").entrySet()
					.forEach(entry -> children.put(entry.getKey(), part(entry.getValue().getAsJsonObject())));
		}
		var result = new ModelPart(List.copyOf(cubes), children);
		Vector3f pivot = vector(json, "pivot", 0f), rotation = vector(json, "rotation", 0f);
		result.x = pivot.x;
		result.y = pivot.y;
		result.z = pivot.z;
		// Rotation is written in degrees, but ModelPart holds radians.
		result.xRot = (float) Math.toRadians(rotation.x);
		result.yRot = (float) Math.toRadians(rotation.y);
		result.zRot = (float) Math.toRadians(rotation.z);
		return result;
	}

	private static Vector3f vector(JsonObject json, String key, float fallback) {
		// A missing key gives the fallback on all three axes; only the first three values are
		// read.
		if (!json.has(key)) return new Vector3f(fallback);
		JsonArray values = json.getAsJsonArray(key);
		return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
	}
}
