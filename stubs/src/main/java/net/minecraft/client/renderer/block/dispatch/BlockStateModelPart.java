// Stand-in for Minecraft's BlockStateModelPart: quads by cull face (null for unculled).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Only quads here; the game's part also gives ambient occlusion and a particle sprite.
 */
public interface BlockStateModelPart {
	List<BakedQuad> getQuads(@Nullable Direction direction);
}
