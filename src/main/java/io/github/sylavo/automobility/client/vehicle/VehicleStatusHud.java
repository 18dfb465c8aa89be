/*
 * Draws the driver's vehicle status HUD and its hints. When UnifiedVehicleHud is on, render hands
 * the whole job to it. Otherwise, for the driver only, it resolves a layout from contentWidth,
 * draws the scaled status panel, then an optional engine-start hint and a test-drive return hint.
 * The Y helpers place both hints beside the panel and keep them on screen. warningLines builds the
 * same hint texts as a plain list without drawing.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Compact vehicle status panel showing ignition and light mode. Temporary
 * instructions and return commands are drawn next to it and wrapped to remain
 * readable when translated.
 */
public final class VehicleStatusHud {
    private VehicleStatusHud() {}

    public static Component modeName(VehicleLightMode mode) {
        return Component.translatable("vehicle.automobility.light.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    public static void render(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        // In unified mode the driver, hidden-HUD and open-screen checks below are not applied
        // here.
        if (UnifiedVehicleHud.unified()) {
            if (client.player != null && client.player.getVehicle() instanceof AutomobileEntity auto) {
                UnifiedVehicleHud.render(graphics, auto);
            }
            return;
        }
        VehicleHudPreferences preferences = VehicleClientControls.preferences();
        if (client.gui.hud.isHidden() || client.gui.screen() != null || client.player == null
                || !(client.player.getVehicle() instanceof AutomobileEntity auto)
                || !VehicleClientControls.isDriver(client, auto)) return;
        // The layout is resolved even when the panel is disabled, because the engine hint takes
        // its x from it.
        VehicleHudLayout.Layout layout = VehicleHudLayout.resolve(
                graphics.guiWidth(), graphics.guiHeight(), contentWidth(auto), preferences);
        if (preferences.enabled()) drawPanelAt(graphics, auto, layout);
        int engineHintHeight = 0;
        // The engine hint appears only while the accelerator or raw brake pedal is held with
        // ignition state 0.
        if (preferences.enabled() && (auto.input.accelerating || auto.rawBrakePedalHeld())
                && auto.getIgnitionState() == 0) {
            // No engine gives missing_engine; automatic start gives release_pedal; otherwise
            // manual_start names the engine key binding.
            Component hint = auto.getEngine().isEmpty()
                    ? Component.translatable("vehicle.automobility.hud.missing_engine")
                    : auto.getVehicleEngineSettings().automaticStart()
                    ? Component.translatable("vehicle.automobility.hud.release_pedal")
                    : Component.translatable("vehicle.automobility.hud.manual_start",
                    VehicleClientControls.engineBinding());
            int x = layout.x();
            // Width is the text width plus 10 px of padding, 5 on each side, capped to the space
            // right of x and never below 1.
            int hintWidth = Math.max(1, Math.min(client.font.width(hint) + 10, graphics.guiWidth() - x));
            List<FormattedCharSequence> lines = client.font.split(hint, Math.max(1, hintWidth - 10));
            // At most two wrapped rows of 11 px are drawn, and any further rows are dropped; three
            // wrapped rows still give a height of 22.
            int count = Math.min(2, lines.size());
            int hintHeight = count * 11;
            // Passed on so the test-drive hint is placed clear of the engine hint as well as the
            // panel.
            engineHintHeight = hintHeight;
            int y = engineHintY(graphics.guiHeight(), layout, hintHeight, preferences.position());
            graphics.fill(x, y - 1, x + hintWidth, y + hintHeight, 0xEB172026);
            for (int i = 0; i < count; i++) {
                graphics.text(client.font, lines.get(i), x + 5, y + i * 11, 0xFFFFD095, false);
            }
        }
        drawTestDriveHint(graphics, auto, layout, preferences, engineHintHeight);
    }

    private static void drawTestDriveHint(GuiGraphicsExtractor graphics, AutomobileEntity auto,
                                          VehicleHudLayout.Layout layout,
                                          VehicleHudPreferences preferences, int engineHintHeight) {
        if (!GarageTestDriveClient.matchesVehicle(auto)) return;
        Minecraft client = Minecraft.getInstance();
        GarageTestDriveClient.ReturnAvailability availability =
                GarageTestDriveClient.availability(auto);
        Component heading = Component.translatable("garage.automobility.test_drive.return_hint",
                GarageTestDriveClient.binding());
        Component feedback = GarageTestDriveClient.feedback();
        Component detail = availability.enabled()
                ? feedback == null
                ? Component.translatable("garage.automobility.test_drive.session_active")
                : feedback
                : availability.reason();
        // Without the panel the hint is pinned at x 8, and testDriveHintY puts it near the top of
        // the screen.
        int x = preferences.enabled() ? layout.x() : 8;
        int availableWidth = Math.max(1, graphics.guiWidth() - x - 8);
        int width = Math.min(availableWidth,
                Math.max(client.font.width(heading), client.font.width(detail)) + 10);
        List<FormattedCharSequence> headingLines =
                client.font.split(heading, Math.max(1, width - 10));
        int headingCount = Math.min(2, headingLines.size());
        List<FormattedCharSequence> lines =
                client.font.split(detail, Math.max(1, width - 10));
        int count = Math.min(2, lines.size());
        // One heading row and two detail rows give (1 + 2) * 11 = 33 px.
        int height = (headingCount + count) * 11;
        int y = testDriveHintY(graphics.guiHeight(), layout, height, engineHintHeight,
                preferences.position(), preferences.enabled());
        graphics.fill(x, y - 1, x + width, y + height, 0xEB172026);
        // A 2 px accent stripe on the left edge is gold when returning is available and grey
        // otherwise.
        graphics.fill(x, y - 1, x + 2, y + height,
                availability.enabled() ? 0xFFD2BA85 : 0xFF7B8990);
        for (int line = 0; line < headingCount; line++) {
            graphics.text(client.font, headingLines.get(line), x + 5, y + line * 11,
                    availability.enabled() ? 0xFFFFD095 : 0xFFA7BAC5, false);
        }
        for (int line = 0; line < count; line++) {
            graphics.text(client.font, lines.get(line), x + 5, y + (headingCount + line) * 11,
                    availability.enabled() ? 0xFFA7BAC5 : 0xFFE9A48F, false);
        }
    }

    /**
     * Treats the panel, 23 logical px scaled, and any engine hint as one block. The hint goes
     * above that block for BOTTOM_LEFT and below it otherwise, moves to the other side only if the
     * preferred side leaves the range 1 to screenHeight - 2 and the other side fits, and is
     * clamped at the end.
     */
    static int testDriveHintY(int screenHeight, VehicleHudLayout.Layout layout, int hintHeight,
                              int engineHintHeight, VehicleHudPreferences.Position position,
                              boolean statusPanelVisible) {
        // With no panel the hint sits at y 12 unless the screen is too short: screenHeight 30 and
        // height 22 give min(12, 6) = 6.
        if (!statusPanelVisible) return Math.max(1, Math.min(12, screenHeight - hintHeight - 2));
        int first = layout.y();
        // The panel's drawn height scales with the layout: scale 1.5 gives ceil(34.5) = 35.
        int last = layout.y() + (int) Math.ceil(23.0F * layout.scale());
        if (engineHintHeight > 0) {
            int warning = engineHintY(screenHeight, layout, engineHintHeight, position);
            first = Math.min(first, warning);
            last = Math.max(last, warning + engineHintHeight);
        }
        int above = first - hintHeight - 3;
        int below = last + 3;
        boolean preferAbove = position == VehicleHudPreferences.Position.BOTTOM_LEFT;
        int anchor = preferAbove ? above : below;
        // BOTTOM_LEFT with the panel at y 10 and a 33 px hint gives above = 10 - 33 - 3 = -26,
        // which is off screen, so below is used if it fits.
        if (anchor < 1 || anchor + hintHeight > screenHeight - 2) {
            int alternate = preferAbove ? below : above;
            if (alternate >= 1 && alternate + hintHeight <= screenHeight - 2) anchor = alternate;
        }
        // If neither side fits, the clamp applies; max comes last, so y 1 wins when the hint is
        // taller than the screen allows.
        return Math.max(1, Math.min(screenHeight - hintHeight - 2, anchor));
    }

    /**
     * Measures the widest motor line over the three ignition states and the widest light line over
     * every light mode, plain and in auto form.
     */
    public static int maximumContentWidth() {
        Font font = Minecraft.getInstance().font;
        int width = 0;
        for (int state = 0; state < 3; state++) {
            width = Math.max(width, font.width(Component.translatable(
                    "vehicle.automobility.hud.motor",
                    Component.translatable("vehicle.automobility.engine.state." + state))));
        }
        for (VehicleLightMode mode : VehicleLightMode.values()) {
            width = Math.max(width, font.width(modeName(mode)));
            width = Math.max(width, font.width(Component.translatable(
                    "vehicle.automobility.hud.auto_status", modeName(mode))));
        }
        // The extra 67 px keeps text, which starts at x 23, clear of the left chevron at width -
        // 39: 23 + W ends 28 px before it.
        return width + 67;
    }

    /**
     * Same measure as maximumContentWidth, but only the vehicle's current light-status text
     * counts, so the width follows the current mode.
     */
    public static int contentWidth(AutomobileEntity auto) {
        Font font = Minecraft.getInstance().font;
        int engineWidth = 0;
        for (int state = 0; state < 3; state++) {
            engineWidth = Math.max(engineWidth, font.width(Component.translatable(
                    "vehicle.automobility.hud.motor",
                    Component.translatable("vehicle.automobility.engine.state." + state))));
        }
        return Math.max(engineWidth, font.width(lightStatus(auto))) + 67;
    }

    static int engineHintY(int screenHeight, VehicleHudLayout.Layout layout,
                           int hintHeight, VehicleHudPreferences.Position position) {
        // BOTTOM_LEFT puts the hint above the panel with a 3 px gap; any other position puts it 3
        // px below the panel's scaled height.
        int anchor = position == VehicleHudPreferences.Position.BOTTOM_LEFT
                ? layout.y() - hintHeight - 3
                : layout.y() + (int) Math.ceil(23.0F * layout.scale()) + 3;
        return Math.max(1, Math.min(screenHeight - hintHeight - 2, anchor));
    }

    static int lightColor(VehicleLightMode effectiveMode) {
        return switch (effectiveMode) {
            case LOW -> 0xFF8ADEAE;
            case POSITION -> 0xFFFFD095;
            case HIGH -> 0xFF77BBFF;
            default -> 0xFF919DA4;
        };
    }

    public static void drawPanelAt(GuiGraphicsExtractor graphics, AutomobileEntity auto,
                                   VehicleHudLayout.Layout layout) {
        // The push and pop bracket the translate and scale, so drawPanel draws in logical 23 px
        // high coordinates and later draws are not affected.
        graphics.pose().pushMatrix();
        graphics.pose().translate(layout.x(), layout.y());
        graphics.pose().scale(layout.scale());
        drawPanel(graphics, auto, layout.logicalWidth());
        graphics.pose().popMatrix();
    }

    public static void drawPanel(GuiGraphicsExtractor graphics, AutomobileEntity auto, int width) {
        Font font = Minecraft.getInstance().font;
        // Background, then a one-pixel top highlight and a one-pixel bottom shadow line.
        graphics.fill(0, 0, width, 23, 0xEB172026);
        graphics.fill(0, 0, width, 1, 0xFF596E7B);
        graphics.fill(0, 22, width, 23, 0xFF0A1014);

        // Ignition 2 is green, 1 is amber, and anything else is grey; the same color fills the
        // side strip, the engine glyph and the motor text.
        int engineColor = auto.getIgnitionState() == 2 ? 0xFF8ADEAE
                : auto.getIgnitionState() == 1 ? 0xFFFFD095 : 0xFF919DA4;
        graphics.fill(0, 1, 2, 22, engineColor);

        int color = lightColor(auto.getEffectiveVehicleLightMode());
        // These four fills form the engine glyph at the panel's left.
        graphics.fill(7, 4, 16, 10, engineColor);
        graphics.fill(9, 2, 14, 4, engineColor);
        graphics.fill(5, 6, 7, 9, engineColor);
        graphics.fill(16, 5, 18, 8, engineColor);
        drawLamp(graphics, 5, 12, color,
                auto.getEffectiveVehicleLightMode() == VehicleLightMode.HIGH);
        graphics.text(font, Component.translatable("vehicle.automobility.hud.motor",
                Component.translatable("vehicle.automobility.engine.state." + auto.getIgnitionState())),
                23, 3, engineColor, false);
        graphics.text(font, lightStatus(auto), 23, 13, color, false);

        // Bit 1 lights the left chevron and bit 2 the right.
        int signals = signalMask(auto.getVehicleSignalMode(), auto.vehicleSignalLit());
        drawSignal(graphics, signalX(width, false), 8, false, (signals & 1) != 0);
        drawSignal(graphics, signalX(width, true), 8, true, (signals & 2) != 0);

        VehicleAccessState access = auto.getVehicleAccess();
        // The lock appears only when the vehicle has an owner; the right shackle post is filled
        // only when locked, so an unlocked lock shows an open shackle.
        if (access.owner() != null) {
            int lockColor = access.locked() ? 0xFFFFD095 : 0xFF7F929D;
            int x = width - 13;
            graphics.fill(x, 7, x + 7, 13, lockColor);
            graphics.fill(x + 1, 3, x + 6, 4, lockColor);
            graphics.fill(x + 1, 4, x + 2, 7, lockColor);
            if (access.locked()) graphics.fill(x + 5, 4, x + 6, 7, lockColor);
        }
    }

    /** Temporary hint rows for the given vehicle. */
    public static List<Component> warningLines(AutomobileEntity auto) {
        ArrayList<Component> result = new ArrayList<>();
        // Same engine-hint rule and text as render, then heading and detail when a test drive
        // matches; lines here are neither wrapped nor limited to two rows.
        if (VehicleClientControls.preferences().enabled() && (auto.input.accelerating
                || auto.rawBrakePedalHeld()) && auto.getIgnitionState() == 0) {
            result.add(auto.getEngine().isEmpty()
                    ? Component.translatable("vehicle.automobility.hud.missing_engine")
                    : auto.getVehicleEngineSettings().automaticStart()
                    ? Component.translatable("vehicle.automobility.hud.release_pedal")
                    : Component.translatable("vehicle.automobility.hud.manual_start",
                    VehicleClientControls.engineBinding()));
        }
        if (GarageTestDriveClient.matchesVehicle(auto)) {
            GarageTestDriveClient.ReturnAvailability availability =
                    GarageTestDriveClient.availability(auto);
            Component feedback = GarageTestDriveClient.feedback();
            result.add(Component.translatable("garage.automobility.test_drive.return_hint",
                    GarageTestDriveClient.binding()));
            result.add(availability.enabled()
                    ? feedback == null ? Component.translatable("garage.automobility.test_drive.session_active") : feedback
                    : availability.reason());
        }
        return result;
    }

    private static Component status(AutomobileEntity auto) {
        return Component.translatable("vehicle.automobility.hud.engine_status",
                Component.translatable("vehicle.automobility.engine.state." + auto.getIgnitionState()),
                lightStatus(auto));
    }

    static int signalMask(VehicleSignalMode mode, boolean lit) {
        // Unlit always gives 0 whatever the mode; lit with both left and right gives 1 | 2 = 3.
        return !lit ? 0 : (mode.left() ? 1 : 0) | (mode.right() ? 2 : 0);
    }

    static int signalX(int panelWidth, boolean right) {
        // The right chevron sits 11 px right of the left one, both measured from the panel's right
        // edge.
        return panelWidth - (right ? 28 : 39);
    }

    /** Draw a left-pointing chevron; {@code right} horizontally mirrors the glyph. */
    private static void drawSignal(GuiGraphicsExtractor graphics, int x, int y,
                                   boolean right, boolean lit) {
        int color = lit ? 0xFF8ADEAE : 0xFF40534F;
        for (int row = 0; row < 7; row++) {
            // The span narrows with distance from the middle row: row 0 fills column 3 only, row 3
            // fills columns 0 to 6, and rows 2 to 4 reach column 7 to form the shaft.
            int inset = Math.abs(row - 3);
            int from = inset;
            int to = row >= 2 && row <= 4 ? 7 : 4;
            if (right) {
                // Mirroring maps the half-open span [from, to) to [7 - to, 7 - from); row 2's [1,
                // 7) becomes [0, 6).
                int mirroredFrom = 7 - to;
                to = 7 - from;
                from = mirroredFrom;
            }
            graphics.fill(x + from, y + row, x + to, y + row + 1, color);
        }
    }

    private static Component lightStatus(AutomobileEntity auto) {
        // AUTO wraps the effective mode's name in the auto_status text; any other setting shows
        // the effective mode's name alone.
        if (auto.getVehicleLightMode() == VehicleLightMode.AUTO) {
            return Component.translatable("vehicle.automobility.hud.auto_status",
                    modeName(auto.getEffectiveVehicleLightMode()));
        }
        return modeName(auto.getEffectiveVehicleLightMode());
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y,
                                 int color, boolean high) {
        graphics.fill(x + 7, y + 1, x + 12, y + 9, color);
        graphics.fill(x + 12, y + 3, x + 14, y + 7, color);
        // Three rays: for the high beam each ray's outer segment is level with the inner one, and
        // for the low beam it is 2 px lower.
        for (int row = 0; row < 3; row++) {
            int rayY = y + 1 + row * 3;
            graphics.fill(x, rayY + (high ? 0 : 2), x + 3, rayY + (high ? 1 : 3), color);
            graphics.fill(x + 3, rayY, x + 6, rayY + 1, color);
        }
    }
}
