// Stand-in for Minecraft's QuadCollection: a model part's quads, unculled and by cull face.
package net.minecraft.client.resources.model.geometry;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public final class QuadCollection {
	private final List<BakedQuad> unculled;
	private final Map<Direction, List<BakedQuad>> culled;
	private final List<BakedQuad> all;

	public QuadCollection(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, List<BakedQuad> all) {
		this.unculled = unculled;
		this.culled = culled;
		this.all = all;
	}

	public List<BakedQuad> getQuads(@Nullable Direction direction) {
		return direction == null ? unculled : culled.getOrDefault(direction, List.of());
	}
}
