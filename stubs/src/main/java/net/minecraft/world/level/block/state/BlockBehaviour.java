// Stand-in for Minecraft's BlockBehaviour: a block's overridable behaviour (shapes, right-click) and its Properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final boolean canOcclude;
    protected final boolean isAir;

    protected BlockBehaviour(Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.canOcclude = properties.canOcclude;
        this.isAir = properties.isAir;
    }

    /** Right-click with an empty hand, or an item that has no use on this block. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    public static class Properties {
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;

        public static Properties of() { return new Properties(); }

        /**
         * The id is dropped; Minecraft stores it and needs it set before the block is built.
         */
        public Properties setId(ResourceKey<Block> id) { return this; }

        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        /**
         * Also turns off collision and occlusion here, whereas Minecraft's air() only marks the
         * block as air.
         */
        public Properties air() { isAir = true; return noCollision(); }
    }
}
