// Stand-in for Fabric API's ServerPlayConnectionEvents: listener lists for a player's play connection.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
	private ServerPlayConnectionEvents() {}

	public static final Event<Init> INIT = new Event<>(l -> (h, s) -> l.forEach(x -> x.onPlayInit(h, s)));
	public static final Event<Join> JOIN = new Event<>(l -> (h, p, s) -> l.forEach(x -> x.onPlayReady(h, p, s)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, s) -> l.forEach(x -> x.onPlayDisconnect(h, s)));

	public interface Init { void onPlayInit(ServerGamePacketListenerImpl handler, MinecraftServer server); }
	public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
	public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
