// Stand-in for Minecraft's WeightedVariants: picks one of several models by weight.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;

public record WeightedVariants(WeightedList<BlockStateModel> list) implements BlockStateModel {
	@Override
	public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
		list.getRandomOrThrow(random).collectParts(random, parts);
	}
}
