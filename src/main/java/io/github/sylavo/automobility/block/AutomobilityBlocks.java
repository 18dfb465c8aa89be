/*
 * Registers the garage and the assembler as two GarageBlock instances with default properties,
 * each under its own key, and keeps them as Registered handles.
 */
package io.github.sylavo.automobility.block;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.util.Registered;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The garage blocks, registered when this class initializes. Only the assembler builds catalog cars. */
public final class AutomobilityBlocks {
	public static final Registered<Block> GARAGE = register("garage");
	public static final Registered<Block> AUTOMOBILE_ASSEMBLER = register("automobile_assembler");

	private AutomobilityBlocks() {}

	/**
	 * The body is empty; calling it loads the class, which runs both field registrations in
	 * declaration order.
	 */
	public static void init() {}

	private static Registered<Block> register(String name) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Automobility.rl(name));
		// setId is given the same key the block is registered under.
		return Registered.of(Registry.register(BuiltInRegistries.BLOCK, key,
			new GarageBlock(BlockBehaviour.Properties.of().setId(key))));
	}
}
