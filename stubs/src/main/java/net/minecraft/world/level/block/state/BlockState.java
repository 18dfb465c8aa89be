// Stand-in for Minecraft's BlockState: a block's one state (no block here has properties); states are shared, so == compares them.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean isAir() { return owner.isAirBlock(); }

    /**
     * Always empty here, even for blocks that hold fluid in Minecraft.
     */
    public FluidState getFluidState() { return Fluids.EMPTY.defaultFluidState(); }

    public boolean hasProperty(Property<?> property) { return false; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
    }

    /** A fixed per-position seed for picking model variants. */
    public long getSeed(BlockPos pos) {
        return pos.asLong() * 0x9E3779B97F4A7C15L >>> 16;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.shape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.collisionShape(this, level, pos, context);
    }

    /** Opaque and a full cube. */
    public boolean isSolidRender() {
        // Compares with the shared full-cube instance by identity, so an equal shape built apart
        // fails; Minecraft tests the shape's content.
        return owner.occludes() && getShape(null, BlockPos.ZERO, CollisionContext.empty()) == Shapes.block();
    }

    /** What right-clicking this block with an empty hand does (the console's use verb). */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.use(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        return owner.toString();
    }
}
