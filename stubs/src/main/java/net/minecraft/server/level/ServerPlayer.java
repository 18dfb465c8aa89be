// Stand-in for Minecraft's ServerPlayer: the server's player, with its connection, game mode, menus and saved data.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerPlayer extends Player implements net.minecraft.commands.CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public GameType gameMode() { return gameMode; }
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        // Only the field changes and the client is told; Minecraft's ServerPlayer also updates the
        // abilities and, for spectator mode, makes the player dismount.
        gameMode = mode;
        send(new net.minecraft.network.protocol.game.ClientboundGameEventPacket(net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.getId()));
        return true;
    }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean mayBuild() { return !gameMode.isBlockPlacingRestricted(); }

    // messages
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { send(new ClientboundSystemChatPacket(message, overlay)); }
    @Override public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel(), server);
    }
    /** The integrated server's host (its in-memory client) may run every command; others none (there is no ops list). */
    public int permissionLevel() {
        return connection != null && connection.getConnection().isMemoryConnection() ? Commands.LEVEL_OWNERS : Commands.LEVEL_ALL;
    }

    // menus
    /** Sets up the inventory menu once the player is placed: its contents go to the client. */
    public void initInventoryMenu() { initMenu(inventoryMenu); }
    private void initMenu(AbstractContainerMenu menu) { menu.setSynchronizer(synchronizer); }
    /** Opens the provider's menu and tells the client; an extended provider's opening data is encoded with its menu type's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        byte[] data = null;
        // The opening data rides on this stub's open-screen packet; Minecraft's packet holds only
        // the id, type and title, and Fabric API sends the data in a packet of its own.
        if (provider instanceof ExtendedScreenHandlerFactory<?> extended && menu.getType() instanceof ExtendedScreenHandlerType type) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            type.getPacketCodec().encode(buf, extended.getScreenOpeningData(this));
            data = new byte[buf.readableBytes()];
            buf.readBytes(data);
        }
        send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), data));
        initMenu(menu);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() {
        send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }
    private void send(Packet<?> packet) { if (connection != null) connection.send(packet); }

    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            send(new ClientboundContainerSetContentPacket(menu.containerId, menu.getStateId(), List.copyOf(items), carried));
            for (int i = 0; i < data.length; i++) send(new ClientboundContainerSetDataPacket(menu.containerId, i, data[i]));
        }
        @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.getStateId(), slot, stack));
        }
        @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) { send(new ClientboundSetCursorItemPacket(stack)); }
        @Override public void sendDataChange(AbstractContainerMenu menu, int id, int value) { send(new ClientboundContainerSetDataPacket(menu.containerId, id, value)); }
    };

    @Override public void tick() {
        super.tick();
        // Menu validity goes unchecked; Minecraft's ServerPlayer also closes a menu whose
        // stillValid turns false, such as when the player walks away from its block.
        if (!isRemoved()) containerMenu.broadcastChanges();
    }

    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (isPassenger() && level == level()) stopRiding();
        return super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gameMode = GameType.byId(input.getIntOr("playerGameType", gameMode.getId()));
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("playerGameType", gameMode.getId());
        output.putString("Dimension", level().dimension().identifier().toString());
    }
}
