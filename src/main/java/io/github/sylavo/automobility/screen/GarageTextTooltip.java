package io.github.sylavo.automobility.screen;

/** Pure clipping predicate used to decide whether a hovered label owes the player a full value. */
final class GarageTextTooltip {
	private GarageTextTooltip() {
	}

	/**
	 * A string exactly as wide as its field fits; clipping begins only when its measured width
	 * exceeds the field. Offering a tooltip there would report information that is fully visible.
	 */
	static boolean isClipped(int measuredWidth, int availableWidth) {
		return measuredWidth > availableWidth;
	}

	/** Ordinary bounding-box hit testing keeps hover placement independent of Minecraft's widgets. */
	static boolean isHoveredClipped(
		int measuredWidth,
		int x,
		int y,
		int width,
		int height,
		int mouseX,
		int mouseY
	) {
		// The label's own width is the field. The box is half-open, so x + width and y + height
		// lie outside it, as in Box.contains.
		return isClipped(measuredWidth, width)
			&& mouseX >= x && mouseX < x + width
			&& mouseY >= y && mouseY < y + height;
	}
}
