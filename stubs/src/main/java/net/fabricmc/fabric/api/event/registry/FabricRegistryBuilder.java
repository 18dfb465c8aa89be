// Stand-in for Fabric API's FabricRegistryBuilder: makes a mod's own registry and adds it to the root registry.
package net.fabricmc.fabric.api.event.registry;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class FabricRegistryBuilder<T> {
	private final ResourceKey<Registry<T>> key;

	private FabricRegistryBuilder(ResourceKey<Registry<T>> key) {
		this.key = key;
	}

	public static <T> FabricRegistryBuilder<T> createSimple(ResourceKey<Registry<T>> key) {
		return new FabricRegistryBuilder<>(key);
	}

	/** Fails when a registry of that id already exists. */
	public MappedRegistry<T> buildAndRegister() {
		if (BuiltInRegistries.REGISTRY.containsKey(key.identifier())) throw new IllegalStateException("Registry " + key.identifier() + " already exists");
		return (MappedRegistry<T>) BuiltInRegistries.create(key);
	}
}
