// Stand-in for Minecraft's RenderTypes: the entity render types by texture, one instance each.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

	/**
	 * The outline flag is ignored here; Minecraft's version uses it to build the type's outline.
	 */
	public static final BiFunction<Identifier, Boolean, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = (texture, outline) ->
			type("entity_translucent_emissive", texture, RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, true, true);

	private RenderTypes() {
	}

	private static RenderType type(String name, Identifier texture, com.mojang.blaze3d.pipeline.RenderPipeline pipeline,
			boolean blending, boolean sort) {
		return TYPES.computeIfAbsent(name + " " + texture, key -> new RenderType(name, pipeline, texture, blending, sort));
	}

	public static RenderType entitySolid(Identifier texture) {
		return type("entity_solid", texture, RenderPipelines.ENTITY_SOLID, false, false);
	}

	public static RenderType entityCutout(Identifier texture) {
		return type("entity_cutout", texture, RenderPipelines.ENTITY_CUTOUT, false, false);
	}

	public static RenderType entityTranslucent(Identifier texture) {
		return type("entity_translucent", texture, RenderPipelines.ENTITY_TRANSLUCENT, true, true);
	}

	public static RenderType entityTranslucentEmissive(Identifier texture) {
		return ENTITY_TRANSLUCENT_EMISSIVE.apply(texture, true);
	}

	public static RenderType eyes(Identifier texture) {
		return type("eyes", texture, RenderPipelines.EYES, true, false);
	}
}
