// Stand-in for Minecraft's RenderPipelines: the pipelines the render types use.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/**
 * Only five entity pipelines exist here; the game defines many more.
 */
public final class RenderPipelines {
	public static final RenderPipeline ENTITY_SOLID = new RenderPipeline("entity_solid");
	public static final RenderPipeline ENTITY_CUTOUT = new RenderPipeline("entity_cutout");
	public static final RenderPipeline ENTITY_TRANSLUCENT = new RenderPipeline("entity_translucent");
	public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = new RenderPipeline("entity_translucent_emissive");
	public static final RenderPipeline EYES = new RenderPipeline("eyes");

	private RenderPipelines() {
	}
}
