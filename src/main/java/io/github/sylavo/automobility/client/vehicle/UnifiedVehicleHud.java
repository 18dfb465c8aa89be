/*
 * Lays out and draws the in-vehicle HUD: a scaled speed and status panel, warnings stacked above
 * it, and a column of control hints. resolve computes the panel and hint boxes from screen size,
 * settings, font, language, GUI scale and energy presence, and caches them in static fields, so
 * repeated calls with unchanged inputs do no work. Every public box query, layout query and draw
 * calls resolve first. tick records when the seat, world or driver role changes, and render uses
 * that time to decide whether hints still show.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.platform.Platform;
import io.github.sylavo.automobility.screen.AutomobileHud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class UnifiedVehicleHud {
    /**
     * Hook that another module registers to supply speed, cruise state and extra warnings, which
     * are used only while enabled() is true, and to relabel control keys, which happens regardless
     * of enabled().
     */
    public interface DrivingContributor {
        int speedKmh(AutomobileEntity auto);

        boolean enabled();

        boolean cruiseActive(AutomobileEntity auto);

        int cruiseTarget();

        default List<Component> warnings(AutomobileEntity auto) {
            return List.of();
        }

        default net.minecraft.network.chat.Component controlBinding(String action, net.minecraft.network.chat.Component fallback) {
            return fallback;
        }
    }

    private static DrivingContributor contributor;
    /**
     * Last seen vehicle, level and player, compared by identity in tick to detect a seat change.
     */
    private static Object riding;
    private static Object world;
    private static Object rider;
    private static boolean wasDriver;
    /**
     * Game time of the last seat change; render subtracts it to time how long hints stay visible.
     */
    private static long seatTick;

    /**
     * Inputs of the last layout; resolve recomputes only when one of these differs.
     */
    private static VehicleUiSettings cachedSettings;
    private static Object cachedFont;
    private static String cachedLanguage;
    private static int cachedW, cachedH, cachedStatusWidth;
    private static boolean cachedEnergy;
    private static VehicleHudPlacement.Box panel, hints;
    private static float scale;
    private static float decorationScale = 1.0F;
    private static double cachedGuiScale = Double.NaN;
    private static long layoutResolutions;

    private UnifiedVehicleHud() {
    }

    public static void register(DrivingContributor value) {
        contributor = value;
    }

    public static boolean unified() {
        return VehicleUiState.unified();
    }

    public static long layoutResolutions() {
        return layoutResolutions;
    }

    /**
     * Clearing the cached settings makes the next resolve fail its equality check and rebuild the
     * whole layout.
     */
    public static void invalidateFontLayout() {
        cachedSettings = null;
    }

    /**
     * The seat time resets when the vehicle, level, player object or driver role changes, so
     * moving from a passenger seat to the driver seat also restarts the hint timer.
     */
    public static void tick(net.minecraft.client.Minecraft client) {
        VehicleEnergyHud.tick(client);
        Object current = client.player == null ? null : client.player.getVehicle();
        boolean driver = client.player != null && current instanceof AutomobileEntity auto
                && VehicleClientControls.isDriver(client, auto);
        if (current != riding || client.level != world || client.player != rider || driver != wasDriver) {
            riding = current;
            world = client.level;
            rider = client.player;
            wasDriver = driver;
            seatTick = client.level == null ? 0 : client.level.getGameTime();
        }
    }

    private static int statusWidth(net.minecraft.client.Minecraft client) {
        return VehicleStatusHud.maximumContentWidth();
    }

    /**
     * All layout state is shared and static, so calls with different sizes overwrite each other's
     * results; callers read panel or hints immediately after calling this.
     */
    private static void resolve(int w, int h, VehicleUiSettings value, boolean energy) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        String language = client.getLanguageManager().getSelected();
        double guiScale = client.getWindow().getGuiScale();
        // Double.compare treats the initial NaN as unequal to any real scale, so the first call
        // always computes.
        if (value.equals(cachedSettings) && cachedFont == client.font && language.equals(cachedLanguage)
                && cachedW == w && cachedH == h && cachedEnergy == energy
                && Double.compare(cachedGuiScale, guiScale) == 0) {
            return;
        }
        cachedSettings = value;
        cachedFont = client.font;
        cachedLanguage = language;
        cachedW = w;
        cachedH = h;
        cachedEnergy = energy;
        cachedGuiScale = guiScale;
        decorationScale = VehicleEnergyPresentation.guiScaleCompensation(guiScale);
        cachedStatusWidth = statusWidth(client);
        // Unscaled panel width: the speed block fills x 0 to 43 and the status area starts at 44.
        int logicalWidth = cachedStatusWidth + 44;
        int logicalHeight = VehicleEnergyPresentation.panelHeight(energy);
        scale = VehicleEnergyPresentation.panelScale(w, h, logicalWidth, logicalHeight,
                value.basic().scalePercent(), guiScale);
        var reserved = VehicleHudPlacement.reservation(w, h, value.reservation());
        // Area kept clear for the vanilla hotbar
        var hotbar = new VehicleHudPlacement.Box(
                Math.max(0, (w - 186) / 2),
                Math.max(0, h - 52),
                Math.min(w, 186),
                Math.min(h, 52));
        // The panel is anchored first and then moved off the reserved area and the hotbar; its
        // size is the logical size times scale, rounded up.
        panel = VehicleHudPlacement.avoid(w, h,
                VehicleHudPlacement.anchored(w, h,
                        (int)Math.ceil(logicalWidth * scale), (int)Math.ceil(logicalHeight * scale),
                        value.panel()),
                reserved, hotbar);
        // Hints use a fixed 260 by 68 logical size at decoration scale, with width capped at the
        // screen width minus 8 but at least 1; a 200-wide screen at scale 1 gives 192.
        hints = VehicleHudPlacement.anchored(w, h,
                Math.min(Math.max(1, w - 8), (int)Math.ceil(260.0F * decorationScale)),
                (int)Math.ceil(68.0F * decorationScale),
                value.hints());
        // This must follow panel placement, because hints are pushed clear of the final panel box
        // as well as the reservation and hotbar.
        hints = VehicleHudPlacement.avoidMany(w, h, hints, reserved, panel, hotbar);
        layoutResolutions++;
    }

    public static VehicleHudPlacement.Box panelBox(int w, int h, VehicleUiSettings value) {
        resolve(w, h, value, value.energyEnabled() && VehicleEnergyHud.preview().present());
        return panel;
    }

    public static VehicleHudPlacement.Box hintBox(int w, int h, VehicleUiSettings value) {
        resolve(w, h, value, value.energyEnabled() && VehicleEnergyHud.preview().present());
        return hints;
    }

    public static VehicleHudLayout.Layout statusLayout(int w, int h) {
        resolve(w, h, VehicleUiState.current(), VehicleUiState.current().energyEnabled() &&
                VehicleEnergyHud.preview().present());
        // The status area starts 44 logical units right of the panel origin, so that offset is
        // scaled and rounded to match drawPanel; scale 1.5 gives 66.
        return new VehicleHudLayout.Layout(panel.x() + Math.round(44 * scale), panel.y(),
                cachedStatusWidth, scale);
    }

    public static void render(GuiGraphicsExtractor graphics, AutomobileEntity auto) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        // Nothing is drawn without a player and level, while the HUD is hidden, or while a screen
        // is open.
        if (client.player == null || client.level == null || client.gui.hud.isHidden() || client.gui.screen() != null)
            return;
        VehicleUiSettings value = VehicleUiState.current();
        var energy = value.energyEnabled() ? VehicleEnergyHud.reading(auto) : VehicleEnergyReading.NONE;
        resolve(graphics.guiWidth(), graphics.guiHeight(), value, energy.present());
        // Without an enabled contributor, speed is the absolute effective speed times 72, rounded,
        // so reversing still shows a positive number.
        int speed = contributor != null && contributor.enabled()
            ? contributor.speedKmh(auto)
            : Math.round(Math.abs(auto.getEffectiveSpeed() * 72F));
        boolean active = contributor != null && contributor.enabled() && contributor.cruiseActive(auto);
        drawPanel(graphics, auto, panel, scale, cachedStatusWidth, speed, active,
                active ? contributor.cruiseTarget() : 0,
                value.basic().enabled() && VehicleClientControls.isDriver(client, auto), energy,
                VehicleEnergyHud.reversing(auto));
        var warnings = new ArrayList<Component>();
        // Passengers get no warnings; for the driver they are collected in this order: status,
        // then energy, then contributor.
        if (VehicleClientControls.isDriver(client, auto)) {
            warnings.addAll(VehicleStatusHud.warningLines(auto));
            var energyWarning = VehicleEnergyHud.warning(energy);
            if (energyWarning != null)
                warnings.add(energyWarning);
            if (contributor != null && contributor.enabled())
                warnings.addAll(contributor.warnings(auto));
        }
        var warningBox = drawWarnings(graphics, warnings, value);
        var occupied = warningBox == null ? new VehicleHudPlacement.Box(0, 0, 0, 0) : warningBox;
        long elapsed = client.level.getGameTime() - seatTick;
        // Hints are skipped if they would overlap the drawn warnings; otherwise they follow the
        // hint mode, the time since the seat change and controller mode.
        if (!hints.overlaps(occupied) && VehicleHudPlacement.hintsVisible(value.hintMode(), elapsed,
                Platform.get().controller().inControllerMode())) {
            drawHints(graphics, hints);
        }
    }

    /**
     * Sizes the box in logical units, places it above the panel at decoration scale, and returns
     * the final screen box, or null when there is nothing to show.
     */
    private static VehicleHudPlacement.Box drawWarnings(GuiGraphicsExtractor graphics,
                                                        List<Component> warnings, VehicleUiSettings settings) {
        if (warnings.isEmpty())
            return null;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        int w = 0;
        for (Component text : warnings)
            w = Math.max(w, client.font.width(text) + 12);
        float warningScale = decorationScale;
        int sw = graphics.guiWidth();
        int sh = graphics.guiHeight();
        // Width is capped at 304 logical units and at the screen width minus 8 divided by scale,
        // and is never below 1.
        w = Math.min(Math.max(1, (int)((sw - 8) / warningScale)), Math.min(304, w));
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        for (Component text : warnings)
            lines.addAll(client.font.split(text, Math.max(1, w - 12)));
        // Height is 10 units per wrapped line plus 8 of padding, capped to the screen height;
        // three lines give 38.
        int h = Math.min(Math.max(1, (int)(sh / warningScale)), lines.size() * 10 + 8);
        int width = (int)Math.ceil(w * warningScale);
        int height = (int)Math.ceil(h * warningScale);
        // The preferred spot sits directly above the panel, left-aligned with it, with a scaled
        // 4-unit gap, and is clamped to the top edge.
        var desired = new VehicleHudPlacement.Box(panel.x(),
                Math.max(0, panel.y() - height - Math.round(4.0F * warningScale)), width, height);
        // The box is then moved clear of the panel, the reservation and the same centred 186 by 52
        // hotbar area that resolve uses.
        var box = VehicleHudPlacement.avoidMany(sw, sh, desired, panel,
                VehicleHudPlacement.reservation(sw, sh, settings.reservation()),
                new VehicleHudPlacement.Box(Math.max(0, (sw - 186) / 2), Math.max(0, sh - 52),
                        Math.min(sw, 186), Math.min(sh, 52)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(box.x(), box.y());
        graphics.pose().scale(warningScale);
        try {
            graphics.fill(0, 0, w, h, 0xEB171A18);
            graphics.fill(0, 0, 2, h, 0xFFFFD095);
            for (int i = 0; i < lines.size() && 4 + i * 10 + 9 <= h; i++)
                graphics.text(client.font, lines.get(i), 6, 4 + i * 10, 0xFFFFD095, false);
        } finally {
            graphics.pose().popMatrix();
        }
        return box;
    }

    /**
     * Draws the panel with fixed sample values (64 km/h, cruise at 64) and no vehicle; hints
     * appear whenever hint mode is not OFF, with no timer.
     */
    public static void drawPreview(GuiGraphicsExtractor graphics, int w, int h, VehicleUiSettings value) {
        var energy = value.energyEnabled() ? VehicleEnergyHud.preview() : VehicleEnergyReading.NONE;
        resolve(w, h, value, energy.present());
        drawPanel(graphics, null, panel, scale, cachedStatusWidth, 64, true, 64,
                value.basic().enabled(), energy, false);
        if (value.hintMode() != VehicleUiSettings.HintMode.OFF)
            drawHints(graphics, hints);
    }

    /**
     * Everything is drawn in logical panel units under one translate and scale: speed on the left,
     * status from x=44, and the energy gauge after the status area.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, AutomobileEntity auto,
                                  VehicleHudPlacement.Box box, float scale, int statusWidth, int speed,
                                  boolean cruise, int target, boolean status,
                                  VehicleEnergyReading energy, boolean reverse) {
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        graphics.pose().pushMatrix();
        graphics.pose().translate(box.x(), box.y());
        graphics.pose().scale(scale);
        graphics.fill(0, 0, 43, 34, 0xFF373737);
        graphics.fill(1, 1, 42, 33, 0xFFC6C6C6);
        String digits = Integer.toString(speed);
        // Digits are scaled to fit a 36-unit width, at most 1.65; digits that are 24 units wide
        // get a scale of 1.5.
        float digitScale = Math.min(1.65F, 36.0F / Math.max(1, font.width(digits)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(4.0F, 4.0F);
        graphics.pose().scale(digitScale);
        graphics.text(font, Component.literal(digits), 0, 0, 0xFF202020, false);
        graphics.pose().popMatrix();
        graphics.text(font, Component.literal("km/h"), 7, 23, 0xFF202020, false);
        if (reverse)
            graphics.text(font, Component.literal("R"), 34, 23, 0xFF8B290E, false);
        graphics.fill(44, 0, 44 + statusWidth, 34, 0xEA171A18);
        if (status) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(44.0F, 0.0F);
            // Without a vehicle, fixed sample motor and light lines are shown instead of live
            // status.
            if (auto != null)
                VehicleStatusHud.drawPanel(graphics, auto, statusWidth);
            else {
                graphics.text(font, Component.translatable("vehicle.automobility.hud.motor",
                        Component.translatable("vehicle.automobility.engine.state.2")), 5, 3, 0xFF8ADEAE, false);
                graphics.text(font, Component.translatable("vehicle.automobility.light.mode.low"), 5, 13, 0xFF8ADEAE, false);
            }
            graphics.pose().popMatrix();
        }
        if (cruise)
            graphics.text(font, Component.translatable("vehicle.automobility.cruise.active", target),
                    49, 25, 0xFF8ADEAE, false);
        VehicleEnergyGauge.draw(graphics, energy, 44 + statusWidth);
        graphics.pose().popMatrix();
    }

    /**
     * The contributor can relabel a hint by its name whether or not it is enabled; otherwise the
     * hint's own key text is used.
     */
    public static Component hintBinding(AutomobileHud.ControlHint hint, net.minecraft.client.Options options) {
        Component fallback = hint.getKeybindText(options);
        return contributor == null ? fallback : contributor.controlBinding(hint.name(), fallback);
    }

    private static void drawHints(GuiGraphicsExtractor graphics, VehicleHudPlacement.Box box) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        int y = 0;
        // The box is in screen pixels, so it is divided back by the decoration scale to get the
        // logical width that rows may use.
        int logicalWidth = Math.max(1, (int)(box.width() / decorationScale));
        graphics.pose().pushMatrix();
        graphics.pose().translate(box.x(), box.y());
        graphics.pose().scale(decorationScale);
        try {
            for (AutomobileHud.ControlHint hint : AutomobileHud.CONTROL_HINTS) {
                Component key = hintBinding(hint, client.options);
                MutableComponent text = Component.empty()
                        .append(key)
                        .append("  ")
                        .append(hint.getText());
                // Converting to a plain string drops styling; the text is then cut to the width
                // minus 8 units of padding.
                String fitted = client.font.plainSubstrByWidth(text.getString(),
                        Math.max(1, logicalWidth - 8));
                // Each row is 11 units tall, and its background is only as wide as its text plus
                // 8, capped at the box width.
                graphics.fill(0, y, Math.min(logicalWidth,
                        client.font.width(fitted) + 8), y + 11, 0xBF111111);
                graphics.text(client.font, Component.literal(fitted), 4, y + 1, 0xFFFFFFFF, false);
                y += 11;
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
