/*
 * Wires up the client side: it registers the cruise key mappings and the HUD, advertises
 * reverse-drive support, runs the physics handshake on each connection, and stores what the server
 * sends (gameplay config, physics status and other drivers' keys). The connection events clear all
 * server-derived state on init and on disconnect, so nothing carries over from one server to the
 * next. Each client tick samples the pedals and sends them only when they change. It then sets the
 * brake and drift state, derives the brake-zoom offset from the car's loss of speed, and routes
 * cruise presses to the car. Cruise control ticks last, so it reads the brake and drift state set
 * earlier in that same tick.
 */
package io.github.obredor.momentum;

import io.github.sylavo.automobility.client.vehicle.GarageTestDriveClient;
import io.github.sylavo.automobility.client.vehicle.MomentumVehicleCapabilities;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.platform.Platform;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.hud.BarHud;
import io.github.obredor.momentum.hud.MomentumHudContributor;
import io.github.obredor.momentum.input.LegacyKeyCodes;
import io.github.obredor.momentum.network.ClientPhysicsSession;
import io.github.obredor.momentum.network.CruiseMotorClient;
import io.github.obredor.momentum.network.GameplayConfigPacket;
import io.github.obredor.momentum.network.KeyStatePacket;
import io.github.obredor.momentum.network.PhysicsContract;
import io.github.obredor.momentum.network.PhysicsHelloPacket;
import io.github.obredor.momentum.network.PhysicsStatusPacket;
import io.github.obredor.momentum.network.ReverseDriveCapability;
import io.github.obredor.momentum.network.VehicleInputPacket;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Momentum's client: key mappings, physics handshake, synced config, pedals, cruise and brake zoom. */
public class MomentumClient implements ClientModInitializer {
	/** Brake and drift keys other drivers hold, by car entity id, as the server reported them. */
	private static final Map<Integer, VehicleInputPacket> REMOTE_INPUT = new ConcurrentHashMap<>();
	/** Largest brake-zoom offset, in degrees of field of view. */
	private static final float BRAKE_ZOOM_LIMIT = 5F;
	/**
	 * Assigned once in onInitializeClient; tick reads them, so it relies on initialization having
	 * run first.
	 */
	private static KeyMapping cruiseToggle, cruiseIncrease, cruiseDecrease, cruiseResume;
	/**
	 * The last pedal pair sent to the server; null means nothing has been sent on this connection,
	 * so the next tick always sends.
	 */
	private static MomentumInputPolicy.Pedals sentPedals;
	/**
	 * The car's speed on the previous tick in blocks per tick, or 0 when not driving; brake zoom
	 * compares it with the current speed.
	 */
	private static float lastSpeed;

