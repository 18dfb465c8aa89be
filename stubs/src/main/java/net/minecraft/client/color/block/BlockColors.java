// Stand-in for Minecraft's BlockColors: tint sources registered per block and tint index.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
	private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

	public void register(Block block, List<BlockTintSource> tints) {
		sources.put(block, List.copyOf(tints));
	}

	public BlockTintSource getTintSource(BlockState state, int tintIndex) {
		List<BlockTintSource> tints = sources.get(state.getBlock());
		return tints == null || tintIndex < 0 || tintIndex >= tints.size() ? null : tints.get(tintIndex);
	}
}
