// Stand-in for Minecraft's ClientPacketListener: the client's play connection; keeps the client's copies of tracked entities.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
	/** Set by the console: the client's connection closed (in either phase), with the reason; level and player are gone. */
	public static Consumer<Component> onDisconnected = reason -> {};
	private final PacketProcessor packetProcessor = new PacketProcessor(Thread.currentThread());
	private CommandDispatcher<Object> commands = new CommandDispatcher<>();

	public ClientPacketListener(Minecraft minecraft, Connection connection, boolean modded) {
		super(minecraft, connection, modded);
		if (modded) ClientPlayConnectionEvents.INIT.invoker().onPlayInit(this, minecraft);
	}

	@Override
	public ConnectionProtocol protocol() { return ConnectionProtocol.PLAY; }

	public ClientLevel getLevel() { return minecraft.level; }

	public CommandDispatcher<Object> getCommands() { return commands; }

	public void sendCommand(String command) { send(new ServerboundChatCommandPacket(command)); }

	public void handleCommands(ClientboundCommandsPacket packet) {
		commands = new CommandDispatcher<>();
		for (CommandNode<Object> node : packet.root().getChildren()) commands.getRoot().addChild(node);
	}

	/** Makes the client's level, player and game mode. */
	public void handleLogin(ClientboundLoginPacket packet) {
		// Uses the built-in registries, unlike Minecraft, which uses the registries received
		// during configuration.
		ClientLevel level = new ClientLevel(packet.dimension(), RegistryAccess.BUILTIN, new TickRateManager());
		LocalPlayer player = new LocalPlayer(minecraft, level, this, packet.uuid(), packet.name());
		player.setId(packet.playerId());
		level.addEntity(player);
		minecraft.level = level;
		minecraft.player = player;
		minecraft.gameMode = new MultiPlayerGameMode(this);
		if (modded) ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, sender(), minecraft);
	}

	@Override
	public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
		if (modded) ClientPlayNetworking.receive(this, minecraft, packet.payload());
	}

	public void handleBlockUpdate(net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket packet) {
		// Sets the block directly with flags 3, unlike Minecraft, which calls
		// setServerVerifiedBlockState.
		if (getLevel() != null) getLevel().setBlock(packet.pos(), packet.blockState(), 3);
	}

	public void handleGameEvent(net.minecraft.network.protocol.game.ClientboundGameEventPacket packet) {
		// Only the game mode change is handled, while Minecraft's also covers rain, respawn
		// screens and other events.
		if (packet.event() == net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE && minecraft.player != null)
			minecraft.player.setGameMode(net.minecraft.world.level.GameType.byId((int) packet.param()));
	}

	public void handleSystemChat(net.minecraft.network.protocol.game.ClientboundSystemChatPacket packet) {
		if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content()); else minecraft.gui.addChatMessage(packet.content());
	}

	public void handleSoundEvent(net.minecraft.network.protocol.game.ClientboundSoundPacket packet) {
		// Uses an unseeded random, unlike Minecraft, which plays the sound with the seed sent in
		// the packet.
		minecraft.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(packet.sound().location(), packet.source(),
			packet.volume(), packet.pitch(), net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom(), false, 0,
			net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR, packet.x(), packet.y(), packet.z(), false));
	}

	/** Builds the menu (an extended type from its decoded opening data) and opens its screen. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void handleOpenScreen(net.minecraft.network.protocol.game.ClientboundOpenScreenPacket packet) {
		if (minecraft.player == null) return;
		if (packet.type() instanceof net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType ext && packet.data() != null) {
			var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(packet.data()), getLevel().registryAccess());
			var menu = ext.create(packet.containerId(), minecraft.player.getInventory(), ext.getPacketCodec().decode(buf));
			net.minecraft.client.gui.screens.MenuScreens.create((net.minecraft.world.inventory.MenuType) ext, minecraft, menu, packet.title());
		} else {
			net.minecraft.client.gui.screens.MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title());
		}
	}

	private net.minecraft.world.inventory.AbstractContainerMenu menu(int containerId) {
		var player = minecraft.player;
		if (player == null) return null;
		if (containerId == 0) return player.inventoryMenu;
		return player.containerMenu.containerId == containerId ? player.containerMenu : null;
	}

	public void handleContainerContent(net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket packet) {
		var menu = menu(packet.containerId());
		if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carried());
	}

	public void handleContainerSetSlot(net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket packet) {
		var menu = menu(packet.containerId());
		if (menu != null && packet.slot() >= 0 && packet.slot() < menu.slots.size()) menu.setItem(packet.slot(), packet.stateId(), packet.item());
	}

	public void handleContainerSetData(net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket packet) {
		var menu = menu(packet.containerId());
		if (menu != null) menu.setData(packet.id(), packet.value());
	}

	public void handleSetCursorItem(net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket packet) {
		if (minecraft.player != null) minecraft.player.containerMenu.setCarried(packet.contents());
	}

	public void handleContainerClose(net.minecraft.network.protocol.game.ClientboundContainerClosePacket packet) {
		if (minecraft.player == null || minecraft.player.containerMenu.containerId != packet.containerId()) return;
		minecraft.gui.setScreen(null);
		minecraft.player.containerMenu = minecraft.player.inventoryMenu;
	}

	public void handleAddEntity(ClientboundAddEntityPacket packet) {
		ClientLevel level = getLevel();
		Entity entity = level == null ? null : packet.type().create(level, EntitySpawnReason.LOAD);
		if (entity == null) return;
		entity.setId(packet.id());
		entity.setUUID(packet.uuid());
		entity.snapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
		entity.getPositionCodec().setBase(packet.position());
		if (packet.data() != null) entity.getEntityData().assignValues(packet.data());
		// Minecraft also calls the entity's recreateFromPacket before adding it, which applies
		// motion and head rotation; this does not.
		level.addEntity(entity);
		if (modded) ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level);
	}

	public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
		ClientLevel level = getLevel();
		if (level == null) return;
		for (int id : packet.entityIds()) {
			Entity entity = level.getEntity(id);
			if (entity == null) continue;
			if (modded) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level);
			level.removeEntity(id);
			entity.setRemoved(Entity.RemovalReason.DISCARDED);
		}
	}

	public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
		Entity entity = getLevel() == null ? null : getLevel().getEntity(packet.id());
		if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
	}

	public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
		Entity vehicle = getLevel() == null ? null : getLevel().getEntity(packet.vehicle());
		if (vehicle == null) return;
		for (Entity rider : vehicle.getPassengers()) if (!packet.passengers().contains(rider.getId())) rider.stopRiding();
		for (int id : packet.passengers()) {
			Entity rider = getLevel().getEntity(id);
			if (rider != null && rider.getVehicle() != vehicle) rider.startRiding(vehicle, true, false);
		}
	}

	public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
		Entity player = minecraft.player;
		// Sends no teleport confirmation back, unlike Minecraft, which answers with an
		// accept-teleportation packet and applies the packet's relative flags.
		if (player != null && !player.isPassenger()) player.snapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
	}

	public void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet) {
		if (getLevel() != null) getLevel().getChunkSource().updateViewCenter(packet.x(), packet.z());
	}

	public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
		PacketUtils.ensureRunningOnSameThread(packet, this, packetProcessor);
		Entity entity = getLevel().getEntity(packet.id());
		if (entity != null) place(entity, packet.position(), entity.getYRot(), entity.getXRot());
	}

	/** An entity this client controls only takes the new base for later relative moves. */
	public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
		PacketUtils.ensureRunningOnSameThread(packet, this, packetProcessor);
		Entity entity = getLevel().getEntity(packet.id());
		if (entity == null) return;
		if (entity.isControlledByLocalInstance()) entity.getPositionCodec().setBase(packet.position().endPosition());
		else {
			place(entity, packet.position().endPosition(), packet.position().yRot(), packet.position().xRot());
			entity.setOnGround(packet.onGround());
		}
	}

	public void handleMoveEntity(ClientboundMoveEntityPacket packet) {
		PacketUtils.ensureRunningOnSameThread(packet, this, packetProcessor);
		Entity entity = packet.getEntity(getLevel());
		if (entity == null) return;
		Vec3 position = packet.hasPosition() ? entity.getPositionCodec().decode(packet.getXa(), packet.getYa(), packet.getZa()) : entity.getPositionCodec().getBase();
		if (entity.isControlledByLocalInstance()) entity.getPositionCodec().setBase(position);
		else {
			place(entity, position, packet.hasRotation() ? packet.getYRot() : entity.getYRot(), packet.hasRotation() ? packet.getXRot() : entity.getXRot());
			entity.setOnGround(packet.isOnGround());
		}
	}

	/**
	 * Sets position and rotation at once, unlike Minecraft, which moves entities that are not
	 * controlled locally toward the new place over a few ticks.
	 */
	private static void place(Entity entity, Vec3 position, float yRot, float xRot) {
		entity.getPositionCodec().setBase(position);
		entity.setPos(position);
		entity.setYRot(yRot);
		entity.setXRot(xRot);
	}

	@Override
	public void onDisconnect(Component reason) {
		if (modded) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
		if (minecraft.player != null && minecraft.player.connection == this) {
			minecraft.player = null;
			minecraft.level = null;
			minecraft.gameMode = null;
		}
		onDisconnected.accept(reason);
	}
}
