/*
 * Defines the block used for both the garage and the assembler; using it opens the garage menu on
 * the server through GarageScreenHandler.open.
 */
package io.github.sylavo.automobility.block;

import io.github.sylavo.automobility.screen.GarageScreenHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The garage and the assembler: using either opens the garage menu on the server. */
public class GarageBlock extends Block {
	public GarageBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the server opens the menu, but SUCCESS is returned on the client too, so both sides
		// treat the use as handled.
		if (!level.isClientSide()) GarageScreenHandler.open(level, pos, player);
		return InteractionResult.SUCCESS;
	}
}
