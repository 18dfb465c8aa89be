// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the client's configuration phase, handing over to play.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
	/** Starts configuration: announces the channels this client receives (none without the mods). */
	public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, boolean modded) {
		super(minecraft, connection, modded);
		if (modded) ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart(this, minecraft);
		send(modded ? new ChannelsPacket(ClientConfigurationNetworking.getGlobalReceivers(), ClientPlayNetworking.getGlobalReceivers())
				: new ChannelsPacket(Set.of(), Set.of()));
	}

	@Override
	public ConnectionProtocol protocol() { return ConnectionProtocol.CONFIGURATION; }

	@Override
	public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
		if (modded) ClientConfigurationNetworking.receive(this, minecraft, packet.payload());
	}

	public void handleConfigurationFinished(ClientboundFinishConfigurationPacket packet) {
		if (modded) ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(this, minecraft);
		new ClientPacketListener(minecraft, connection, modded);
		send(new ServerboundFinishConfigurationPacket());
		if (modded) send(new ChannelsPacket(Set.of(), ClientPlayNetworking.getGlobalReceivers()));
	}

	@Override
	public void onDisconnect(Component reason) {
		if (modded) ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(this, minecraft);
		ClientPacketListener.onDisconnected.accept(reason);
	}
}
