package io.github.sylavo.automobility.client.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-use cache of block cell facts for headlight visibility clips. Not thread-safe. */
public final class HeadlightVisibilityCache {
	static final int MAX_ENTRIES = 16 * 1024; // Bounds the number of cached cells.
	private final BlockGetter originalWorld;
	private final Entity automobile;
	private final CollisionContext testContext;
	private final Long2ObjectOpenHashMap<CellFacts> cells = new Long2ObjectOpenHashMap<>(256);
	private final BiFunction<ClipContext, BlockPos, BlockHitResult> visit;

	public HeadlightVisibilityCache(BlockGetter originalWorld, Entity automobile) {
		this.originalWorld = Objects.requireNonNull(originalWorld, "originalWorld");
		this.automobile = Objects.requireNonNull(automobile, "automobile");
		// A null testContext makes clip build its context from the automobile entity.
		this.testContext = null;
		this.visit = this::clipCell;
	}

	/** Uses a fixed collision context instead of one derived from an entity. */
	HeadlightVisibilityCache(BlockGetter originalWorld, CollisionContext testContext) {
		this.originalWorld = Objects.requireNonNull(originalWorld, "originalWorld");
		this.automobile = null;
		this.testContext = Objects.requireNonNull(testContext, "testContext");
		this.visit = this::clipCell;
	}

	/** Collider clip without fluids against the source world, reusing cached cell facts. */
	public BlockHitResult clip(Vec3 from, Vec3 to) {
		ClipContext context = testContext == null
				? new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, automobile)
				: new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, testContext);
		// When nothing is hit, builds the same miss result as vanilla's clip.
		return BlockGetter.traverseBlocks(from, to, context, visit, HeadlightVisibilityCache::miss);
	}

	/** Returns null, rather than the default miss, when the traversal hits nothing; test-only probe. */
	BlockHitResult clipOrNullOnTraversalMiss(Vec3 from, Vec3 to) {
		ClipContext context = testContext == null
				? new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, automobile)
				: new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, testContext);
		return BlockGetter.traverseBlocks(from, to, context, visit, ignored -> null);
	}

	/**
	 * A null result from the override lets traverseBlocks move on to the next cell.
	 */
	private BlockHitResult clipCell(ClipContext context, BlockPos pos) {
		CellFacts facts = facts(pos);
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		VoxelShape shape = facts.collision;
		// The shape is computed once with the first visit's context; reuse relies on every clip
		// here using the same automobile or testContext with COLLIDER.
		if (shape == null) {
			// Dynamic shapes are never cached and are recomputed on every visit.
			shape = context.getBlockShape(facts.state, originalWorld, pos);
			if (!facts.dynamic) {
				facts.collision = shape;
			}
		}
		// Intersection goes through the source world's interaction override.
		return originalWorld.clipWithInteractionOverride(from, to, pos, shape, facts.state);
	}

	/** Reads a cell's world facts, caching them for static shapes while the cache has room. */
	private CellFacts facts(BlockPos pos) {
		long key = pos.asLong();
		var existing = cells.get(key);
		// Observe runs once for a cached cell, but again on every visit to dynamic cells and to
		// cells read after the cache is full.
		if (existing != null) return existing;
		var created = new CellFacts(originalWorld.getBlockState(pos), originalWorld.getFluidState(pos));
		HeadlightStaticSurfaceScope.observe(originalWorld, pos, created.state);
		// Once full, existing entries stay and new cells are re-read from the world on each visit.
		if (!created.dynamic && cells.size() < MAX_ENTRIES) cells.put(key, created);
		return created;
	}

	private static final class CellFacts {
		private final BlockState state;
		private final FluidState fluid;
		private final boolean dynamic;
		private VoxelShape collision;

		private CellFacts(BlockState state, FluidState fluid) {
			this.state = state;
			this.fluid = fluid;
			this.dynamic = state.getBlock().hasDynamicShape();
		}
	}

	/**
	 * The miss lands at the end point and faces back toward the start: travelling +X gives WEST.
	 */
	private static BlockHitResult miss(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		return BlockHitResult.miss(context.getTo(), Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(context.getTo()));
	}
}
