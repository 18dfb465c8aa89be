/*
 * Registers the brake and handbrake-drift key mappings and turns their live state into pedal
 * requests. initialize must run first. Until then both mappings are null, which reads as not
 * pressed and not shared, and the binding labels show the unknown key.
 */
package io.github.obredor.momentum;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.input.LegacyKeyCodes;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/** Client-owned key mappings registered once and read through Fabric's live helper. */
public final class MomentumKeyMappings {
	/**
	 * Null until initialize assigns each one from its registration.
	 */
	private static KeyMapping brake, drift;

	private MomentumKeyMappings() {}

	public static void initialize(KeyMapping.Category category) {
		var legacy = MomentumConfig.get();
		// The old config key is only a migration seed. Vanilla's options screen
		// persists the mapping thereafter, so startup must not rewrite it.
		brake = register("key.momentum.brake", legacy.brakeKey, category);
		drift = register("key.momentum.handbrake_drift", legacy.driftKey, category);
	}

	private static KeyMapping register(String name, int legacyKey, KeyMapping.Category category) {
		// The legacy config value is converted to a scancode and used as the mapping's default
		// key.
		return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, InputConstants.Type.KEYBOARD, LegacyKeyCodes.toScancode(legacyKey), category));
	}

	public static MomentumInputPolicy.Pedals pedals(boolean controllerBrake, boolean controllerDrift) {
		// Null mappings read as not pressed, so before initialize only the controller inputs
		// count.
		return MomentumInputPolicy.pedals(brake != null && brake.isDown(), drift != null && drift.isDown(),
			sameBinding(brake, drift), controllerBrake, controllerDrift);
	}

	/**
	 * Keys count as shared only when both are bound and resolve to equal keys. Two unbound
	 * mappings are not shared, so they never suppress drift.
	 */
	public static boolean sameBinding(KeyMapping first, KeyMapping second) {
		return first != null && second != null && !first.isUnbound() && !second.isUnbound()
			&& KeyMappingHelper.getBoundKeyOf(first).equals(KeyMappingHelper.getBoundKeyOf(second));
	}

	public static Component brakeBinding() { return binding(brake); }
	public static Component driftBinding() { return binding(drift); }

	private static Component binding(KeyMapping mapping) {
		return mapping == null ? InputConstants.UNKNOWN.getDisplayName() : mapping.getTranslatedKeyMessage();
	}
}
