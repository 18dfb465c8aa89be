/*
 * Registers the mod's content and server-side networking once at game start. Part registries, the
 * automobile and hitbox entity types, blocks, items, sounds and the garage menu come first, and
 * the entity and menu types are stored in Registered holders that the client entrypoint later
 * reads. The admin policy files are loaded next, engine integration is detected from the loaded
 * mod ids, and only then are the packet channels and their handlers set up.
 */
package io.github.sylavo.automobility;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.engine.VehicleEnginePolicy;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightPolicy;
import io.github.sylavo.automobility.block.AutomobilityBlocks;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.GarageService;
import io.github.sylavo.automobility.entity.HitboxEntity;
import io.github.sylavo.automobility.fabric.GarageOwnerBootstrap;
import io.github.sylavo.automobility.fabric.network.FabricCoreContentServer;
import io.github.sylavo.automobility.fabric.network.FabricGarageServer;
import io.github.sylavo.automobility.fabric.network.FabricMx5Server;
import io.github.sylavo.automobility.item.AutomobilityItems;
import io.github.sylavo.automobility.item.NewVehiclePrefabs;
import io.github.sylavo.automobility.screen.GarageScreenHandler;
import io.github.sylavo.automobility.sound.AutomobilitySounds;
import io.github.sylavo.automobility.util.Registered;
import io.github.sylavo.automobility.util.network.CommonPackets;
import io.github.sylavo.automobility.util.network.VehicleAccessPackets;
import io.github.sylavo.automobility.util.network.VehicleControlPackets;
import io.github.sylavo.automobility.util.network.VehicleUnattendedLightPackets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The main entrypoint: registers the content, loads the admin files and starts the networking. */
public class Automobility implements ModInitializer {
	public static final String MOD_ID = "automobility";
	public static final Logger LOG = LoggerFactory.getLogger("Automobility");
	/**
	 * These holders stay empty until onInitialize fills them, so any code that reads them has to
	 * run after it.
	 */
	public static final Registered<EntityType<AutomobileEntity>> AUTOMOBILE_ENTITY = new Registered<>();
	public static final Registered<EntityType<HitboxEntity>> HITBOX_ENTITY = new Registered<>();
	public static final Registered<MenuType<GarageScreenHandler>> GARAGE_SCREEN = new Registered<>();

	/**
	 * Builds an id in this mod's namespace: rl("garage") gives automobility:garage.
	 */
	public static Identifier rl(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		AutomobileFrame.init();
		AutomobileWheel.init();
		AutomobileEngine.init();
		// One key serves both for registration and for build(), so the registered id and the
		// type's own id always match.
		ResourceKey<EntityType<?>> automobile = ResourceKey.create(Registries.ENTITY_TYPE, rl("automobile"));
		AUTOMOBILE_ENTITY.set(Registry.register(BuiltInRegistries.ENTITY_TYPE, automobile,
			EntityType.Builder.<AutomobileEntity>of((type, level) -> new AutomobileEntity(level), MobCategory.MISC)
				.sized(1f, 1f).build(automobile)));
		ResourceKey<EntityType<?>> hitbox = ResourceKey.create(Registries.ENTITY_TYPE, rl("hitbox"));
		HITBOX_ENTITY.set(Registry.register(BuiltInRegistries.ENTITY_TYPE, hitbox,
			EntityType.Builder.<HitboxEntity>createNothing(MobCategory.MISC).noSave().build(hitbox)));
		AutomobilityBlocks.init();
		AutomobilityItems.init();
		AutomobilitySounds.init();
		// ExtendedScreenHandlerType sends the OpeningData through its STREAM_CODEC when the menu
		// opens, so the client-side GarageScreenHandler is built from the same data as the
		// server's.
		GARAGE_SCREEN.set(Registry.register(BuiltInRegistries.MENU, rl("garage"),
			new ExtendedScreenHandlerType<>(GarageScreenHandler::new, GarageScreenHandler.OpeningData.STREAM_CODEC)));
		NewVehiclePrefabs.register();

		// Both admin policy files are read here, once, before any networking is started.
		VehicleEnginePolicy.load();
		VehicleUnattendedLightPolicy.load();
		// Storage and engine swaps are offered only while no engine-owning mod is present.
		FabricLoader loader = FabricLoader.getInstance();
		// Either mod id on its own is enough to mark the integration as present; the check runs
		// once and isn't repeated later.
		GarageService.setEngineIntegrationPresent(loader.isModLoaded("pumps_and_pistons") || loader.isModLoaded("powerworks"));

		FabricCoreContentServer.initialize();
		FabricMx5Server.initialize();
		FabricGarageServer.initialize();
		// These two ids have to match the receivers that AutomobilityClient registers with
		// ClientPackets, or the client ignores the packets.
		CommonPackets.registerClientbound(rl("vehicle_action_result"));
		CommonPackets.registerClientbound(rl("vehicle_unattended_lights_state"));
		VehicleAccessPackets.init();
		VehicleControlPackets.init();
		// Networking for the entity itself is set up only after its type has been registered
		// above.
		AutomobileEntity.initNetworking();
		VehicleUnattendedLightPackets.initServer();
		GarageOwnerBootstrap.initialize();
	}
}
