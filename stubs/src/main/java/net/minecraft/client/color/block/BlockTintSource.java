// Stand-in for Minecraft's BlockTintSource: the tint colour of a block's tinted faces.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
	int colorInWorld(BlockState state, BlockGetter level, BlockPos pos);
}
