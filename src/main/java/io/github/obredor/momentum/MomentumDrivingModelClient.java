/*
 * Client-side entry points for reloading settings, editing them and switching the driving model.
 * With an integrated server, the work is queued onto the server thread and feedback is queued back
 * to the client thread. Without one, reload happens locally and a model switch is sent as a
 * "momentum driving" command if the server offers it. Each deferred callback first checks that the
 * same server, connection or screen is still current.
 */
package io.github.obredor.momentum;

import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.GameplayConfigSync;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-only integrated-server controls kept out of the shared dispatch path. */
public final class MomentumDrivingModelClient {
	private MomentumDrivingModelClient() {}

	public static void reloadSettings() {
		var client = Minecraft.getInstance();
		var server = client.getSingleplayerServer();
		if (server != null) {
			// Reload runs with allowModelChange false, so editing the file cannot flip the model
			// from here; the result then reports the change as blocked.
			server.execute(() -> {
				MomentumDrivingModel.reload(server, false);
				client.execute(() -> {
					// The world may have been left or replaced before this runs, so the message is
					// shown only for the same server and a live player.
					if (client.getSingleplayerServer() == server && client.player != null) {
						client.player.sendOverlayMessage(Component.translatable("message.momentum.config_reloaded"));
					}
				});
			});
		} else {
			MomentumConfig.reloadPreservingModel();
			if (client.player != null) client.player.sendOverlayMessage(Component.translatable("message.momentum.config_reloaded"));
		}
	}

	public static void saveSettings(MomentumConfig config, boolean syncGameplay) {
		editSettings(config, () -> {}, syncGameplay, null);
	}

	public static void editSettings(MomentumConfig config, Runnable edit, boolean syncGameplay, Runnable afterSave) {
		var client = Minecraft.getInstance();
		var server = client.getSingleplayerServer();
		// Captured now so afterSave can be skipped if the player has since moved to another screen
		// or connection.
		var originalScreen = client.gui.screen();
		var originalConnection = client.getConnection();
		Runnable save = () -> {
			// The edited object must still be the live config. If a reload replaced it, the edit
			// is dropped and a stale notice is shown instead of overwriting the newer config.
			if (config != MomentumConfig.get()) {
				client.execute(() -> { if (client.player != null) client.player.sendOverlayMessage(Component.translatableWithFallback(
					"message.momentum.config_stale", "Configuration changed; reopen settings before saving.")); });
				return;
			}
			edit.run();
			// Sync and afterSave are skipped whenever saveIfCurrent reports that nothing was
			// saved.
			if (!MomentumConfig.saveIfCurrent(config)) return;
			if (server != null && syncGameplay) GameplayConfigSync.sendToAll(server);
			if (afterSave != null) client.execute(() -> {
				if (client.getSingleplayerServer() == server && client.getConnection() == originalConnection
					&& client.gui.screen() == originalScreen) afterSave.run();
			});
		};
		// On an integrated server the save runs on the server thread; otherwise it runs at once on
		// the caller's thread.
		if (server != null) server.execute(save); else save.run();
	}

	public static boolean canRequest() {
		var client = Minecraft.getInstance();
		if (client.getSingleplayerServer() != null) return true;
		if (client.player == null) return false;
		// A remote server counts as able to take requests only if its command tree has a momentum
		// node with a driving child.
		var command = client.player.connection.getCommands().getRoot().getChild("momentum");
		return command != null && command.getChild("driving") != null;
	}

	public static void request(boolean extended) {
		var client = Minecraft.getInstance();
		var server = client.getSingleplayerServer();
		if (server != null) {
			server.execute(() -> {
				// change returns false when a flip is needed while some car is moving, and the
				// reply then asks the player to park.
				var changed = MomentumDrivingModel.change(server, extended);
				client.execute(() -> {
					if (client.getSingleplayerServer() != server || client.player == null) return;
					client.player.sendSystemMessage(Component.translatableWithFallback(
						changed ? "command.momentum.driving.success" : "command.momentum.driving.moving",
						changed ? "Server driving model: %s" : "Park all loaded cars before changing the driving model.",
						Component.translatableWithFallback("vehicle.automobility.driving.model." + (extended ? "extended" : "original"),
						(extended ? "Extended" : "Original"))));
				});
			});
		} else if (canRequest()) client.player.connection.sendCommand("momentum driving " + (extended ? "extended" : "original"));
	}

}
