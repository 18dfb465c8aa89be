// Stand-in for Minecraft's BakedQuad: four block-local corners with packed texture coordinates, a face and a material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
		long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
	public long packedUV(int vertex) {
		return switch (vertex) {
			case 0 -> packedUV0;
			case 1 -> packedUV1;
			case 2 -> packedUV2;
			case 3 -> packedUV3;
			default -> throw new IndexOutOfBoundsException(vertex);
		};
	}

	public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex) {
		public boolean isTinted() {
			return tintIndex != -1;
		}
	}
}
