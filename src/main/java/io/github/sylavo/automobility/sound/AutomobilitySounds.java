/*
 * Registers the car sound events as static fields when the class is first touched, and calling the
 * empty init() triggers that. Each event id is the given name in the mod's namespace. Each event
 * uses a variable range, so how far it can be heard follows the volume it is played at.
 */
package io.github.sylavo.automobility.sound;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.util.Registered;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Sound events, registered when this class initializes. */
public final class AutomobilitySounds {
	public static final Registered<SoundEvent> SKID = register("entity.automobile.skid");
	public static final Registered<SoundEvent> VEHICLE_SIGNAL_TICK = register("entity.automobile.signal_tick");
	public static final Registered<SoundEvent> VEHICLE_SIGNAL_TOCK = register("entity.automobile.signal_tock");
	public static final Registered<SoundEvent> IGNITION = register("entity.automobile.ignition");
	public static final Registered<SoundEvent> IGNITION_ELECTRIC = register("entity.automobile.ignition_electric");

	private AutomobilitySounds() {}

	public static void init() {}

	private static Registered<SoundEvent> register(String name) {
		Identifier id = Automobility.rl(name);
		// The same identifier names both the registry entry and the event itself.
		return Registered.of(Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id)));
	}
}
