// Stand-in for Minecraft's ServerConnectionListener: the server's open connections, ticked with the server.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerConnectionListener {
	private final MinecraftServer server;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	/**
	 * Entity tracking is kept here; in Minecraft it belongs to each level's ChunkMap.
	 */
	private final EntityTracker entityTracker;

	public ServerConnectionListener(MinecraftServer server) {
		this.server = server;
		this.entityTracker = new EntityTracker(server);
	}

	public EntityTracker getEntityTracker() { return entityTracker; }

	/** After the levels ticked: sends entity changes and starts or stops tracking (see EntityTracker). */
	public void broadcastChanges() { entityTracker.tick(); }

	/** Takes the server's end of a new link into the configuration phase. */
	public void accept(Connection connection, Function<Connection, ServerPlayer> join, Consumer<ServerPlayer> leave) {
		connections.add(connection);
		new ServerConfigurationPacketListenerImpl(server, connection, join, leave);
	}

	/** Handles what each connection received and ticks its listener; closed connections are dropped. */
	public void tick() {
		for (Connection connection : connections) connection.tick();
		// Closed connections are only dropped; Minecraft's tick also calls handleDisconnection on
		// each.
		connections.removeIf(connection -> !connection.isConnected());
	}

	public void stop() {
		for (Connection connection : connections) connection.disconnect(Component.literal("Server closed"));
		connections.clear();
	}
}
