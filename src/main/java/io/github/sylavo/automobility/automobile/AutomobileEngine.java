/*
 * Defines the engine type and its registry: init creates the registry, registers EMPTY under
 * "empty" and then six graded engines whose torque and speed both rise from stone to creative. The
 * key constants are built from REGISTRY during static initialisation, and lookups by those keys
 * only succeed after init has run.
 */
package io.github.sylavo.automobility.automobile;

import io.github.sylavo.automobility.Automobility;


import net.fabricmc.fabric.api.event.registry.FabricRegistryBuilder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** An engine. Torque runs 0..1; speed is the top comfortable speed in blocks/tick before frame weight. */
public record AutomobileEngine(float torque, float speed, EngineModel model) {
	/**
	 * Declared above the key constants because key reads it while they are being initialised;
	 * placed below them, key would see a null registry key.
	 */
	public static final ResourceKey<Registry<AutomobileEngine>> REGISTRY = ResourceKey.createRegistryKey(Automobility.rl("automobile_engine"));
	public static final ResourceKey<AutomobileEngine> STONE = key("stone"), IRON = key("iron"), COPPER = key("copper"),
		GOLD = key("gold"), DIAMOND = key("diamond"), CREATIVE = key("creative");
	public static final AutomobileEngine EMPTY = new AutomobileEngine(0f, 0f,
		new EngineModel(Automobility.rl("textures/entity/automobile/engine/empty.png"), Automobility.rl("engine/empty")));

	/**
	 * Identity test against the EMPTY instance, so an equal record built elsewhere does not count
	 * as empty.
	 */
	public boolean isEmpty() {
		return this == EMPTY;
	}

	public static void init() {
		Registry<AutomobileEngine> registry = FabricRegistryBuilder.createSimple(REGISTRY).buildAndRegister();
		Registry.register(registry, key("empty"), EMPTY);
		register(registry, STONE, 0.35f, 0.5f);
		register(registry, IRON, 0.5f, 0.7f);
		register(registry, COPPER, 0.55f, 0.75f);
		register(registry, GOLD, 0.75f, 0.95f);
		register(registry, DIAMOND, 0.9f, 1.1f);
		register(registry, CREATIVE, 1f, 1.8f);
	}

	private static ResourceKey<AutomobileEngine> key(String name) {
		return ResourceKey.create(REGISTRY, Automobility.rl(name));
	}

	private static void register(Registry<AutomobileEngine> registry, ResourceKey<AutomobileEngine> key,
			float torque, float speed) {
		// The key's path names the texture, e.g. COPPER gives
		// textures/entity/automobile/engine/copper.png, while every graded engine shares the
		// engine/standard model and only EMPTY has its own.
		String name = key.identifier().getPath();
		Registry.register(registry, key, new AutomobileEngine(torque, speed, new EngineModel(
			Automobility.rl("textures/entity/automobile/engine/" + name + ".png"), Automobility.rl("engine/standard"))));
	}

	public record EngineModel(Identifier texture, Identifier modelId) {}

	/** An exhaust outlet in engine pixels. */
	public record ExhaustPos(float x, float y, float z, float yaw, float pitch) {}
}
