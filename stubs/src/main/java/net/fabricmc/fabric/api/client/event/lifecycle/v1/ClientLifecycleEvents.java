// Stand-in for Fabric API's ClientLifecycleEvents: the listener list fired as the client stops.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
	private ClientLifecycleEvents() {}

	public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(l -> c -> l.forEach(x -> x.onClientStopping(c)));

	public interface ClientStopping { void onClientStopping(Minecraft client); }
}
