// Stand-in for Fabric API's ClientConfigurationConnectionEvents: listener lists for the client's configuration phase.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

public final class ClientConfigurationConnectionEvents {
	private ClientConfigurationConnectionEvents() {}

	public static final Event<Start> START = new Event<>(l -> (h, c) -> l.forEach(x -> x.onConfigurationStart(h, c)));
	public static final Event<Complete> COMPLETE = new Event<>(l -> (h, c) -> l.forEach(x -> x.onConfigurationComplete(h, c)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, c) -> l.forEach(x -> x.onConfigurationDisconnect(h, c)));

	public interface Start { void onConfigurationStart(ClientConfigurationPacketListenerImpl handler, Minecraft client); }
	public interface Complete { void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client); }
	public interface Disconnect { void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client); }
}
