// Stand-in for Minecraft's RenderType: a pipeline with its texture and state flags.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderType {
	private final String name;
	private final RenderPipeline pipeline;
	private final Identifier texture;
	private final boolean blending;
	private final boolean sortOnUpload;

	RenderType(String name, RenderPipeline pipeline, Identifier texture, boolean blending, boolean sortOnUpload) {
		this.name = name;
		this.pipeline = pipeline;
		this.texture = texture;
		this.blending = blending;
		this.sortOnUpload = sortOnUpload;
	}

	public RenderPipeline pipeline() {
		return pipeline;
	}

	/**
	 * Always false in this stub; in Minecraft, outline render types return true.
	 */
	public boolean isOutline() {
		return false;
	}

	public boolean hasBlending() {
		return blending;
	}

	public boolean sortOnUpload() {
		return sortOnUpload;
	}

	@Override
	public String toString() {
		return name + "(" + texture + ")";
	}
}
