/*
 * Remembers the last confirmed selection and, when a call brings a different one, fades a curtain
 * alpha from 1 to 0 over 180 ms with a smoothstep curve. The first call only records the
 * selection, so the first selection seen never animates.
 */
package io.github.sylavo.automobility.screen;

import java.util.Objects;
import java.util.UUID;

/** Turns a newly agreed vehicle selection into a short cosmetic content transition. */
public final class GarageSelectionTransition {
	public static final long DURATION_NANOS = 180_000_000L;

	private boolean initialized;
	private boolean active;
	private UUID selection;
	private long startedNanos;

	public record Frame(float curtainAlpha, boolean active) {
		private static final Frame STILL = new Frame(0.0F, false);
	}

	public Frame update(UUID confirmedSelection, long nowNanos, boolean motionEnabled) {
		if (!initialized) {
			initialized = true;
			selection = confirmedSelection;
			return Frame.STILL;
		}
		if (!Objects.equals(selection, confirmedSelection)) {
			selection = confirmedSelection;
			startedNanos = nowNanos;
			active = motionEnabled && confirmedSelection != null;
		}
		if (!motionEnabled) {
			active = false;
		}
		if (!active) {
			return Frame.STILL;
		}
		long elapsed = nowNanos - startedNanos;
		if (elapsed >= DURATION_NANOS) {
			active = false;
			return Frame.STILL;
		}
		// Example: 45 ms into the run, progress is 0.25, eased is 0.15625 and curtain alpha is
		// 0.84375; negative elapsed time counts as the start.
		float progress = Math.max(0L, elapsed) / (float) DURATION_NANOS;
		float eased = progress * progress * (3.0F - 2.0F * progress);
		return new Frame(1.0F - eased, true);
	}
}