	@Override
	public void onInitializeClient() {
		// The category is registered first because every key mapping below is created in it.
		KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("momentum", "momentum"));
		MomentumKeyMappings.initialize(category);
		cruiseToggle = key("cruise_control", 'C', category);
		cruiseIncrease = key("cruise_increase", '=', category);
		cruiseDecrease = key("cruise_decrease", '-', category);
		cruiseResume = key("cruise_resume", 'R', category);
		CruiseMotorClient.initialize();
		MomentumHudContributor.register();
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("momentum", "dashboard"), (graphics, delta) -> BarHud.render(graphics));
		// Registering the receiver advertises reverse-drive support; the server drives it only when both sides can.
		ClientPlayNetworking.registerGlobalReceiver(ReverseDriveCapability.TYPE, (payload, context) -> { });
		// Reverse drive counts for a car only while the local player drives it and the server has
		// opened the capability channel.
		ReverseDriveCapability.installClient(car -> {
			Minecraft client = Minecraft.getInstance();
			return client.player != null && car.isDriving(client.player) && ClientPlayNetworking.canSend(ReverseDriveCapability.TYPE);
		});

		// INIT fires before JOIN, so the session kind is settled before JOIN decides whether to
		// send the hello.
		ClientPlayConnectionEvents.INIT.register((handler, client) -> {
			// Only a remote link needs the physics handshake; local play is always trusted.
			if (handler.getConnection().isMemoryConnection()) ClientPhysicsSession.endSession();
			else ClientPhysicsSession.beginRemoteSession();
			// Drops the synced config, the remote inputs and the sent pedals that are left from
			// any earlier server.
			forgetServerState();
		});
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// canSend is true only when the server registered the hello channel, which is how a
			// Momentum server is detected.
			boolean present = ClientPlayNetworking.canSend(PhysicsHelloPacket.TYPE);
			ClientPhysicsSession.setServerHasMomentum(present);
			// The hello carries the contract revision and this session's nonce; the status reply
			// returns both, and receiveStatus checks them.
			if (present && ClientPhysicsSession.isRemoteSession())
				ClientPlayNetworking.send(new PhysicsHelloPacket(PhysicsContract.REVISION, ClientPhysicsSession.nonce()));
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			ClientPhysicsSession.endSession();
			forgetServerState();
		});
		// This runs on the network thread; serverGameplay is volatile, so the client thread sees
		// the new config.
		ClientPlayNetworking.registerGlobalReceiver(GameplayConfigPacket.TYPE, (payload, context) ->
			MomentumConfig.setServerGameplay(MomentumConfig.fromJson(payload.json())));
		// The status is handed to the client thread with execute, unlike the config and input
		// receivers, which store their values directly.
		ClientPlayNetworking.registerGlobalReceiver(PhysicsStatusPacket.TYPE, (payload, context) -> context.client().execute(() ->
			ClientPhysicsSession.receiveStatus(payload.revision(), payload.nonce(), payload.accepted())));
		// Keyed by entity id; each change replaces the entry, and entries are removed only on init
		// or disconnect.
		ClientPlayNetworking.registerGlobalReceiver(VehicleInputPacket.TYPE, (payload, context) ->
			REMOTE_INPUT.put(payload.entityId(), payload));
		ClientTickEvents.END_CLIENT_TICK.register(MomentumClient::tick);
	}

	private static void forgetServerState() {
		MomentumConfig.setServerGameplay(null);
		REMOTE_INPUT.clear();
		sentPedals = null;
	}

	/** The Momentum drift key the driver of this car holds, as seen by this client. */
	public static boolean driftHeld(AutomobileEntity car) {
		Minecraft client = Minecraft.getInstance();
		// The local driver reads its own key directly, not the server's echo of it, so there is no
		// round-trip delay.
		if (client.player != null && car.isDriving(client.player)) return MomentumDriftState.driftKeyHeld;
		VehicleInputPacket input = REMOTE_INPUT.get(car.getId());
		// No packet yet for this car counts as not held.
		return input != null && input.drift();
	}

	/**
	 * The legacy code is converted to a scancode as the default binding; for example, 'C' becomes
	 * the cruise toggle key.
	 */
	private static KeyMapping key(String name, int legacyKey, KeyMapping.Category category) {
		return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.momentum." + name, InputConstants.Type.KEYBOARD,
			LegacyKeyCodes.toScancode(legacyKey), category));
	}

	private static void tick(Minecraft client) {
		LocalPlayer player = client.player;
		// A passenger or a rider of any other vehicle gets null, so none of the driving logic
		// below applies to them.
		AutomobileEntity car = player != null && player.getVehicle() instanceof AutomobileEntity vehicle
			&& vehicle.isDriving(player) ? vehicle : null;
		// An open screen counts as not playing, so keys typed into chat or a menu press no pedals.
		boolean playing = car != null && client.gui.screen() == null;
		Platform.Controller pad = Platform.get().controller();
		boolean padInUse = playing && pad.inControllerMode();
		// Controller brake and drift count only in controller mode; when not playing, both pedals
		// are released.
		MomentumInputPolicy.Pedals pedals = playing ? MomentumKeyMappings.pedals(padInUse && pad.braking(), padInUse && pad.drifting())
			: new MomentumInputPolicy.Pedals(false, false);
		MomentumConfig gameplay = MomentumConfig.gameplay();
		// Filtering means the extended driving model is on and the physics session allows it.
		boolean filtering = gameplay.enabled && gameplay.movement.enabled
			&& ClientPhysicsSession.physicsAllowed(MomentumConfig.hasServerGameplayConfig());
		MomentumBrakeState.sampleInput(pedals.brake(), filtering);
		MomentumDriftState.driftKeyHeld = pedals.drift();
		// Sends only on change: holding the brake for 20 ticks sends one packet on press and one
		// on release. Because pedals fall back to released when not playing, leaving the car also
		// sends a release.
		if (player != null && !pedals.equals(sentPedals) && ClientPlayNetworking.canSend(KeyStatePacket.TYPE)) {
			ClientPlayNetworking.send(new KeyStatePacket(pedals.brake(), pedals.drift()));
			sentPedals = pedals;
		}

		// Brake zoom follows the car's loss of speed while the brake locks the camera.
		float speed = car == null ? 0F : car.getHSpeed();
		// The camera lock also honours the car's own raw brake pedal, not only the brake key
		// sampled here.
		boolean lock = MomentumCameraPolicy.lockActive(filtering, car != null,
			MomentumBrakeState.rawBrakeHeld || (car != null && car.rawBrakePedalHeld()));
		// The deceleration is scaled by 100 and capped at 5 degrees: a value of 0.03 gives an
		// offset of 3, and 0.08 gives 8, which is capped to 5.
		float offset = lock ? Math.min(BRAKE_ZOOM_LIMIT, BrakeZoomDisplayState.deceleration(lastSpeed, speed) * 100F) : 0F;
		// Updated every tick, even without the lock, so the next lock compares against a real
		// previous speed.
		lastSpeed = speed;
		MomentumBrakeState.brakeZoomOffset = offset;
		MomentumBrakeState.brakeZoomDisplay.tick(offset, true, BRAKE_ZOOM_LIMIT);

		MomentumControllerInput.ActionSnapshot controller = MomentumControllerInput.poll();
		if (playing) {
			if (cruiseToggle.consumeClick() || controller.cruiseToggle())
				perform(player, car, MomentumVehicleCapabilities.CruiseAction.TOGGLE);
			if (cruiseIncrease.consumeClick() || controller.cruiseIncrease())
				perform(player, car, MomentumVehicleCapabilities.CruiseAction.INCREASE);
			if (cruiseDecrease.consumeClick() || controller.cruiseDecrease())
				perform(player, car, MomentumVehicleCapabilities.CruiseAction.DECREASE);
			boolean resume = cruiseResume.consumeClick() || controller.cruiseResume();
			// Resume needs allowCruiseResume's approval, given whether this is the garage
			// test-drive car and whether the resume key shares the test drive's return-key
			// binding.
			if (resume && MomentumInputPolicy.allowCruiseResume(GarageTestDriveClient.matchesVehicle(car),
					MomentumKeyMappings.sameBinding(cruiseResume, GarageTestDriveClient.returnKey())))
				perform(player, car, MomentumVehicleCapabilities.CruiseAction.RESUME);
		} else {
			// Presses made outside driving are dropped rather than replayed later.
			for (KeyMapping mapping : new KeyMapping[] { cruiseToggle, cruiseIncrease, cruiseDecrease, cruiseResume })
				while (mapping.consumeClick()) { }
		}
		// Runs after the pedal and drift state are set, because cruise cancels on those values.
		MomentumCruiseControl.tick(client);
	}

	/**
	 * The capability performs the action on the car, and its reply is shown as an overlay message.
	 */
	private static void perform(LocalPlayer player, AutomobileEntity car, MomentumVehicleCapabilities.CruiseAction action) {
		Component message = MomentumVehicleCapabilities.perform(car, action);
		player.sendOverlayMessage(message);
	}
}
