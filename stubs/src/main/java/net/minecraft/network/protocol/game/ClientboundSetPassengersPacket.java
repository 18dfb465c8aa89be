// Stand-in for Minecraft's ClientboundSetPassengersPacket: who rides a tracked vehicle now.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundSetPassengersPacket(int vehicle, List<Integer> passengers) implements Packet<ClientPacketListener> {
	public ClientboundSetPassengersPacket(Entity vehicle) {
		this(vehicle.getId(), vehicle.getPassengers().stream().map(Entity::getId).toList());
	}

	@Override
	public void handle(ClientPacketListener listener) {
		listener.handleSetEntityPassengersPacket(this);
	}
}
