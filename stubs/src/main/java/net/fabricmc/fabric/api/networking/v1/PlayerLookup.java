// Stand-in for Fabric API's PlayerLookup: the players whose connection tracks an entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
	private PlayerLookup() {}

	public static Collection<ServerPlayer> tracking(Entity entity) {
		MinecraftServer server = entity.level().getServer();
		List<ServerPlayer> players = new ArrayList<>();
		// A client level gives an empty list here; Fabric API throws IllegalArgumentException.
		if (server == null) return players;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.connection != null && player.connection.isTracking(entity)) players.add(player);
		}
		return players;
	}
}
