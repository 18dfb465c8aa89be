// Stand-in for Fabric API's ServerConfigurationConnectionEvents: listener lists for a connection's configuration phase.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
	private ServerConfigurationConnectionEvents() {}

	public static final Event<Configure> CONFIGURE = new Event<>(l -> (h, s) -> l.forEach(x -> x.onSendConfiguration(h, s)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, s) -> l.forEach(x -> x.onConfigureDisconnect(h, s)));

	public interface Configure { void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server); }
	public interface Disconnect { void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server); }
}
