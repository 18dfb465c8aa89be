// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: runs the configuration tasks in order, then starts play.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Function;
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements FabricServerConfigurationPacketListenerImpl {
	private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
	private final Function<Connection, ServerPlayer> join;
	private final Consumer<ServerPlayer> leave;
	private ConfigurationTask currentTask;
	private boolean started;

	/**
	 * join creates and places the player once configuration is done; leave removes it when its play connection closes.
	 * The server's channels are announced at once; configuration starts when the client's announcement arrives.
	 */
	public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, Function<Connection, ServerPlayer> join, Consumer<ServerPlayer> leave) {
		super(server, connection);
		this.join = join;
		this.leave = leave;
		send(new ChannelsPacket(ServerConfigurationNetworking.getGlobalReceivers(), ServerPlayNetworking.getGlobalReceivers()));
	}

	@Override
	public ConnectionProtocol protocol() { return ConnectionProtocol.CONFIGURATION; }

	@Override
	public void handleChannels(ChannelsPacket packet) {
		super.handleChannels(packet);
		if (started) return;
		started = true;
		ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(this, server);
		startNextTask();
	}

	@Override
	public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
		ServerConfigurationNetworking.receive(this, server, packet.payload());
	}

	@Override
	public void addTask(ConfigurationTask task) { tasks.add(task); }

	@Override
	public void completeTask(ConfigurationTask.Type type) {
		ConfigurationTask.Type current = currentTask == null ? null : currentTask.type();
		if (!type.equals(current)) throw new IllegalStateException("Unexpected request for task finish, current task: " + current + ", requested: " + type);
		currentTask = null;
		startNextTask();
	}

	private void startNextTask() {
		// Returns quietly while a task is still running, where Minecraft's throws
		// IllegalStateException.
		if (currentTask != null || !connection.isConnected()) return;
		currentTask = tasks.poll();
		// Sends the finish packet itself once the queue runs dry; in Minecraft a join-world task
		// queued last sends it.
		if (currentTask == null) send(new ClientboundFinishConfigurationPacket());
		else currentTask.start(this::send);
	}

	public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) {
		if (!started || currentTask != null || !tasks.isEmpty()) {
			disconnect(Component.literal("Configuration finished out of order"));
			return;
		}
		ServerGamePacketListenerImpl game = new ServerGamePacketListenerImpl(server, connection, join.apply(connection), leave);
		game.start();
	}

	@Override
	public void onDisconnect(Component reason) {
		ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(this, server);
	}
}
