/*
 * Registers the /momentum command tree with Brigadier through the Fabric command callback. The
 * bare command and status show the config's on/off switch, driving preset and cruise switch to
 * anyone. Reload, sync, driving and preset need gamemaster permission. Config changes reach
 * players through the gameplay config sync, and the number of recipients is echoed back. A refused
 * driving model change is reported as needing all loaded cars parked.
 */
package io.github.obredor.momentum.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.github.obredor.momentum.MomentumDrivingModel;
import io.github.obredor.momentum.config.MomentumConfig;
import io.github.obredor.momentum.network.GameplayConfigSync;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class MomentumCommands {
    private MomentumCommands() {}

    public static void register() {
        // Permission checks sit on each sub-literal, so the bare command and status stay open to
        // all while every other branch is gated.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
            Commands.literal("momentum")
                .executes(MomentumCommands::status)
                .then(Commands.literal("status").executes(MomentumCommands::status))
                .then(Commands.literal("reload")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(MomentumCommands::reload))
                .then(Commands.literal("sync")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(MomentumCommands::sync))
                .then(Commands.literal("driving")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("original").executes(c -> driving(c, false)))
                    .then(Commands.literal("extended").executes(c -> driving(c, true))))
                .then(Commands.literal("preset")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(preset("touring", MomentumConfig.DrivingPreset.TOURING))
                    .then(preset("balanced", MomentumConfig.DrivingPreset.BALANCED))
                    .then(preset("sport", MomentumConfig.DrivingPreset.SPORT)))));
    }

    /**
     * Builds one preset sub-literal whose lambda captures its own enum constant, so each literal
     * applies only its preset.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> preset(String literal, MomentumConfig.DrivingPreset preset) {
        return Commands.literal(literal).executes(context -> applyPreset(context, preset));
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        MomentumConfig config = MomentumConfig.get();
        context.getSource().sendSuccess(() -> Component.translatable(
            "command.momentum.status", toggle(config.enabled), Component.translatable(presetKey(config.drivingPreset)),
            toggle(config.cruise.enabled)), false);
        // Brigadier counts the returned 1 as one successful execution.
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        MomentumDrivingModel.ReloadResult result = MomentumDrivingModel.reload(context.getSource().getServer(), true);
        int recipients = result.recipients();
        // A blocked model change is sent as a failure, yet the success line still follows because
        // the other settings did reload.
        if (result.modelChangeBlocked()) context.getSource().sendFailure(Component.translatableWithFallback(
            "command.momentum.reload.model_blocked",
            "Other settings reloaded; driving model unchanged. Park all loaded cars before changing it."
        ));
        context.getSource().sendSuccess(() -> Component.translatable("command.momentum.reload.success", recipients), false);
        return 1;
    }

    /**
     * Pushes the current config to players without reloading or editing it first.
     */
    private static int sync(CommandContext<CommandSourceStack> context) {
        int recipients = GameplayConfigSync.sendToAll(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.translatable("command.momentum.sync.success", recipients), false);
        return 1;
    }

    private static int driving(CommandContext<CommandSourceStack> context, boolean extended) {
        // A false result means the model stayed as it was, and returning 0 tells Brigadier the
        // command failed.
        if (!MomentumDrivingModel.change(context.getSource().getServer(), extended)) {
            context.getSource().sendFailure(Component.translatableWithFallback(
                "command.momentum.driving.moving", "Park all loaded cars before changing the driving model."));
            return 0;
        }
        // The true flag broadcasts this reply to other operators and the log, unlike the other
        // replies here.
        context.getSource().sendSuccess(() -> Component.translatableWithFallback(
            "command.momentum.driving.success", "Server driving model: %s",
            Component.translatableWithFallback("vehicle.automobility.driving.model." +
                (extended ? "extended" : "original"), extended ? "Extended" : "Original")), true);
        return 1;
    }

    private static int applyPreset(CommandContext<CommandSourceStack> context, MomentumConfig.DrivingPreset preset) {
        MomentumConfig config = MomentumConfig.get();
        // The preset is applied in memory, then saved, and only then synced, so players receive
        // the new values.
        config.applyDrivingPreset(preset);
        config.save();
        int recipients = GameplayConfigSync.sendToAll(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.translatable(
            "command.momentum.preset.success", Component.translatable(presetKey(preset)), recipients), false);
        return 1;
    }

    /**
     * Maps a boolean to the translated enabled or disabled label used in the status line.
     */
    private static Component toggle(boolean enabled) {
        return Component.translatable(enabled ? "config.momentum.value.enabled" : "config.momentum.value.disabled");
    }

    /**
     * Example: SPORT becomes config.momentum.driving_preset.sport. Locale.ROOT keeps the
     * lower-casing the same whatever the server's default locale is.
     */
    private static String presetKey(MomentumConfig.DrivingPreset preset) {
        return "config.momentum.driving_preset." + preset.name().toLowerCase(Locale.ROOT);
    }
}
