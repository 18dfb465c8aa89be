// Stand-in for Minecraft's Commands: the server's dispatcher, filled through Fabric's registration event.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class Commands {
    public static final int LEVEL_ALL = 0, LEVEL_GAMEMASTERS = 2, LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only gamemode and time set are built here, beside what Fabric's callback adds; Minecraft
     * registers its full command set.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(hasPermission(LEVEL_GAMEMASTERS));
        for (GameType type : GameType.values()) gamemode.then(literal(type.getName()).executes(c -> {
            ServerPlayer player = c.getSource().getPlayer();
            if (player == null || !player.setGameMode(type)) return 0;
            c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + type.getName()), true);
            return 1;
        }));
        dispatcher.register(gamemode);
        LiteralArgumentBuilder<CommandSourceStack> set = literal("set");
        for (String name : new String[] {"day", "noon", "night", "midnight"}) {
            long time = switch (name) { case "day" -> 1000L; case "noon" -> 6000L; case "night" -> 13000L; default -> 18000L; };
            set.then(literal(name).executes(c -> {
                c.getSource().getServer().getAllLevels().forEach(level -> level.setDayTime(time));
                c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                return 1;
            }));
        }
        dispatcher.register(literal("time").requires(hasPermission(LEVEL_GAMEMASTERS)).then(set));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (with or without the leading slash); failures are sent back to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // The line up to the failure (its last ten characters), the rest, and where it failed.
                String in = e.getInput();
                int cursor = Math.min(in.length(), e.getCursor());
                source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + in.substring(Math.max(0, cursor - 10), cursor)
                    + in.substring(cursor) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }

    public enum CommandSelection { INTEGRATED }
}
