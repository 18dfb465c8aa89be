// Stand-in for Minecraft's CommandSourceStack: who runs a command, their permission level, and replies.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, int permissionLevel, MinecraftServer server) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    /** The player running the command, or null for the server or a command block. */
    public net.minecraft.server.level.ServerPlayer getPlayer() { return source instanceof net.minecraft.server.level.ServerPlayer player ? player : null; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * broadcastToAdmins is ignored here; Minecraft also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
}
