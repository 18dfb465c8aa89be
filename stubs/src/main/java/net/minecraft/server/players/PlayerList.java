// Stand-in for Minecraft's PlayerList: the players on the server, placed on join and saved to <uuid>.dat on leave.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<ServerPlayer> connected = Collections.newSetFromMap(new IdentityHashMap<>());

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Creates the player, reads its saved data (or puts it at the spawn point), and adds it to its level; its inventory menu is set up once its connection is there (tick). */
    public ServerPlayer placeNewPlayer(String name) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, offlineUuid(name), name);
        // A player without saved data lands at a fixed point here, not at the level's spawn as in
        // Minecraft.
        if (playerIo.load(player).isEmpty()) player.snapTo(0.5, ServerLevel.GROUND_Y, 0.5, 0.0F, 0.0F);
        level.addNewPlayer(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        return player;
    }

    /** Sets up the inventory menu of each player whose play connection has just started. */
    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) if (player.connection != null && connected.add(player)) player.initInventoryMenu();
    }

    /** Saves and removes a leaving player; a rider gets off first. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        player.stopRiding();
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        connected.remove(player);
    }

    protected void save(ServerPlayer player) { playerIo.save(player); }
    public void saveAll() { for (ServerPlayer player : List.copyOf(players)) save(player); }
    public void removeAll() { for (ServerPlayer player : List.copyOf(players)) remove(player); }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
}
