// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection and the entities its player tracks.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ChannelsPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
	public ServerPlayer player;
	private final Consumer<ServerPlayer> leave;
	private Vec3 sentPosition;
	private float sentYRot, sentXRot;
	private boolean riding;
	private long sentChunk = Long.MIN_VALUE;

	public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, Consumer<ServerPlayer> leave) {
		super(server, connection);
		this.player = player;
		this.leave = leave;
		player.connection = this;
	}

	void start() {
		ServerPlayConnectionEvents.INIT.invoker().onPlayInit(this, server);
		send(new ClientboundLoginPacket(player.getId(), player.getUUID(), player.getPlainName(), player.level().dimension()));
		send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, player.gameMode().getId()));
		sendCommands();
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(this, sender(), server);
	}

	@Override
	public ConnectionProtocol protocol() { return ConnectionProtocol.PLAY; }

	/**
	 * Always true here; Minecraft's refuses most packets while the player is being moved back to
	 * configuration.
	 */
	public boolean shouldHandleMessage(Packet<?> packet) {
		return true;
	}

	/** Sends the command tree this player may use, as after joining or a permission change. */
	public void sendCommands() {
		send(ClientboundCommandsPacket.of(server.getCommands().getDispatcher().getRoot(), player.createCommandSourceStack()));
	}

	public void handleChatCommand(ServerboundChatCommandPacket packet) {
		// Runs the command at once, without the thread switch and text checks Minecraft's handler
		// does first.
		server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
	}

	public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
		AbstractContainerMenu menu = player.containerMenu;
		if (menu.containerId == packet.containerId() && menu.stillValid(player) && menu.clickMenuButton(player, packet.buttonId())) menu.broadcastChanges();
	}

	public void handleContainerClick(ServerboundContainerClickPacket packet) {
		AbstractContainerMenu menu = player.containerMenu;
		// No state id or slot index check here; Minecraft's ignores bad slots and resends full
		// contents after a stale click.
		if (menu.containerId != packet.containerId() || !menu.stillValid(player)) return;
		menu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
		menu.broadcastChanges();
	}

	public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
		// Dismounts at once; Minecraft's handler only records the input and the sneak flag.
		if (packet.shift() && player.isPassenger()) player.stopRiding();
	}

	public void handleContainerClose(ServerboundContainerClosePacket packet) {
		if (player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
	}

	@Override
	public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
		ServerPlayNetworking.receive(this, server, packet.payload());
	}

	/** A modded client announces its play channels again once play starts. */
	@Override
	public void handleChannels(ChannelsPacket packet) {
		super.handleChannels(packet);
		if (!packet.play().isEmpty()) ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(this, sender(), server, new ArrayList<>(packet.play()));
	}

	/** The client follows its player's chunk; a player moved on the server (teleported, dismounted...) without riding is told where it is. */
	void syncOwnPosition() {
		int chunkX = (int) Math.floor(player.getX()) >> 4, chunkZ = (int) Math.floor(player.getZ()) >> 4;
		if (ChunkPos.pack(chunkX, chunkZ) != sentChunk) {
			sentChunk = ChunkPos.pack(chunkX, chunkZ);
			send(new ClientboundSetChunkCacheCenterPacket(chunkX, chunkZ));
		}
		boolean dismounted = riding;
		riding = player.isPassenger();
		if (riding || !dismounted && player.position().equals(sentPosition) && player.getYRot() == sentYRot && player.getXRot() == sentXRot) return;
		sentPosition = player.position();
		sentYRot = player.getYRot();
		sentXRot = player.getXRot();
		send(new ClientboundPlayerPositionPacket(sentPosition, sentYRot, sentXRot));
	}

	public boolean isTracking(Entity entity) {
		return server.getConnection().getEntityTracker().isTracking(this, entity);
	}

	@Override
	public void onDisconnect(Component reason) {
		server.getConnection().getEntityTracker().remove(this);
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
		leave.accept(player);
	}
}
