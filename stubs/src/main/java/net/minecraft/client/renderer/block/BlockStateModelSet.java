// Stand-in for Minecraft's BlockStateModelSet: one model per block state, built from the state's shape boxes.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;

/**
 * Models here are built from each state's shape boxes with one texture, block/ plus the block's
 * path, on every face, instead of from resource-pack models.
 */
public class BlockStateModelSet {
	/** Corners of each face (bit 1 = max x, 2 = max y, 4 = max z), in the game's vertex order. */
	private static final Map<Direction, int[]> FACES = new EnumMap<>(Map.of(
			Direction.DOWN, new int[]{4, 0, 1, 5}, Direction.UP, new int[]{2, 6, 7, 3},
			Direction.NORTH, new int[]{3, 1, 0, 2}, Direction.SOUTH, new int[]{6, 4, 5, 7},
			Direction.WEST, new int[]{2, 0, 4, 6}, Direction.EAST, new int[]{7, 5, 1, 3}));
	private static final long[] UVS = {UVPair.pack(0, 0), UVPair.pack(0, 1), UVPair.pack(1, 1), UVPair.pack(1, 0)};

	private final Map<BlockState, BlockStateModel> models = new IdentityHashMap<>();

	public BlockStateModel get(BlockState state) {
		return models.computeIfAbsent(state, BlockStateModelSet::bake);
	}

	private static BlockStateModel bake(BlockState state) {
		Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlasSprite.BLOCKS,
				Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()));
		BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, ChunkSectionLayer.SOLID, -1);
		List<BakedQuad> all = new ArrayList<>();
		List<BakedQuad> unculled = new ArrayList<>();
		Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
		List<AABB> boxes = state.isAir() ? List.of() : state.getShape(null, BlockPos.ZERO, CollisionContext.empty()).toAabbs();
		for (AABB box : boxes) {
			for (Direction direction : Direction.values()) {
				Vector3f[] p = new Vector3f[4];
				for (int i = 0; i < 4; i++) {
					int c = FACES.get(direction)[i];
					p[i] = new Vector3f((float) ((c & 1) == 0 ? box.minX : box.maxX),
							(float) ((c & 2) == 0 ? box.minY : box.maxY), (float) ((c & 4) == 0 ? box.minZ : box.maxZ));
				}
				BakedQuad quad = new BakedQuad(p[0], p[1], p[2], p[3], UVS[0], UVS[1], UVS[2], UVS[3], direction, material);
				all.add(quad);
				double face = switch (direction) {
					case DOWN -> -box.minY; case UP -> box.maxY - 1; case NORTH -> -box.minZ;
					case SOUTH -> box.maxZ - 1; case WEST -> -box.minX; case EAST -> box.maxX - 1;
				};
				// A face is culled by its direction only when it lies on the block's boundary, so
				// a slab's top at y 0.5 stays unculled; the game takes cull faces from the model
				// file.
				if (face == 0) culled.computeIfAbsent(direction, d -> new ArrayList<>()).add(quad);
				else unculled.add(quad);
			}
		}
		return new SingleVariant(new SimpleModelWrapper(new QuadCollection(unculled, culled, all)));
	}
}
