// Stand-in for Fabric API's ClientPlayConnectionEvents: listener lists for the client's play connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
	private ClientPlayConnectionEvents() {}

	public static final Event<Init> INIT = new Event<>(l -> (h, c) -> l.forEach(x -> x.onPlayInit(h, c)));
	public static final Event<Join> JOIN = new Event<>(l -> (h, p, c) -> l.forEach(x -> x.onPlayReady(h, p, c)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, c) -> l.forEach(x -> x.onPlayDisconnect(h, c)));

	public interface Init { void onPlayInit(ClientPacketListener handler, Minecraft client); }
	public interface Join { void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client); }
	public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
