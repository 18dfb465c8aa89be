// Stand-in for Minecraft's TextureAtlasSprite: a named sprite in an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlasLocation, Identifier name) {
	public static final Identifier BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
