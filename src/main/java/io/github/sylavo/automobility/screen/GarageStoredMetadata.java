/*
 * Reads frame, wheels and engine identifiers plus a driving mode id from a tag, then resolves the
 * identifiers into GarageService.Components. Both steps return null instead of throwing on bad
 * data: read for a null tag or any identifier that fails to parse, resolve for any identifier
 * absent from its registry or an incomplete component set.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.entity.GarageService;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record GarageStoredMetadata(Identifier frame, Identifier wheels, Identifier engine, int drivingMode) {
	public static GarageStoredMetadata read(CompoundTag raw) {
		if (raw == null) {
			return null;
		}
		var frame = Identifier.tryParse(raw.getStringOr("frame", ""));
		var wheels = Identifier.tryParse(raw.getStringOr("wheels", ""));
		var engine = Identifier.tryParse(raw.getStringOr("engine", ""));
		if (frame == null || wheels == null || engine == null) {
			return null;
		}
		// The mode id round-trips through VehicleDrivingMode.fromId, so the record holds the id
		// fromId maps the stored number to; an absent key reads as 0.
		return new GarageStoredMetadata(frame, wheels, engine,
			VehicleDrivingMode.fromId(raw.getIntOr("vehicleDrivingMode", 0)).id());
	}

	public GarageService.Components resolve(RegistryAccess registries) {
		// lookupOrThrow throws if the registry itself is missing; only a missing entry leads to
		// null.
		var frame = registries.lookupOrThrow(AutomobileFrame.REGISTRY)
			.get(ResourceKey.create(AutomobileFrame.REGISTRY, this.frame));
		var wheels = registries.lookupOrThrow(AutomobileWheel.REGISTRY)
			.get(ResourceKey.create(AutomobileWheel.REGISTRY, this.wheels));
		var engine = registries.lookupOrThrow(AutomobileEngine.REGISTRY)
			.get(ResourceKey.create(AutomobileEngine.REGISTRY, this.engine));
		if (frame.isEmpty() || wheels.isEmpty() || engine.isEmpty()) {
			return null;
		}
		var components = new GarageService.Components(frame.get(), wheels.get(), engine.get());
		return components.complete() ? components : null;
	}
}
