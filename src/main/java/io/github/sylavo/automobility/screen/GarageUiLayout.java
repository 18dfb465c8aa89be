/*
 * Computes fixed-size garage rectangles in screen coordinates: compute centres a 608 by 352 panel
 * and places every region at fixed offsets from its corner, with only hero height depending on
 * mode. Box gives half-open hit tests and overlap checks, and Layout derives more boxes from
 * panel-local offsets.
 */
package io.github.sylavo.automobility.screen;

/** Pure screen geometry for the garage. */
public final class GarageUiLayout {
	public static final int PANEL_WIDTH = 608;
	public static final int PANEL_HEIGHT = 352;
	public static final int RAIL_WIDTH = 112;
	public static final int CONTENT_X = 136;
	public static final int CONTENT_WIDTH = 460;
	/**
	 * The inventory box covers the grid at y 228 and the hotbar at 286: 9 slots of 18 give width
	 * 162, and 58 plus one 16-pixel slot gives height 74.
	 */
	public static final int INVENTORY_X = 426;
	public static final int INVENTORY_Y = 228;
	public static final int HOTBAR_Y = 286;
	public static final int SLOT_PITCH = 18;
	/**
	 * These are the panel size plus 12 and 6; a viewport below either is small, which hides the
	 * inventory.
	 */
	public static final int MIN_VIEWPORT_WIDTH = 620;
	public static final int MIN_VIEWPORT_HEIGHT = 358;

	private GarageUiLayout() {
	}

	public enum Mode { OVERVIEW, TUNING, DETAILS }

	public record Box(int x, int y, int width, int height) {
		public Box {
			if (width < 0 || height < 0) {
				throw new IllegalArgumentException("Negative garage box size");
			}
		}

		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		public boolean contains(double px, double py) {
			return px >= x && px < right() && py >= y && py < bottom();
		}

		public boolean contains(Box other) {
			return other.x >= x && other.y >= y && other.right() <= right() && other.bottom() <= bottom();
		}

		public boolean intersects(Box other) {
			return x < other.right() && right() > other.x && y < other.bottom() && bottom() > other.y;
		}

		public Box inset(int amount) {
			// The inset is clamped to half the smaller side so sizes never go negative: a 10 by 4
			// box inset by 5 moves in 2 and becomes 6 by 0.
			int max = Math.max(0, Math.min(amount, Math.min(width, height) / 2));
			return new Box(x + max, y + max, width - max * 2, height - max * 2);
		}
	}

	public record Layout(
		boolean small,
		Mode mode,
		Box panel,
		Box header,
		Box rail,
		Box hero,
		Box drawer,
		Box footer,
		Box motorCard,
		Box wheelCard,
		Box primaryAction,
		Box inventory
	) {
		public Box at(int localX, int localY, int width, int height) {
			return new Box(panel.x + localX, panel.y + localY, width, height);
		}

		public boolean inventoryVisible() {
			return !small && mode == Mode.TUNING;
		}

		public Box statsTooltip() {
			// In tuning the 98-pixel stats area spans panel y 54 to 152, and installedParts starts
			// right after at 153.
			return mode == Mode.OVERVIEW ? at(144, 224, 446, 25)
				: at(430, 54, 160, mode == Mode.TUNING ? 98 : 132);
		}

		public Box installedParts() {
			return at(430, 153, 160, 34);
		}
	}

	public static Layout compute(int guiWidth, int guiHeight, Mode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Missing garage mode");
		}
		// Center the panel, pinning it to the top-left edge when the viewport is smaller.
		int x = Math.max(0, (guiWidth - PANEL_WIDTH) / 2);
		// Example: an 800 by 400 viewport puts the panel at (96, 24) and is not small; a 600-wide
		// one gives -4, pinned to 0, and is small.
		int y = Math.max(0, (guiHeight - PANEL_HEIGHT) / 2);
		boolean small = guiWidth < MIN_VIEWPORT_WIDTH || guiHeight < MIN_VIEWPORT_HEIGHT;
		return new Layout(
			small,
			mode,
			new Box(x, y, PANEL_WIDTH, PANEL_HEIGHT),
			new Box(x + 12, y + 12, PANEL_WIDTH - 24, 24),
			new Box(x + 12, y + 48, RAIL_WIDTH, 292),
			new Box(x + CONTENT_X, y + 48, CONTENT_WIDTH, mode == Mode.OVERVIEW ? 204 : 140),
			new Box(x + CONTENT_X, y + 188, CONTENT_WIDTH, 122),
			new Box(x + CONTENT_X, y + 318, CONTENT_WIDTH, 22),
			new Box(x + CONTENT_X, y + 262, 132, 48),
			new Box(x + 276, y + 262, 132, 48),
			new Box(x + 416, y + 262, 180, 48),
			new Box(x + INVENTORY_X, y + INVENTORY_Y, 162, 74)
		);
	}
}
