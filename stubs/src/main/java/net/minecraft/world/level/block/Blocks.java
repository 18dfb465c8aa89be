// Stand-in for Minecraft's Blocks: the vanilla blocks the project and the console name, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block VOID_AIR = register("void_air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE_SLAB = register("stone_slab", slab());
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", slab());
    public static final Block OAK_FENCE = register("oak_fence", new Block(BlockBehaviour.Properties.of().noOcclusion()) {
        // The fence never connects here: outline and collision are the bare post, while
        // Minecraft's fence adds arms toward connected neighbours.
        private static final VoxelShape POST = Shapes.box(0.375, 0, 0.375, 0.625, 1, 0.625);
        private static final VoxelShape COLLISION = Shapes.box(0.375, 0, 0.375, 0.625, 1.5, 0.625);

        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return POST; }

        @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return COLLISION; }
    });

    private Blocks() {
    }

    /** A bottom slab. */
    private static Block slab() {
        VoxelShape bottom = Shapes.box(0, 0, 0, 1, 0.5, 1);
        // Always a bottom slab; Minecraft's slabs also take top and double types from their state.
        return new Block(BlockBehaviour.Properties.of().noOcclusion()) {
            @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return bottom; }
        };
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
