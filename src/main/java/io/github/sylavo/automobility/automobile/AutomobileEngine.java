package io.github.sylavo.automobility.automobile;

import io.github.sylavo.automobility.Automobility;

import java.util.List;

import net.fabricmc.fabric.api.event.registry.FabricRegistryBuilder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** An engine. Torque runs 0..1; speed is the top comfortable speed in blocks/tick before frame weight. */
public record AutomobileEngine(float torque, float speed, EngineModel model) {
	public static final ResourceKey<Registry<AutomobileEngine>> REGISTRY = ResourceKey.createRegistryKey(Automobility.rl("automobile_engine"));
	public static final ResourceKey<AutomobileEngine> STONE = key("stone"), IRON = key("iron"), COPPER = key("copper"),
		GOLD = key("gold"), DIAMOND = key("diamond"), CREATIVE = key("creative");
	public static final AutomobileEngine EMPTY = new AutomobileEngine(0f, 0f,
		new EngineModel(Automobility.rl("textures/entity/automobile/engine/empty.png"), Automobility.rl("engine/empty"), List.of()));
	private static final List<ExhaustPos> EXHAUSTS = List.of(new ExhaustPos(-3.5f, 7f, 2f, 0f, 90f));

	public boolean isEmpty() {
		return this == EMPTY;
	}

	public static void init() {
		Registry<AutomobileEngine> registry = FabricRegistryBuilder.createSimple(REGISTRY).buildAndRegister();
		Registry.register(registry, key("empty"), EMPTY);
		register(registry, STONE, 0.35f, 0.5f, EXHAUSTS);
		register(registry, IRON, 0.5f, 0.7f, EXHAUSTS);
		register(registry, COPPER, 0.55f, 0.75f, EXHAUSTS);
		register(registry, GOLD, 0.75f, 0.95f, EXHAUSTS);
		register(registry, DIAMOND, 0.9f, 1.1f, EXHAUSTS);
		register(registry, CREATIVE, 1f, 1.8f, List.of());
	}

	private static ResourceKey<AutomobileEngine> key(String name) {
		return ResourceKey.create(REGISTRY, Automobility.rl(name));
	}

	private static void register(Registry<AutomobileEngine> registry, ResourceKey<AutomobileEngine> key,
			float torque, float speed, List<ExhaustPos> exhausts) {
		String name = key.identifier().getPath();
		Registry.register(registry, key, new AutomobileEngine(torque, speed, new EngineModel(
			Automobility.rl("textures/entity/automobile/engine/" + name + ".png"), Automobility.rl("engine/standard"), exhausts)));
	}

	/** Exhaust outlets in engine pixels; an engine without any has no exhaust. */
	public record EngineModel(Identifier texture, Identifier modelId, List<ExhaustPos> exhausts) {}

	public record ExhaustPos(float x, float y, float z, float yaw, float pitch) {}
}
