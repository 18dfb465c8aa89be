// Stand-in for Minecraft's SimpleModelWrapper: a block model part over a quad collection.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.Direction;

public record SimpleModelWrapper(QuadCollection quads)
		implements BlockStateModelPart {
	@Override
	public List<BakedQuad> getQuads(Direction direction) {
		return quads.getQuads(direction);
	}
}
