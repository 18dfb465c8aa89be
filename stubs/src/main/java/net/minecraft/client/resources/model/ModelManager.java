// Stand-in for Minecraft's ModelManager: holds the block state models; a reload replaces the set.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager {
	private BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

	public BlockStateModelSet getBlockStateModelSet() {
		return blockStateModelSet;
	}

	public void reload() {
		blockStateModelSet = new BlockStateModelSet();
	}
}
