// Stand-in for Minecraft's BlockColors: tint sources per block and tint index; no block registers one here.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
	public BlockTintSource getTintSource(BlockState state, int tintIndex) {
		return null;
	}
}
