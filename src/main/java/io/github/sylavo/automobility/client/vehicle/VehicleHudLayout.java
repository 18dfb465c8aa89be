/*
 * Both methods size a box 23 units tall and at least 72 units wide. They scale it to the sanitized
 * percent but never past the space left after margins, then place it by corner and clamp it inside
 * the area. The preview uses 4-pixel margins, or 1 on canvases under 43 tall.
 */
package io.github.sylavo.automobility.client.vehicle;

/** Resolves the clamped gauge rectangle on screen and in the preview canvas. */
public final class VehicleHudLayout {
	private VehicleHudLayout() {}
	public record Layout(int x, int y, int logicalWidth, float scale) {}
	private static final int HEIGHT = 23;

	public static Layout resolve(int screenWidth, int screenHeight, int contentWidth, VehicleHudPreferences preferences) {
		var settings = preferences.sanitized();
		int availableWidth = Math.max(1, screenWidth - 16), logicalWidth = Math.max(72, contentWidth);
		float scale = Math.min(settings.scalePercent() / 100f, availableWidth / (float) logicalWidth);
		scale = Math.min(scale, Math.max(1, screenHeight - 16) / (float) HEIGHT);
		// Example: a logical width of 100 at scale 1.5 gives 150 by ceil(34.5) = 35 pixels.
		int width = (int) Math.ceil(logicalWidth * scale), height = (int) Math.ceil(HEIGHT * scale);
		int x = settings.position() == VehicleHudPreferences.Position.TOP_RIGHT
			? screenWidth - width - 8 : 8;
		int y = switch (settings.position()) {
			case TOP_LEFT -> 12;
			case TOP_RIGHT -> 148;
			// Narrow screens get a larger bottom margin.
			case BOTTOM_LEFT -> screenHeight - height - (screenWidth < 426 ? 100 : 58);
		};
		// When the box is wider or taller than the screen, the clamp pins it at 0.
		return new Layout(Math.clamp(x, 0, Math.max(0, screenWidth - width)), Math.clamp(y, 0, Math.max(0, screenHeight - height)), logicalWidth, scale);
	}

	public static Layout resolvePreview(int canvasWidth, int canvasHeight, int contentWidth, VehicleHudPreferences preferences) {
		var settings = preferences.sanitized();
		int inset = canvasHeight >= 43 ? 4 : 1;
		int logicalWidth = Math.max(72, contentWidth);
		float scale = Math.min(settings.scalePercent() / 100f, Math.max(1, canvasWidth - 8) / (float) logicalWidth);
		// The height fit subtracts the inset twice, once for the top and once for the bottom.
		scale = Math.min(scale, Math.max(1, canvasHeight - inset * 2) / (float) HEIGHT);
		int width = (int) Math.ceil(logicalWidth * scale), height = (int) Math.ceil(HEIGHT * scale);
		int x = settings.position() == VehicleHudPreferences.Position.TOP_RIGHT ? canvasWidth - width - 4 : 4;
		int y = settings.position() == VehicleHudPreferences.Position.BOTTOM_LEFT ? canvasHeight - height - inset : inset;
		return new Layout(Math.clamp(x, 0, Math.max(0, canvasWidth - width)),
			Math.clamp(y, 0, Math.max(0, canvasHeight - height)), logicalWidth, scale);
	}
}
