/*
 * Sits between the renderer and the two model loaders: AutomobileRenderer asks getModel for every
 * part it draws, and bake consults ObjLoader first and JsonEntityModelLoader second, only on the
 * first request for an id.
 */
package io.github.sylavo.automobility.automobile.render;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.render.obj.BakedObj;
import io.github.sylavo.automobility.automobile.render.obj.ObjLoader;
import io.github.sylavo.automobility.automobile.render.obj.ObjModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * The baked car models by model id: an OBJ mesh when the OBJ loader has one, else the JSON entity
 * model, else an empty model. Models are baked on first use and kept until the next reload or
 * renderer context, so the same instance is returned in between.
 */
public class AutomobileModels implements ResourceManagerReloadListener {
	public static final Identifier RELOADER_ID = Automobility.rl("automobile_models");
	private static final Map<Identifier, Model<?>> MODELS = new HashMap<>();

	public static Model<?> getModel(Identifier id) {
		// A missing id is cached too, as an empty PartModel, so an unknown model is baked only
		// once until the cache is cleared.
		return MODELS.computeIfAbsent(id, AutomobileModels::bake);
	}

	/** A new renderer context means the renderers were rebuilt, so models are baked again. */
	public static void setModelProvider(EntityRendererProvider.Context context) {
		MODELS.clear();
	}

	/** Runs after the OBJ and JSON loaders, whose results the next bake reads. */
	@Override
	public void onResourceManagerReload(ResourceManager resources) {
		MODELS.clear();
	}

	private static Model<?> bake(Identifier id) {
		BakedObj mesh = ObjLoader.INSTANCE.get(id);
		if (mesh != null) {
			// An OBJ mesh takes its placement from the JSON file of the same id: translation and
			// rotation fall back to zero and scale to one on every axis when that file or key is
			// absent.
			return new ObjModel(mesh, JsonEntityModelLoader.vector(id, "translation", 0f),
					JsonEntityModelLoader.vector(id, "rotation", 0f), JsonEntityModelLoader.vector(id, "scale", 1f));
		}
		ModelPart root = JsonEntityModelLoader.root(id);
		// With neither file, the part has no cubes and no children and draws nothing.
		return new PartModel(root == null ? new ModelPart(List.of(), Map.of()) : root);
	}

	/** A JSON entity model; its parts keep the pose they were baked with. */
	static final class PartModel extends Model<Object> {
		PartModel(ModelPart root) {
			super(root);
		}

		/**
		 * Nothing to animate; the pose comes from the JSON pivot and rotation.
		 */
		@Override
		public void setupAnim(Object state) {
		}
	}
}
