// Stand-in for Fabric API's ClientTickEvents: listener lists fired before and after each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	private ClientTickEvents() {}

	public static final Event<StartTick> START_CLIENT_TICK = new Event<>(l -> c -> l.forEach(x -> x.onStartTick(c)));
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>(l -> c -> l.forEach(x -> x.onEndTick(c)));

	public interface StartTick { void onStartTick(Minecraft client); }
	public interface EndTick { void onEndTick(Minecraft client); }
}
