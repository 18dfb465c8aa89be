/*
 * Stateless calculations behind the vehicle energy panel: its height, its fitted scale, the
 * reverse test used by VehicleEnergyHud, and the checks for gauge ownership and for a battery
 * notice.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.light.VehicleDrivingLights;

public final class VehicleEnergyPresentation {
	public static final int BASE_HEIGHT = 34, ENERGY_HEIGHT = 12;

	private VehicleEnergyPresentation() {}

	public static int panelHeight(boolean energy) {
		return BASE_HEIGHT + (energy ? ENERGY_HEIGHT : 0);
	}

	public static float panelScale(int viewportWidth, int viewportHeight, int logicalWidth, int logicalHeight, int percent) {
		return panelScale(viewportWidth, viewportHeight, logicalWidth, logicalHeight, percent, 1);
	}

	public static float guiScaleCompensation(double guiScale) {
		// Above GUI scale 3 the panel is shrunk back: at 4 the factor is 0.75, while NaN, infinite
		// or smaller scales give 1.
		return Double.isFinite(guiScale) && guiScale > 3 ? (float) (3 / guiScale) : 1;
	}

	public static float panelScale(int viewportWidth, int viewportHeight, int logicalWidth, int logicalHeight,
		int percent, double guiScale) {
		float requested = percent / 100f * guiScaleCompensation(guiScale);
		// Example: 150% at GUI scale 2 requests 1.5, but a 200-wide viewport with logical width
		// 160 caps it at 184/160 = 1.15.
		float scale = Math.min(requested, Math.max(1, viewportWidth - 16) / (float) logicalWidth);
		return Math.min(scale, Math.max(1, viewportHeight - 16) / (float) logicalHeight);
	}

	public static boolean reverseMotion(double deltaX, double deltaZ, float yaw) {
		double signed = VehicleDrivingLights.signedSpeed(deltaX, deltaZ, yaw);
		// Backward speed must reach 0.005 to count, so tiny backward drift and non-finite speeds
		// are not treated as reversing.
		return Double.isFinite(signed) && signed <= -0.005;
	}

	public static boolean ownsGauge(boolean unified, boolean energyEnabled, boolean visible,
		boolean exactContext, VehicleEnergyReading reading, VehicleEnergyReading.Kind kind) {
		return unified && energyEnabled && visible && exactContext && reading != null
			&& reading.kind() == kind && reading.known();
	}

	public static boolean ordinaryBatteryNotice(String key, boolean noSiblings, int argumentCount) {
		return noSiblings && argumentCount == 2 && "message.powerworks.vehicle_battery".equals(key);
	}
}
