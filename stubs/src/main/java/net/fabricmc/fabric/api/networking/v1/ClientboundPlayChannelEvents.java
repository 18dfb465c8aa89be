// Stand-in for Fabric API's ClientboundPlayChannelEvents: fired on the server when a client announces the play channels it receives.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientboundPlayChannelEvents {
	private ClientboundPlayChannelEvents() {}

	public static final Event<Register> REGISTER = new Event<>(l -> (h, p, s, c) -> l.forEach(x -> x.onChannelRegister(h, p, s, c)));

	public interface Register { void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server, List<Identifier> channels); }
}
