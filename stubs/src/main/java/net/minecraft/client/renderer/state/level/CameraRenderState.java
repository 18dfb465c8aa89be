// Stand-in for Minecraft's CameraRenderState: the camera as extracted for a frame.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
