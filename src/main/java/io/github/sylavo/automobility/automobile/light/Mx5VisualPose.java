/*
 * One frame's render pose: hood and popup progress plus each lamp's light mode. sample reads the
 * three animations, and the show flags decide each popup's target and lamp mode, or the normal
 * mode when no show is active. The accessors gate light on popup position: a lamp shows its mode
 * only when fully raised, and a beam only for low or high.
 */
package io.github.sylavo.automobility.automobile.light;

import java.util.Objects;

public record Mx5VisualPose(float hood, float leftPopup, float rightPopup,
		VehicleLightMode leftLight, VehicleLightMode rightLight) {
	public static final Mx5VisualPose CLOSED = new Mx5VisualPose(
			0f, 0f, 0f, VehicleLightMode.OFF, VehicleLightMode.OFF);

	public Mx5VisualPose {
		// The compact constructor clamps progress to 0–1 and maps NaN or infinity to 0, so stored
		// values are always in range.
		hood = finiteProgress(hood);
		leftPopup = finiteProgress(leftPopup);
		rightPopup = finiteProgress(rightPopup);
		Objects.requireNonNull(leftLight);
		Objects.requireNonNull(rightLight);
	}

	public static Mx5VisualPose sample(Mx5HoodAnimation hood, Mx5PopupAnimation left,
			Mx5PopupAnimation right, float partial, boolean hoodRequested,
			int danceFlags, VehicleLightMode effectiveNormalLight) {
		return new Mx5VisualPose(
				hood.sample(partial, hoodRequested),
				left.sample(partial, Mx5HeadlightDance.requestedOpen(danceFlags, true, effectiveNormalLight)),
				right.sample(partial, Mx5HeadlightDance.requestedOpen(danceFlags, false, effectiveNormalLight)),
				Mx5HeadlightDance.lightMode(danceFlags, true, effectiveNormalLight),
				Mx5HeadlightDance.lightMode(danceFlags, false, effectiveNormalLight));
	}

	public boolean ready(boolean left) {
		return (left ? this.leftPopup : this.rightPopup) >= 0.999999f;
	}

	public float progress(boolean left) {
		return left ? this.leftPopup : this.rightPopup;
	}

	public VehicleLightMode mode(boolean left) {
		return left ? this.leftLight : this.rightLight;
	}

	public VehicleLightMode lensMode(boolean left) {
		// A popup still moving shows OFF even when lit; e.g. progress 0.9 with LOW gives OFF.
		return ready(left) ? mode(left) : VehicleLightMode.OFF;
	}

	public VehicleLightMode beamMode(boolean left) {
		final VehicleLightMode mode = lensMode(left);
		return mode.emitsHeadlightBeam() ? mode : VehicleLightMode.OFF;
	}

	public boolean emitsBeam() {
		return beamMode(true).emitsHeadlightBeam() || beamMode(false).emitsHeadlightBeam();
	}

	private static float finiteProgress(float value) {
		return Float.isFinite(value) ? Math.clamp(value, 0f, 1f) : 0f;
	}
}
