/*
 * Switching the server between the original and extended driving models is allowed only while
 * every loaded car is stationary, and each switch is pushed to players. mayChange scans every
 * entity in all levels. reload and change call it only when the enabled flag would actually flip.
 * Both then persist the config and broadcast it through GameplayConfigSync.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.automobile.driving.VehicleDrivingModeSupport;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.GameplayConfigSync;

import net.minecraft.server.MinecraftServer;

/**
 * Applies server-model mutations behind the loaded-car safety boundary.
 */
public final class MomentumDrivingModel {
	private MomentumDrivingModel() {}

	/**
	 * Returns false at the first automobile that is not stationary; a server with no cars returns
	 * true.
	 */
	public static boolean mayChange(MinecraftServer server) {
		for (var level : server.getAllLevels()) {
			for (var entity : level.getAllEntities()) {
				if (entity instanceof AutomobileEntity car && !VehicleDrivingModeSupport.stationary(car)) {
					return false;
				}
			}
		}
		return true;
	}

	public record ReloadResult(boolean modelChangeRequested, boolean modelChangeBlocked, int recipients) {}

	public static ReloadResult reload(MinecraftServer server, boolean allowModelChange) {
		boolean active = MomentumConfig.get().enabled;
		var candidate = MomentumConfig.readReloadCandidate();
		boolean requested = candidate.enabled != active;
		// When allowModelChange is false the change is never permitted. When it is true, the
		// entity scan runs only if a flip is requested. Example: active true, candidate false and
		// one moving car give requested true, permitted false, blocked true.
		boolean permitted = allowModelChange && (!requested || mayChange(server));
		// Reconciliation runs before installAndSave, so the permission decision shapes the
		// candidate before it becomes the live, saved config.
		MomentumConfig.reconcileReload(candidate, active, permitted);
		MomentumConfig.installAndSave(candidate);
		boolean blocked = requested && !permitted;
		// The recipients count is whatever sendToAll returns.
		return new ReloadResult(requested, blocked, GameplayConfigSync.sendToAll(server));
	}

	public static boolean change(MinecraftServer server, boolean extended) {
		var config = MomentumConfig.get();
		// Setting the model it already has succeeds without scanning cars, and the config is still
		// saved and broadcast.
		if (config.enabled == extended || mayChange(server)) {
			config.enabled = extended;
			config.save();
			GameplayConfigSync.sendToAll(server);
			return true;
		}
		return false;
	}
}
