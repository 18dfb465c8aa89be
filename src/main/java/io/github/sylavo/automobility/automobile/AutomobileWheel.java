/*
 * Defines wheel types and their registry: wheel builds a wheel whose texture and model id both
 * come from its name, and init registers EMPTY followed by nine built-in kinds. The radius is what
 * the renderer uses to lift the car to axle height and to turn wheel travel into a rolling angle.
 */
package io.github.sylavo.automobility.automobile;

import io.github.sylavo.automobility.Automobility;

import net.fabricmc.fabric.api.event.registry.FabricRegistryBuilder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A wheel type. Grip runs 0..1; the model's radius is in body pixels. */
public record AutomobileWheel(float grip, WheelModel model) {
	public static final ResourceKey<Registry<AutomobileWheel>> REGISTRY = ResourceKey.createRegistryKey(Automobility.rl("automobile_wheel"));
	/**
	 * Zero grip and a 1 px radius; it gets its own empty texture and model id like any other name.
	 */
	public static final AutomobileWheel EMPTY = wheel("empty", 0f, 1f);

	/**
	 * Identity, so only this constant counts as no wheel; the renderer then draws no wheels at
	 * all.
	 */
	public boolean isEmpty() {
		return this == EMPTY;
	}

	public static void init() {
		Registry<AutomobileWheel> registry = FabricRegistryBuilder.createSimple(REGISTRY).buildAndRegister();
		register(registry, "empty", EMPTY);
		register(registry, "standard", wheel("standard", 0.6f, 2.75f));
		register(registry, "off_road", wheel("off_road", 0.8f, 4f));
		register(registry, "steel", wheel("steel", 0.5f, 2.75f));
		register(registry, "street", wheel("street", 0.7f, 2.5f));
		register(registry, "tractor", wheel("tractor", 0.9f, 5.5f));
		register(registry, "carriage", wheel("carriage", 0.4f, 4.5f));
		register(registry, "defender_terrain", wheel("defender_terrain", 0.85f, 5f));
		register(registry, "t3_steel", wheel("t3_steel", 0.6f, 4f));
		register(registry, "mx5_alloy", wheel("mx5_alloy", 0.75f, 3.5f));
	}

	private static void register(Registry<AutomobileWheel> registry, String name, AutomobileWheel wheel) {
		Registry.register(registry, ResourceKey.create(REGISTRY, Automobility.rl(name)), wheel);
	}

	private static AutomobileWheel wheel(String name, float grip, float radius) {
		return new AutomobileWheel(grip, new WheelModel(Automobility.rl("textures/entity/automobile/wheel/" + name + ".png"),
			Automobility.rl("wheel/" + name), radius));
	}

	public record WheelModel(Identifier texture, Identifier modelId, float radius) {}
}
