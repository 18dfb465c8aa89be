// Stand-in for Minecraft's ScreenRectangle: an axis-aligned GUI rectangle.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
	public int left() { return x; }
	public int top() { return y; }
	public int right() { return x + width; }
	public int bottom() { return y + height; }

	/** The smallest rectangle holding this one's corners after the transform. */
	public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		for (int corner = 0; corner < 4; corner++) {
			Vector2f p = pose.transformPosition(new Vector2f((corner & 1) == 0 ? left() : right(), (corner & 2) == 0 ? top() : bottom()));
			minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
		}
		int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
		return new ScreenRectangle(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
	}
}
