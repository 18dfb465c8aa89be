// Stand-in for Minecraft's UvMapping: the sprite a model's texture coordinates are remapped into.
package net.minecraft.client.renderer.texture;

public final class UvMapping {
	private UvMapping() {
	}
}
