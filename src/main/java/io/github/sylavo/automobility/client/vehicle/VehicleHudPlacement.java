/*
 * Screen geometry for HUD boxes. anchored turns a corner-relative placement into a box, and moved
 * turns a dragged box back into the placement of its nearest corner. reservation scales a region
 * given in thousandths of the screen, and avoidMany moves a box off obstacles to the nearest clear
 * candidate. hintsVisible applies the hint mode.
 */
package io.github.sylavo.automobility.client.vehicle;

import java.util.ArrayList;

public final class VehicleHudPlacement {
	private VehicleHudPlacement() {}

	public record Box(int x, int y, int width, int height) {
		public boolean contains(double px, double py) {return px >= x && px < x + width && py >= y && py < y + height;}
		/**
		 * Empty boxes never overlap, so a disabled reservation of size 0 never blocks anything.
		 */
		public boolean overlaps(Box b) {return width > 0 && height > 0 && b.width > 0 && b.height > 0 && x < b.x + b.width && x + width > b.x && y < b.y + b.height && y + height > b.y;}
	}

	public static Box anchored(int sw, int sh, int w, int h, VehicleUiSettings.Placement p) {
		w = Math.min(Math.max(1, w), Math.max(1, sw));
		h = Math.min(Math.max(1, h), Math.max(1, sh));
		boolean right = p.anchor() == VehicleUiSettings.Anchor.TOP_RIGHT || p.anchor() == VehicleUiSettings.Anchor.BOTTOM_RIGHT;
		boolean bottom = p.anchor() == VehicleUiSettings.Anchor.BOTTOM_LEFT || p.anchor() == VehicleUiSettings.Anchor.BOTTOM_RIGHT;
		return new Box(Math.clamp(right ? sw - w - p.x() : p.x(), 0, Math.max(0, sw - w)),
			Math.clamp(bottom ? sh - h - p.y() : p.y(), 0, Math.max(0, sh - h)), w, h);
	}

	public static Box reservation(int sw, int sh, VehicleUiSettings.Region r) {
		// Multiplies before dividing: x 500 on a 1,920-wide screen gives 960, and width and height
		// never drop below 1.
		return !r.enabled() ? new Box(0,0,0,0) : new Box(sw*r.x()/1000, sh*r.y()/1000, Math.max(1, sw*r.width()/1000), Math.max(1, sh*r.height()/1000));
	}

	public static Box avoid(int sw, int sh, Box desired, Box reservation, Box other) {
		return avoidMany(sw, sh, desired, reservation, other);
	}

	public static Box avoidMany(int sw, int sh, Box desired, Box... obstacles) {
		int bw = Math.min(Math.max(1, desired.width()), Math.max(1, sw));
		int bh = Math.min(Math.max(1, desired.height()), Math.max(1, sh));
		desired = new Box(Math.clamp(desired.x(), 0, Math.max(0, sw - bw)), Math.clamp(desired.y(), 0, Math.max(0, sh - bh)), bw, bh);
		boolean blocked = false;
		for (Box b : obstacles) if (desired.overlaps(b)) blocked = true;
		if (!blocked) return desired;
		int w = desired.width(), h = desired.height();
		var candidates = new ArrayList<Box>();
		for (Box r : obstacles) {
			// Candidates sit 4 pixels above, below, left and right of each obstacle, followed by
			// four corner spots whose bottom ones keep a 58-pixel margin.
			candidates.add(new Box(desired.x(), Math.max(0, r.y()-h-4), w, h));
			candidates.add(new Box(desired.x(), Math.min(sh-h, r.y()+r.height()+4), w, h));
			candidates.add(new Box(Math.max(0, r.x()-w-4), desired.y(), w, h));
			candidates.add(new Box(Math.min(sw-w, r.x()+r.width()+4), desired.y(), w, h));
		}
		candidates.add(new Box(4,4,w,h));
		candidates.add(new Box(Math.max(0,sw-w-4),4,w,h));
		candidates.add(new Box(4,Math.max(0,sh-h-58),w,h));
		candidates.add(new Box(Math.max(0,sw-w-4),Math.max(0,sh-h-58),w,h));
		Box best = null;
		long distance = Long.MAX_VALUE;
		for (var b : candidates) {
			if (b.x() < 0 || b.y() < 0 || b.x()+w > sw || b.y()+h > sh) continue;
			boolean overlap = false;
			for (var o : obstacles) if (b.overlaps(o)) overlap = true;
			if (overlap) continue;
			// Uses Manhattan distance; on a tie the earlier candidate stays, so obstacle order
			// matters.
			long d = Math.abs(b.x()-desired.x()) + Math.abs(b.y()-desired.y());
			if (d < distance) {distance = d; best = b;}
		}
		// If no candidate is both on screen and clear, the clamped desired box is returned even
		// though it still overlaps.
		return best == null ? desired : best;
	}

	public static VehicleUiSettings.Placement moved(int sw, int sh, Box box, int x, int y) {
		x = Math.clamp(x, 0, Math.max(0, sw-box.width()));
		y = Math.clamp(y, 0, Math.max(0, sh-box.height()));
		// Example: on a screen 400 wide, a box 120 wide at x 150 has its center at 210, past 200,
		// so it anchors right with offset 130.
		boolean right = x + box.width()/2 > sw/2, bottom = y + box.height()/2 > sh/2;
		return new VehicleUiSettings.Placement(
			bottom ? (right ? VehicleUiSettings.Anchor.BOTTOM_RIGHT : VehicleUiSettings.Anchor.BOTTOM_LEFT)
				: (right ? VehicleUiSettings.Anchor.TOP_RIGHT : VehicleUiSettings.Anchor.TOP_LEFT),
			right ? sw-box.width()-x : x, bottom ? sh-box.height()-y : y);
	}

	public static boolean hintsVisible(VehicleUiSettings.HintMode mode, long elapsedTicks, boolean controller) {
		// Hints show for the first 160 ticks unless the mode is ALWAYS, and never with a
		// controller.
		return !controller && mode != VehicleUiSettings.HintMode.OFF && (mode == VehicleUiSettings.HintMode.ALWAYS || (elapsedTicks >= 0 && elapsedTicks < 160));
	}
}
