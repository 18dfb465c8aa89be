/*
 * Draws a fallback dashboard pod above the hotbar for the car the local player drives: the speed,
 * the cruise target while cruise is active and, in the full layout, a speed bar scaled to the
 * highest cruise target. Speed goes through one shared debouncing display state, which
 * displayedSpeed also exposes to other HUD code. The layout preferences come from
 * MomentumHudContributor, and the reverse-release hint is drawn last, relative to the pod.
 */
package io.github.obredor.momentum.hud;

import io.github.sylavo.automobility.client.vehicle.VehicleUiState;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.MomentumCruiseControl;
import io.github.obredor.momentum.config.MomentumConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Momentum's legacy dashboard: a speed pod above the hotbar with a speed bar and the cruise
 * target, drawn only while Automobility's unified HUD is off (the unified HUD reads the same
 * values through MomentumHudContributor).
 */
public final class BarHud {
    /**
     * A single state shared by every car; displayedSpeed passes the car and game time, so the
     * state can tell which car and tick a reading belongs to.
     */
    private static final HudSpeedDisplayState SPEED = new HudSpeedDisplayState();

    private BarHud() {}

    /**
     * Whole km/h of the car's synced speed (the one cruise holds), debounced per tick; reversing
     * shows a positive number.
     */
    public static int displayedSpeed(AutomobileEntity vehicle) {
        // A speed of 0.5 blocks per tick shows 36 km/h, and reversing at −0.25 shows 18.
        return SPEED.update(vehicle.level(), vehicle, vehicle.level().getGameTime(),
            Math.abs((double) vehicle.getHSpeed()) * 72.0D);
    }

    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        // Draws nothing while the unified HUD is on, the HUD is hidden, a screen is open or the
        // local player is not driving.
        if (VehicleUiState.unified() || client.player == null || client.level == null || client.gui.hud.isHidden()
            || client.gui.screen() != null || !(client.player.getVehicle() instanceof AutomobileEntity auto)
            || !auto.isDriving(client.player)) return;
        MomentumConfig.BarHud layout = MomentumHudContributor.layoutPreferences();
        if (!layout.enabled) return;
        int screenWidth = graphics.guiWidth(), screenHeight = graphics.guiHeight();
        boolean compact = layout.compactDashboard;
        int width = compact ? 96 : 182, height = compact ? 24 : 32;
        // The pod sits 56 pixels above the bottom edge; on a 480-pixel-high screen the full
        // 32-pixel pod starts at y = 392.
        int x = (screenWidth - width) / 2, y = screenHeight - 56 - height;
        int speed = displayedSpeed(auto);
        graphics.fill(x, y, x + width, y + height, 0xE016181A);
        graphics.text(client.font, Component.translatableWithFallback("hud.momentum.speed", "%s km/h", speed), x + 6, y + 4,
            0xFFEEEEEE, false);
        boolean cruise = MomentumCruiseControl.isActiveFor(auto);
        if (cruise) {
            Component target = Component.translatableWithFallback("hud.momentum.cruise", "Cruise %s",
                Math.round(MomentumCruiseControl.getTargetKmh()));
            graphics.text(client.font, target, x + width - 6 - client.font.width(target), y + 4, 0xFF7EE08A, false);
        }
        if (!compact) {
            // The bar fills up to the largest cruise target.
            float scale = Math.max(1F, MomentumConfig.gameplay().cruise.maxTargetKmh);
            int filled = Math.round((width - 12) * Math.min(1F, speed / scale));
            graphics.fill(x + 6, y + height - 10, x + width - 6, y + height - 6, 0xFF30343A);
            graphics.fill(x + 6, y + height - 10, x + 6 + filled, y + height - 6, cruise ? 0xFF7EE08A : 0xFFFFD36E);
        }
        // Given the pod's position so the hint can place itself relative to it.
        ReverseReleaseHintHud.render(graphics, client, auto, layout, screenWidth, screenHeight, x, y);
    }
}
