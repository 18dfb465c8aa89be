/*
 * Shows how a saved vehicle configuration profile differs from the car's live settings, and lets
 * the player apply it. The constructor wraps the profile in a VehicleProfilePreview. That object's
 * compare, available, canApply and confirm calls drive the row highlights, the apply button and
 * the help text. init lays out a centred panel, and tick re-checks menu access and refreshes the
 * apply button. Each render pass rebuilds a "Current" profile from the car, draws one row per
 * setting and collects a single hovered text, shown as a tooltip after the widgets. Applying sends
 * the profile, tells the parent list screen to wait for a reply, and returns to it.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.client.vehicle.MomentumVehicleCapabilities;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleConfigurationProfile;
import io.github.sylavo.automobility.client.vehicle.VehicleProfilePreview;
import io.github.sylavo.automobility.client.vehicle.VehicleStatusHud;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VehicleProfilePreviewScreen extends Screen {
    private final VehicleProfilesScreen parent;
    private final AutomobileEntity car;
    private final VehicleConfigurationProfile profile;
    /**
     * Holds the profile under review. The profile field is read back from here rather than taken
     * from the constructor argument, so the screen shows the same profile the preview compares and
     * confirms.
     */
    private final VehicleProfilePreview selection;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private boolean small;
    private Button apply;
    /**
     * Cleared at the start of every render pass. The header, row and label hover checks each
     * overwrite it, so the last matching region wins, and only that text becomes the tooltip.
     */
    private Component hoveredText;

    public VehicleProfilePreviewScreen(
        VehicleProfilesScreen parent,
        AutomobileEntity car,
        VehicleConfigurationProfile profile
    ) {
        super(text("title"));
        this.parent = parent;
        this.car = car;
        this.selection = new VehicleProfilePreview(profile);
        this.profile = selection.profile();
    }

    protected void init() {
        // Cleared before layout, because the small layout never creates an apply button and
        // updateState relies on null to skip it.
        apply = null;
        // The panel is at most 360 by 252, with an 8-pixel margin on each side of the window, and
        // never below 1. For example, a window 300 wide gives panelWidth 284 and left 8.
        panelWidth = Math.max(1, Math.min(360, width - 16));
        panelHeight = Math.max(1, Math.min(252, height - 16));
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // Below 240 wide or 224 tall the rows cannot fit. Only a centred back button is added, and
        // rendering shows a too-small message instead of the panel.
        small = panelWidth < 240 || panelHeight < 224;
        if (small) {
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.back"), ignored -> onClose()
            ).bounds(Math.max(0, width / 2 - 60), Math.max(0, height - 26), Math.min(120, width), 20).build());
            return;
        }

        // Two buttons share the inner width, with 16-pixel side margins and a 4-pixel gap. A 360
        // panel gives 162 each: apply at left+16, back at left+182.
        int buttonWidth = (panelWidth - 36) / 2;
        apply = addRenderableWidget(Button.builder(
                text("apply"), ignored -> confirm()
        ).bounds(left + 16, top + panelHeight - 28, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("gui.back"), ignored -> onClose()
        ).bounds(left + 20 + buttonWidth, top + panelHeight - 28, buttonWidth, 20).build());
        updateState();
    }

    /**
     * confirm receives the stored profile list and whether the player may both use the menu and
     * apply this profile. A null result means the preview refused, so the buttons are refreshed
     * and the screen stays open.
     */
    private void confirm() {
        VehicleConfigurationProfile reviewed = selection.confirm(
                VehicleClientControls.profiles(),
                VehicleClientControls.canUseMenu(minecraft, car)
                        && VehicleClientControls.canApplyProfile(car, profile)
        );
        if (reviewed == null) {
            updateState();
            return;
        }
        VehicleClientControls.applyProfile(car, reviewed);
        // The parent selects this profile, shows an applying message and starts polling for the
        // reply in its own tick.
        parent.awaitProfileReply(reviewed);
        minecraft.gui.setScreen(parent);
    }

    private void updateState() {
        // The active flag also needs canUseMenu, which the tooltip chain does not mention, because
        // tick closes the screen once menu access is lost.
        if (apply == null) return;
        apply.active = selection.canApply(
                VehicleClientControls.profiles(),
                VehicleClientControls.canUseMenu(minecraft, car)
                        && VehicleClientControls.canApplyProfile(car, profile)
        );
        // The reasons are checked in priority order: profile no longer available in the stored
        // list, then no driving permission, then the profile not applicable to this car, and
        // otherwise the general apply help.
        apply.setTooltip(Tooltip.create(!selection.available(VehicleClientControls.profiles()) ? text("changed")
                : !VehicleClientControls.canConfigureDriving(car) ? text("permission")
                : !VehicleClientControls.canApplyProfile(car, profile) ? text("driving_mode_unavailable")
                : text("apply_help")));
    }

    public void tick() {
        // Losing menu access closes everything rather than returning to the parent list, which
        // would close itself on its next tick for the same reason.
        if (!VehicleClientControls.canUseMenu(minecraft, car)) {
            minecraft.gui.setScreen(null);
            return;
        }
        updateState();
    }

    @Override
    public void onClose() {
        // Returns to the profile list only while the menu is still usable; otherwise all screens
        // close.
        minecraft.gui.setScreen(
                VehicleClientControls.canUseMenu(minecraft, car) ? parent : null
        );
    }

    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        hoveredText = null;
        graphics.fill(0, 0, width, height, 0x9910171D);
        if (small) {
            graphics.textWithWordWrap(font,
                    Component.translatable("vehicle.automobility.too_small"),
                    12, 12, Math.max(1, width - 24), 0xFFE4EDF1);
        } else {
            // Rebuilt every frame, so the comparison follows live changes to the car. The name is
            // fixed, the horn is stripped from the access feedback, and the lock-signal
            // confirmation flag is passed as false, so these parts of the baseline never take the
            // car's live values.
            VehicleConfigurationProfile current = new VehicleConfigurationProfile(
                    "Current", car.getVehicleEngineSettings(), car.getVehicleLightMode(),
                    car.getVehicleAccess().feedback().withoutHorn(),
                    car.isVehicleSignalAutoCancelEnabled(), car.isVehicleComfortSignalsEnabled(),
                    false, car.getVehicleDrivingMode()
            );
            VehicleProfilePreview.Differences differences = selection.compare(current);
            boolean showDrivingMode = MomentumVehicleCapabilities.drivingModeSupported(car);
            // The driving-mode difference counts only where the car supports driving modes. The
            // eighth row it adds is why spacing tightens from 16 to 14: the last row sits at 147,
            // still above the help text at 167.
            int changeTotal = differences.count(showDrivingMode);
            int rowSpacing = showDrivingMode ? 14 : 16;

            graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFF162128);
            graphics.outline(left, top, panelWidth, panelHeight, 0xFF586D7A);
            graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 35, 0xFF23343F);
            label(graphics, title, 16, 10, panelWidth - 32, 0xFFE4EDF1, mouseX, mouseY);
            Component changeCount = changeTotal == 0 ? text("no_changes")
                    : Component.translatable("vehicle.automobility.profiles.preview.change_count", changeTotal);
            // The change count may take at most half the inner width; a 360 panel gives a cap of
            // 164. The profile name gets what is left, minus a 12-pixel gap.
            int countWidth = Math.min((panelWidth - 32) / 2, font.width(changeCount));
            int countX = panelWidth - 16 - countWidth;
            label(graphics, Component.literal(profile.name()), 16, 23, panelWidth - 32 - countWidth - 12,
                    0xFFA7BAC5, mouseX, mouseY);
            label(graphics, changeCount, countX, 23, countWidth,
                    changeTotal == 0 ? 0xFFA7BAC5 : 0xFFFFCE86, mouseX, mouseY);
            // Hovering the count shows it together with the comparison help, since the short label
            // gives no explanation.
            if (mouseX >= left + countX && mouseX < left + countX + countWidth
                    && mouseY >= top + 23 && mouseY < top + 23 + font.lineHeight) {
                hoveredText = Component.empty().append(changeCount).append("\n").append(text("comparison_help"));
            }

            row(graphics, "lights", VehicleStatusHud.modeName(current.lights()),
                    VehicleStatusHud.modeName(profile.lights()), differences.lights(), 49, mouseX, mouseY);
            row(graphics, "automatic_start", enabled(current.engine().automaticStart()),
                    enabled(profile.engine().automaticStart()), differences.autoStart(), 49 + rowSpacing, mouseX, mouseY);
            row(graphics, "shutdown", shutdownName(current.engine().idleShutdownSeconds()),
                    shutdownName(profile.engine().idleShutdownSeconds()),
                    differences.idleDelay(), 49 + rowSpacing * 2, mouseX, mouseY);
            row(graphics, "lights_with_engine", enabled(current.engine().lightsWithEngine()),
                    enabled(profile.engine().lightsWithEngine()), differences.linked(), 49 + rowSpacing * 3, mouseX, mouseY);
            row(graphics, "lock_sound", feedbackName(current.feedback()), feedbackName(profile.feedback()),
                    differences.feedback(), 49 + rowSpacing * 4, mouseX, mouseY);
            row(graphics, "auto_cancel", enabled(current.signalAutoCancel()), enabled(profile.signalAutoCancel()),
                    differences.autoCancel(), 49 + rowSpacing * 5, mouseX, mouseY);
            row(graphics, "comfort", enabled(current.comfortSignals()), enabled(profile.comfortSignals()),
                    differences.comfort(), 49 + rowSpacing * 6, mouseX, mouseY);
            if (showDrivingMode) {
                row(graphics, "driving_mode", VehicleSettingsScreen.drivingModeName(current.drivingMode()),
                        VehicleSettingsScreen.drivingModeName(profile.drivingMode()),
                        differences.drivingMode(), 49 + rowSpacing * 7, mouseX, mouseY);
            }

            // Uses the same priority order as the apply tooltip, but ends with the general help
            // text.
            Component help = !selection.available(VehicleClientControls.profiles()) ? text("changed")
                    : !VehicleClientControls.canConfigureDriving(car) ? text("permission")
                    : !VehicleClientControls.canApplyProfile(car, profile) ? text("driving_mode_unavailable")
                    : text("help");
            List<FormattedCharSequence> lines = font.split(help, panelWidth - 32);
            // Only two wrapped lines fit, at 167 and 178. When the text wraps further, hovering
            // those lines shows the whole text.
            int count = Math.min(2, lines.size());
            for (int index = 0; index < count; index++) {
                graphics.text(font, lines.get(index), left + 16, top + 167 + index * 11, 0xFFA7BAC5, false);
            }
            if (lines.size() > count && mouseX >= left + 16 && mouseX < left + panelWidth - 16
                    && mouseY >= top + 167 && mouseY < top + 167 + count * 11) {
                hoveredText = help;
            }
        }

        // Widgets are drawn before the tooltip is queued, so the tooltip stays on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (hoveredText != null) {
            // The tooltip wraps at 240 pixels, or at the window width minus 24 when that is
            // narrower, and never below 1.
            List<FormattedCharSequence> tooltipLines = font.split(hoveredText, Math.max(1, Math.min(240, width - 24)));
            graphics.setTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
        }
    }

    /**
     * A changed row shows "current → saved" through the transition key, with an amber marker at
     * left+9; an unchanged row shows only the saved value. The value may use up to half the inner
     * width and is right-aligned, and the label gets the rest minus 12.
     */
    private void row(
        GuiGraphicsExtractor graphics, String key, Component current, Component saved,
        boolean changed, int y, int mouseX, int mouseY
    ) {
        int available = panelWidth - 32;
        Component value = changed
                ? Component.translatable("vehicle.automobility.profiles.preview.transition", current, saved)
                : saved;
        int valueWidth = Math.min(available / 2, font.width(value));
        if (changed) graphics.fill(left + 9, top + y + 2, left + 12, top + y + 7, 0xFFE4B46B);
        label(graphics, text(key), 16, y, available - valueWidth - 12,
                changed ? 0xFFE4B46B : 0xFF84949D, mouseX, mouseY);
        label(graphics, value, panelWidth - 16 - valueWidth, y, valueWidth,
                changed ? 0xFFFFCE86 : 0xFFA7BAC5, mouseX, mouseY);
        // Checked after both label calls, so the difference-detail tooltip overrides their
        // truncation tooltips anywhere across a changed row.
        if (changed && mouseX >= left + 9 && mouseX < left + panelWidth - 16
                && mouseY >= top + y && mouseY < top + y + font.lineHeight) {
            hoveredText = Component.translatable(
                    "vehicle.automobility.profiles.preview.difference_detail",
                    text(key), current, saved
            );
        }
    }

    /**
     * Takes x and y relative to the panel. The text is fitted into the available width with
     * GarageTextLayout, and when its full width is larger, hovering the fitted area exposes the
     * whole component.
     */
    private void label(
        GuiGraphicsExtractor graphics, Component value, int x, int y,
        int available, int color, int mouseX, int mouseY
    ) {
        GarageTextLayout.Layout fitted = GarageTextLayout.fit(font, value.getString(), available);
        graphics.text(font, fitted.visualOrder(), left + x, top + y, color, false);
        if (fitted.fullWidth() > available && mouseX >= left + x && mouseX < left + x + available
                && mouseY >= top + y && mouseY < top + y + font.lineHeight) {
            hoveredText = value;
        }
    }

    /**
     * Every on/off row reuses the signal auto-cancel on/off translation keys.
     */
    private static Component enabled(boolean value) {
        return Component.translatable("vehicle.automobility.signals.auto_cancel_" + (value ? "on" : "off"));
    }

    private static Component feedbackName(VehicleAccessState.Feedback feedback) {
        return Component.translatable("vehicle.automobility.access.sound."
                + (feedback.click() ? "click" : "silent"));
    }

    /**
     * A negative value means manual shutdown and zero means immediate. Whole minutes are shown in
     * minutes, so 120 reads as 2 minutes, while 90 stays 90 seconds.
     */
    private static Component shutdownName(int seconds) {
        if (seconds < 0) return text("shutdown.manual");
        if (seconds == 0) return text("shutdown.immediate");
        return Component.translatable(
                "vehicle.automobility.profiles.preview.shutdown."
                        + (seconds % 60 == 0 ? "minutes" : "seconds"),
                seconds % 60 == 0 ? seconds / 60 : seconds
        );
    }

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.profiles.preview." + key);
    }
}
