/*
 * Runs a timed headlight show and encodes each tick's lamp state in five bits: an active bit plus
 * open and lit bits for each side. toggle starts or stops the show. update must be called each
 * tick: it ends the show after 80 ticks or when disabled, and resets everything if the tick moves
 * backward. The static readers decode a packed value and fall back to the normal mode unless the
 * bits form a consistent active show.
 */
package io.github.sylavo.automobility.automobile.light;

public final class Mx5HeadlightDance {
	public static final int DURATION_TICKS = 80;
	public static final int MOTION_TICKS = 8;
	public static final int START_COOLDOWN_TICKS = 10;

	private static final int ACTIVE = 1;
	private static final int LEFT_OPEN = 1 << 1;
	private static final int RIGHT_OPEN = 1 << 2;
	private static final int LEFT_LIT = 1 << 3;
	private static final int RIGHT_LIT = 1 << 4;
	private boolean active;
	private boolean observed;
	private boolean requested;
	private long startTick;
	private long lastTick;
	private long lastRequestTick;

	public boolean toggle(long gameTick, boolean enabled) {
		this.update(gameTick, enabled);
		if (!enabled) return false;
		if (this.active) {
			this.active = false;
			this.lastRequestTick = gameTick;
			this.requested = true;
			return true;
		}
		// Within 10 ticks of the last start or stop, a new start is refused, so quick toggling
		// can't restart the show.
		if (this.requested && gameTick - this.lastRequestTick >= 0 && gameTick - this.lastRequestTick < START_COOLDOWN_TICKS) {
			return false;
		}
		this.active = true;
		this.lastRequestTick = gameTick;
		this.startTick = gameTick;
		this.requested = true;
		return true;
	}

	public int update(long gameTick, boolean enabled) {
		if (this.observed && (gameTick < this.lastTick || gameTick - this.lastTick < 0)) {
			this.reset();
		}
		this.observed = true;
		this.lastTick = gameTick;
		if (!enabled || this.active && (gameTick - this.startTick < 0 || gameTick - this.startTick >= DURATION_TICKS)) {
			this.active = false;
		}
		if (!this.active) return 0;
		final int age = (int)(gameTick - this.startTick);
		// From age 68 the show stays active but reports zero, so the lamps follow the normal mode
		// until the 80-tick end.
		if (age >= 68) return 0;
		// Both lamps open and lit first, then alternating sides every 14 ticks
		if (age < 12) return ACTIVE | LEFT_OPEN | RIGHT_OPEN | LEFT_LIT | RIGHT_LIT;
		// E.g. ages 12 to 25 light the left side, 26 to 39 the right, and 54 to 67 the right
		// again.
		final int phase = (age - 12) / 14;
		return phase % 2 == 0 ? (ACTIVE | LEFT_OPEN | LEFT_LIT) : (ACTIVE | RIGHT_OPEN | RIGHT_LIT);
	}

	public boolean active() {
		return this.active;
	}

	public void reset() {
		this.requested = this.observed = this.active = false;
		this.lastRequestTick = this.lastTick = this.startTick = 0L;
	}

	public static boolean activeFromPacked(int packed) {
		return (packed & ~0b11111) == 0
				&& (packed & ACTIVE) != 0
				&& ((packed & LEFT_LIT) == 0 || (packed & LEFT_OPEN) != 0)
				&& ((packed & RIGHT_LIT) == 0 || (packed & RIGHT_OPEN) != 0);
	}

	public static boolean requestedOpen(int packed, boolean left, VehicleLightMode normal) {
		return activeFromPacked(packed)
				? (packed & (left ? LEFT_OPEN : RIGHT_OPEN)) != 0
				: Mx5PopupAnimation.requestedOpen(normal);
	}

	public static VehicleLightMode lightMode(int packed, boolean left, VehicleLightMode normal) {
		return activeFromPacked(packed)
				? ((packed & (left ? LEFT_LIT : RIGHT_LIT)) != 0 ? VehicleLightMode.LOW : VehicleLightMode.OFF)
				: normal;
	}
}
