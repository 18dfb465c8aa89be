/*
 * Sets up the client side once at start. The key mappings share one category and are handed to
 * VehicleClientControls and the test-drive return key, while the per-tick controls hook, the
 * status HUD and the headlight frame hook drive them afterwards. Packets from the server reach
 * GarageTestDriveClient, VehicleClientControls and VehicleUnattendedLightsClient, and a disconnect
 * clears the test-drive and light state. Renderers and the garage screen read Automobility's
 * Registered holders, so the common entrypoint must have run first.
 */
package io.github.sylavo.automobility;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylavo.automobility.client.lighting.NewVehicleLights;
import io.github.sylavo.automobility.client.lighting.VehicleHeadlightRenderer;
import io.github.sylavo.automobility.client.vehicle.GarageTestDriveClient;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleStatusHud;
import io.github.sylavo.automobility.client.vehicle.VehicleUnattendedLightsClient;
import io.github.sylavo.automobility.entity.render.AutomobileEntityRenderer;
import io.github.sylavo.automobility.fabric.network.FabricCoreContentClient;
import io.github.sylavo.automobility.fabric.network.FabricMx5Client;
import io.github.sylavo.automobility.fabric.resource.FabricAutomobileModels;
import io.github.sylavo.automobility.fabric.resource.FabricJsonEntityModelLoader;
import io.github.sylavo.automobility.fabric.resource.FabricObjLoader;
import io.github.sylavo.automobility.screen.GarageScreen;
import io.github.sylavo.automobility.screen.GarageVehiclePreviewRenderer;
import io.github.sylavo.automobility.screen.GarageVehicleThumbnailRenderer;
import io.github.sylavo.automobility.util.network.ClientPackets;
import io.github.sylavo.automobility.util.network.GarageTestDrivePackets;
import io.github.sylavo.automobility.util.network.VehicleUnattendedLightPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.server.packs.PackType;

/** The client entrypoint: key mappings, HUD, rendering, screens and the client side of the channels. */
public class AutomobilityClient implements ClientModInitializer {
	/**
	 * This is InputConstants.UNKNOWN's key value, used as a default so that a mapping starts with
	 * no key bound.
	 */
	private static final int UNBOUND = InputConstants.UNKNOWN.getValue();

	@Override
	public void onInitializeClient() {
		// One category is registered here and passed to every key() call, so all the mod's
		// mappings are grouped together.
		KeyMapping.Category category = KeyMapping.Category.register(Automobility.rl("automobility"));
		// Default keys are keyboard scancodes; comfort signals start unbound.
		VehicleClientControls.initialize(key("vehicle_settings", 25, category), key("headlights", 11, category),
			key("light_cycle", 13, category), key("engine", 10, category));
		VehicleClientControls.initializeLock(key("lock", 14, category));
		VehicleClientControls.initializeSignals(key("signal_left", 80, category), key("signal_right", 79, category),
			key("hazards", 5, category));
		VehicleClientControls.initializeComfortSignals(key("comfort_signal_left", UNBOUND, category),
			key("comfort_signal_right", UNBOUND, category));
		VehicleClientControls.initializeMx5HeadlightDance(key("mx5_headlight_dance", 17, category));
		// The return key shares R with Momentum's cruise resume, which gives way during a test drive.
		GarageTestDriveClient.initialize(key("test_drive_return", 21, category), request -> {
			if (!ClientPlayNetworking.canSend(GarageTestDrivePackets.Return.TYPE)) return false;
			ClientPlayNetworking.send(request);
			return true;
		});

		// VehicleClientControls.tick runs once per client tick, at its end.
		ClientTickEvents.END_CLIENT_TICK.register(VehicleClientControls::tick);
		// addLast draws the status HUD after the elements already registered; the delta argument
		// is not used.
		HudElementRegistry.addLast(Automobility.rl("vehicle_status"), (graphics, delta) -> VehicleStatusHud.render(graphics));
		// The headlight renderer is reset once per frame, at the start of the main world pass.
		WorldRenderEvents.START_MAIN.register(context -> VehicleHeadlightRenderer.beginFrame());

		// execute() queues each received state as a task on the client rather than handling it
		// inline.
		ClientPlayNetworking.registerGlobalReceiver(GarageTestDrivePackets.State.TYPE, (state, context) ->
			context.client().execute(() -> GarageTestDriveClient.receive(state)));
		// Clearing here stops test-drive and unattended-light state from one server from showing
		// after the player leaves it.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			GarageTestDriveClient.disconnected(handler);
			VehicleUnattendedLightsClient.clear();
		});
		// Malformed payloads are dropped.
		ClientPackets.registerReceiver(Automobility.rl("vehicle_action_result"), (client, buf) -> {
			// readUtf(32) rejects a string longer than 32 characters; that, or a short buffer,
			// throws a RuntimeException, which the catch turns into a no-op.
			try { VehicleClientControls.receiveActionFeedback(buf.readInt(), buf.readUtf(32)); }
			catch (RuntimeException ignored) { }
		});
		ClientPackets.registerReceiver(Automobility.rl("vehicle_unattended_lights_state"), (client, buf) -> {
			// A payload that decodeState can't read is ignored in the same way, and the client's
			// light state is left unchanged.
			try { VehicleUnattendedLightsClient.receive(VehicleUnattendedLightPackets.decodeState(buf)); }
			catch (RuntimeException ignored) { }
		});

		FabricCoreContentClient.initialize();
		FabricMx5Client.initialize();
		NewVehicleLights.register();

		// All three model loaders run again on every client resource reload.
		ResourceManagerHelper resources = ResourceManagerHelper.get(PackType.CLIENT_RESOURCES);
		resources.registerReloadListener(FabricObjLoader.INSTANCE);
		resources.registerReloadListener(FabricJsonEntityModelLoader.INSTANCE);
		resources.registerReloadListener(FabricAutomobileModels.INSTANCE);
		// require() reads the holders filled in Automobility.onInitialize, which Fabric runs
		// before client entrypoints.
		EntityRenderers.register(Automobility.AUTOMOBILE_ENTITY.require(), AutomobileEntityRenderer::new);
		// Hitboxes use NoopRenderer, so nothing is drawn for them.
		EntityRenderers.register(Automobility.HITBOX_ENTITY.require(), NoopRenderer::new);
		MenuScreens.register(Automobility.GARAGE_SCREEN.require(), GarageScreen::new);
		SpecialGuiElementRegistry.register(context -> new GarageVehiclePreviewRenderer());
		SpecialGuiElementRegistry.register(context -> new GarageVehicleThumbnailRenderer());
	}

	/**
	 * Turns a short name into the translation key key.automobility.<name>, such as
	 * key.automobility.lock, binds it to the keyboard code given and registers it so it shows up
	 * under the shared category.
	 */
	private static KeyMapping key(String name, int scancode, KeyMapping.Category category) {
		return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.automobility." + name,
			InputConstants.Type.KEYBOARD, scancode, category));
	}
}
