// Stand-in for Fabric API's WorldRenderContext: the frame being rendered.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.client.renderer.GameRenderer;

public record WorldRenderContext(GameRenderer gameRenderer) {}
