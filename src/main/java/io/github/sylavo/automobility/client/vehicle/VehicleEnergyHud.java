/*
 * Caches, each client tick, the energy reading and reverse flag of the automobile the local player
 * drives, and serves them only while that car, level and player are unchanged. tick wipes the
 * cache on any identity change, then refreshes it from VehicleEnergyAdapters and from the car's
 * measured movement. Every query rechecks the live context, so after a dismount or a car switch it
 * gets NONE or false before the next tick. owns and suppressBatteryNotice decide when the unified
 * gauge takes over the battery or fuel display.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.client.vehicle.energy.VehicleEnergyAdapters;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.phys.Vec3;

public final class VehicleEnergyHud {
	private static AutomobileEntity car;
	private static Object world;
	private static Object driver;
	private static VehicleEnergyReading reading = VehicleEnergyReading.NONE;
	private static boolean reverse;

	private VehicleEnergyHud() {}

	public static void tick(Minecraft client) {
		var current = client.player != null && client.player.getVehicle() instanceof AutomobileEntity auto && VehicleClientControls.isDriver(client, auto) ? auto : null;
		// Resetting on any identity change keeps a previous car's or level's reading from
		// surviving into the new context.
		if (current != car || client.level != world || client.player != driver) {
			car = current;
			world = client.level;
			driver = client.player;
			reading = VehicleEnergyReading.NONE;
			reverse = false;
		}
		if (current != null && !current.isRemoved()) {
			reading = VehicleEnergyAdapters.read(current);
			Vec3 delta = current.getMeasuredMovement();
			reverse = VehicleEnergyPresentation.reverseMotion(delta.x, delta.z, current.getYRot());
		} else {
			reading = VehicleEnergyReading.NONE;
			reverse = false;
		}
	}

	private static boolean context(AutomobileEntity auto) {
		var client = Minecraft.getInstance();
		// Checks the live state rather than trusting the last tick, so a passenger, a removed car
		// or any other car fails.
		return auto != null && auto == car && !auto.isRemoved() && client.level == world && client.player == driver
			&& client.player != null && client.player.getVehicle() == auto && VehicleClientControls.isDriver(client, auto);
	}

	public static VehicleEnergyReading reading(AutomobileEntity auto) {
		return context(auto) ? reading : VehicleEnergyReading.NONE;
	}

	public static boolean reversing(AutomobileEntity auto) {
		return context(auto) && reverse;
	}

	public static VehicleEnergyReading preview() {
		var client = Minecraft.getInstance();
		if (car != null && context(car)) return reading;
		// When the player is not driving the cached car, a fixed sample is shown, with fuel tried
		// first: 18,000 of 24,000 and 180,000 of 240,000 are both 75%, which is a NORMAL reading.
		if (VehicleEnergyAdapters.hasFuel()) return VehicleEnergyReading.of(VehicleEnergyReading.Kind.FUEL, 18_000, 24_000, false, false);
		if (VehicleEnergyAdapters.hasBattery()) return VehicleEnergyReading.of(VehicleEnergyReading.Kind.BATTERY, 180_000, 240_000, false, false);
		return VehicleEnergyReading.NONE;
	}

	public static boolean owns(VehicleEnergyReading.Kind kind) {
		var client = Minecraft.getInstance();
		// Any kind but FUEL, NONE included, is checked against battery support; visible means the
		// HUD is shown and no screen is open.
		boolean qualified = kind == VehicleEnergyReading.Kind.FUEL ? VehicleEnergyAdapters.hasFuel() : VehicleEnergyAdapters.hasBattery();
		return qualified && VehicleEnergyPresentation.ownsGauge(VehicleUiState.unified(), VehicleUiState.current().energyEnabled(),
			!client.gui.hud.isHidden() && client.gui.screen() == null, context(car), reading, kind);
	}

	public static boolean suppressBatteryNotice(Component text) {
		return owns(VehicleEnergyReading.Kind.BATTERY) && text.getContents() instanceof TranslatableContents content
			&& VehicleEnergyPresentation.ordinaryBatteryNotice(content.getKey(), text.getSiblings().isEmpty(),
				content.getArgs().length);
	}

	public static Component warning(VehicleEnergyReading value) {
		// Returns null for unknown or NORMAL readings; LOW and CRITICAL both fall to the default
		// low key.
		if (!value.known() || value.state() == VehicleEnergyReading.State.NORMAL) return null;
		String state = switch (value.state()) {
			case WRONG_FUEL -> "wrong_fuel";
			case EMPTY -> value.kind() == VehicleEnergyReading.Kind.BATTERY ? "battery_empty" : "fuel_empty";
			default -> value.kind() == VehicleEnergyReading.Kind.BATTERY ? "battery_low" : "fuel_low";
		};
		return Component.translatable("ui.automobility.energy.warning." + state);
	}
}
