// Stand-in for Minecraft's MultiPartModel: every selected model of a multipart block state.
package net.minecraft.client.renderer.block.dispatch.multipart;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.util.RandomSource;

public record MultiPartModel(List<BlockStateModel> models) implements BlockStateModel {
	@Override
	public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
		for (BlockStateModel model : models) model.collectParts(random, parts);
	}
}
