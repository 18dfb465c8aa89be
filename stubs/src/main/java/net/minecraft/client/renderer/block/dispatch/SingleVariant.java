// Stand-in for Minecraft's SingleVariant: a block state model with one part.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public record SingleVariant(BlockStateModelPart model) implements BlockStateModel {
	@Override
	public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
		parts.add(model);
	}
}
