// Stand-in for Blaze3D's Window: a window size and GUI scale, never opened.
package com.mojang.blaze3d.platform;

public final class Window {
	private final int width, height;
	/**
	 * Fixed at 2 here; Minecraft's Window derives it from options.
	 */
	private final double guiScale = 2.0;

	public Window(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public double getGuiScale() { return guiScale; }
	public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
	public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
