// Stand-in for Minecraft's PictureInPictureRenderState: a GUI rectangle drawn by a picture-in-picture renderer.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;

public interface PictureInPictureRenderState {
	int x0();

	int y0();

	int x1();

	int y1();

	default float scale() {
		return 1.0F;
	}

	Matrix3x2fc pose();

	ScreenRectangle scissorArea();

	ScreenRectangle bounds();
}
