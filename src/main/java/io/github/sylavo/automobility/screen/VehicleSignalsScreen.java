/*
 * Client-side menu for a car's turn signals, split into a controls tab and a settings tab chosen
 * by `page`. `init` lays out a centred panel and builds one tab's widgets. Control buttons send
 * signal requests to `VehicleClientControls`, and the settings toggles send a full settings
 * triple. A sent triple waits in `pendingSettings` until the entity reports matching values or 40
 * ticks pass, and it blocks further sends in the meantime. `tick` and each send call
 * `updateState`, which re-derives button activity and tooltips from the entity, while rendering
 * draws the header, the current signal mode and a help area clipped to two lines.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Vehicle signal menu with a controls tab and a settings tab. */
public final class VehicleSignalsScreen extends Screen {
    private final Screen parent;
    private final AutomobileEntity automobile;
    /**
     * Maps each direction mode to its button so `updateState` can enable or disable them together;
     * `init` clears it because the tab buttons rebuild the widgets, which runs `init` again.
     */
    private final EnumMap<VehicleSignalMode, Button> buttons = new EnumMap<>(VehicleSignalMode.class);
    private Button autoCancel, comfort, comfortLeft, comfortRight;
    /**
     * `page` is 0 for controls and 1 for settings; `init` never resets it, so the chosen tab
     * survives rebuilds and resizes.
     */
    private int left, top, panelWidth, panelHeight, page;
    private boolean small;
    private Component hoveredText;
    /**
     * Settings triple sent but not yet seen on the entity; while it is non-null, `sendPreference`
     * returns early and the toggles stay inactive.
     */
    private VehicleClientControls.SignalSettings pendingSettings;
    private int pendingTicks;
    private Component settingsFeedback;

    public VehicleSignalsScreen(Screen parent, AutomobileEntity automobile) {
        super(text("title"));
        this.parent = parent;
        this.automobile = automobile;
    }

    @Override
    protected void init() {
        buttons.clear();
        // Clearing these makes the null checks in `updateState` reflect only the widgets of the
        // tab being built now.
        autoCancel = comfort = comfortLeft = comfortRight = null;
        // Leaves an 8-pixel margin on each side, caps the size at 360×252 and never goes below 1;
        // for example, a 300-wide screen gives a 284-wide panel.
        panelWidth = Math.max(1, Math.min(360, this.width - 16));
        panelHeight = Math.max(1, Math.min(252, this.height - 16));
        left = (this.width - panelWidth) / 2;
        top = (this.height - panelHeight) / 2;
        // Fall back to a warning when the panel has no room for the tabs and footer buttons.
        small = panelWidth < 240 || panelHeight < 224;
        if (small) {
            // The small-screen branch renders only the warning and this Back button, placed from
            // the actual host dimensions.
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(Math.max(0, this.width / 2 - 60), Math.max(0, this.height - 26), Math.min(120, this.width), 20)
                .build());
            return;
        }
        // Two columns inside 16-pixel margins with a 4-pixel gap: a 360-wide panel gives 162, and
        // the second column starts at left+16+162+4, which the footer writes as left+20+half.
        int half = (panelWidth - 36) / 2;
        for (int i = 0; i < 2; i++) {
            int target = i;
            Button tab = addRenderableWidget(Button.builder(text(i == 0 ? "tab.controls" : "tab.settings"), b -> {
                page = target;
                rebuildWidgets();
            }).bounds(left + 16 + i * (half + 4), top + 44, half, 20).build());
            // The tab for the page already shown is disabled.
            tab.active = page != i;
        }
        if (page == 0) initControls(half);
        else initPreferences();
        addRenderableWidget(Button.builder(Component.translatable("vehicle.automobility.controls_button"), b ->
                this.minecraft.gui.setScreen(new KeyBindsScreen(this, this.minecraft.options)))
            .bounds(left + 16, top + panelHeight - 28, half, 20)
            .tooltip(Tooltip.create(allKeyHints())).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(left + 20 + half, top + panelHeight - 28, half, 20).build());
        updateState();
    }

    private void initControls(int buttonWidth) {
        VehicleSignalMode[] modes = {VehicleSignalMode.LEFT, VehicleSignalMode.RIGHT,
                VehicleSignalMode.HAZARD, VehicleSignalMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            VehicleSignalMode mode = modes[i];
            // Lays the four modes in a 2×2 grid, with i%2 as the column and i/2 as the row at
            // 25-pixel steps: LEFT and RIGHT at top+74, HAZARD and OFF at top+99.
            buttons.put(mode, addRenderableWidget(Button.builder(modeName(mode), b ->
                VehicleClientControls.requestVehicleSignal(automobile, mode.id())).bounds(
                    left + 16 + i % 2 * (buttonWidth + 4), top + 74 + i / 2 * 25, buttonWidth, 20)
                .tooltip(Tooltip.create(text("help." + mode.name().toLowerCase(Locale.ROOT)))).build()));
        }
        // The three-flash buttons fill the third row at top+124 and send raw ids 8 and 9 instead
        // of a `VehicleSignalMode` id.
        comfortLeft = addRenderableWidget(Button.builder(text("three_left"), b ->
            VehicleClientControls.requestVehicleSignal(automobile, 8))
            .bounds(left + 16, top + 124, buttonWidth, 20)
            .tooltip(Tooltip.create(text("three_help"))).build());
        comfortRight = addRenderableWidget(Button.builder(text("three_right"), b ->
            VehicleClientControls.requestVehicleSignal(automobile, 9))
            .bounds(left + 20 + buttonWidth, top + 124, buttonWidth, 20)
            .tooltip(Tooltip.create(text("three_help"))).build());
    }

    private void initPreferences() {
        // Each toggle flips its own setting and resends the other one unchanged, reading both from
        // the entity at click time.
        autoCancel = addRenderableWidget(Button.builder(Component.empty(), b -> sendPreference(
            !this.automobile.isVehicleSignalAutoCancelEnabled(),
            this.automobile.isVehicleComfortSignalsEnabled())).bounds(left + 16, top + 74, panelWidth - 32, 20).build());
        comfort = addRenderableWidget(Button.builder(Component.empty(), b -> sendPreference(
            this.automobile.isVehicleSignalAutoCancelEnabled(),
            !this.automobile.isVehicleComfortSignalsEnabled())).bounds(left + 16, top + 99, panelWidth - 32, 20).build());
    }

    /**
     * Ignored while a request is pending or when the player may not configure the car; the
     * lock-confirmation flag is copied from the entity, so only the toggled value changes.
     */
    private void sendPreference(boolean adaptive, boolean comfortT) {
        if (pendingSettings != null || !VehicleClientControls.canConfigureDriving(automobile)) return;
        boolean lockConfirmation = automobile.isVehicleLockSignalConfirmationEnabled();
        pendingSettings = new VehicleClientControls.SignalSettings(adaptive, comfortT, lockConfirmation);
        // Restarts the timeout and clears any earlier rejection message before the request goes
        // out.
        pendingTicks = 0;
        settingsFeedback = null;
        VehicleClientControls.requestVehicleSignalSettings(automobile, adaptive, comfortT, lockConfirmation);
        updateState();
    }

    private void updateState() {
        boolean driver = VehicleClientControls.isDriver(this.minecraft, this.automobile);
        for (Button button : buttons.values()) button.active = driver;
        if (comfortLeft != null) {
            boolean idle = this.automobile.getVehicleSignalMode() == VehicleSignalMode.OFF;
            // The three-flash buttons need the driver, comfort signals enabled and no signal
            // currently active.
            comfortLeft.active = comfortRight.active =
                driver && this.automobile.isVehicleComfortSignalsEnabled() && idle;
            // Tooltip priority: "disabled" wins over "busy", and the normal help shows only when
            // both buttons can be used.
            Component help = text(!this.automobile.isVehicleComfortSignalsEnabled() ? "three_disabled"
                : !idle ? "three_busy" : "three_help");
            comfortLeft.setTooltip(Tooltip.create(help));
            comfortRight.setTooltip(Tooltip.create(help));
        }
        if (autoCancel != null) {
            updatePreference(autoCancel, "auto_cancel", "auto_cancel_help",
                this.automobile.isVehicleSignalAutoCancelEnabled());
            updatePreference(comfort, "comfort", "comfort_help", this.automobile.isVehicleComfortSignalsEnabled());
        }
    }

    private void updatePreference(Button button, String key, String help, boolean enabled) {
        boolean configure = VehicleClientControls.canConfigureDriving(automobile);
        button.active = configure && pendingSettings == null;
        // Both toggles reuse the `auto_cancel_on`/`auto_cancel_off` keys as their value text.
        button.setMessage(Component.translatable("vehicle.automobility.signals." + key,
            text(enabled ? "auto_cancel_on" : "auto_cancel_off")));
        // The tooltip explains why a toggle is inactive: missing permission first, then a pending
        // request, otherwise the normal help.
        button.setTooltip(Tooltip.create(text(
            !configure ? "auto_cancel_configure_only" : pendingSettings != null ? "settings_waiting" : help)));
    }

    private static Component allKeyHints() {
        return Component.empty().append(VehicleClientControls.signalsHint())
            .append("\n").append(VehicleClientControls.comfortSignalsHint());
    }

    @Override
    public void tick() {
        // Once the menu may no longer be used, the screen closes outright instead of returning to
        // the parent.
        if (!VehicleClientControls.canUseMenu(this.minecraft, this.automobile)) this.minecraft.gui.setScreen(null);
        else {
            if (pendingSettings != null) {
                // Confirmation requires all three reported values to equal the sent triple.
                if (pendingSettings.matches(automobile.isVehicleSignalAutoCancelEnabled(),
                    automobile.isVehicleComfortSignalsEnabled(), automobile.isVehicleLockSignalConfirmationEnabled())) {
                    pendingSettings = null;
                } else if (++pendingTicks >= 40) {
                    pendingSettings = null;
                    settingsFeedback = text("settings_rejected");
                }
            }
            updateState();
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent only while the menu is still usable; otherwise it closes every
        // screen.
        this.minecraft.gui.setScreen(VehicleClientControls.canUseMenu(this.minecraft, this.automobile) ? parent : null);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Reset each frame so that a tooltip appears only if `label` or the help area sets it
        // again during this frame.
        hoveredText = null;
        graphics.fill(0, 0, this.width, this.height, 0x9910171D);
        if (small) {
            graphics.textWithWordWrap(this.font, Component.translatable("vehicle.automobility.too_small"), 12,
                12, Math.max(1, this.width - 24), 0xFFE4EDF1);
        } else {
            graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFF162128);
            graphics.outline(left, top, panelWidth, panelHeight, 0xFF586D7A);
            graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 35, 0xFF23343F);
            label(graphics, title, 10, 0xFFE4EDF1, mouseX, mouseY);
            label(graphics, automobile.getName(), 23, 0xFFA7BAC5, mouseX, mouseY);
            label(graphics, Component.translatable("vehicle.automobility.signals.status",
                modeName(automobile.getVehicleSignalMode())), 151, 0xFF8DD4E7, mouseX, mouseY);
            // On the settings tab the help line shows, in order: waiting, the last feedback, then
            // help text based on permission. On the controls tab it shows key hints to the driver
            // and a driver-only notice to others.
            Component help = page == 1 ? pendingSettings != null ? text("settings_waiting")
                : settingsFeedback != null ? settingsFeedback
                : text(VehicleClientControls.canConfigureDriving(automobile) ? "settings_help" : "auto_cancel_configure_only")
                : VehicleClientControls.isDriver(this.minecraft, this.automobile)
                    ? allKeyHints()
                    : text("driver_only");
            List<FormattedCharSequence> lines = this.font.split(help, panelWidth - 32);
            // At most two wrapped lines fit above the footer; when the text is longer, hovering
            // those lines shows the full text as a tooltip.
            int shown = Math.min(2, lines.size());
            for (int i = 0; i < shown; i++) graphics.text(this.font, lines.get(i), left + 16,
                top + 167 + i * 11, 0xFFA7BAC5, false);
            if (lines.size() > shown && mouseX >= left + 16 && mouseX < left + panelWidth - 16
                && mouseY >= top + 167 && mouseY < top + 167 + shown * 11) {
                hoveredText = help;
            }
        }
        // Widgets are drawn after the background panel so they sit on top, and the tooltip is
        // queued last.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hoveredText != null) graphics.setTooltipForNextFrame(this.font, hoveredText, mouseX, mouseY);
    }

    private void label(GuiGraphicsExtractor graphics, Component component, int y, int color, int mouseX, int mouseY) {
        int maximum = panelWidth - 32;
        // `fit` shortens the string to the panel's inner width; `fullWidth` is the unshortened
        // width, and a tooltip is offered only when the text was cut.
        GarageTextLayout.Layout fitted = GarageTextLayout.fit(
            this.font, component.getString(), maximum);
        graphics.text(this.font, fitted.visualOrder(), left + 16, top + y, color, false);
        if (fitted.fullWidth() > maximum && mouseX >= left + 16 && mouseX < left + panelWidth - 16
            && mouseY >= top + y && mouseY < top + y + this.font.lineHeight) {
            hoveredText = component;
        }
    }

    private static Component modeName(VehicleSignalMode mode) {
        // Builds the translation key from the enum name, so HAZARD becomes "signals.mode.hazard".
        return text("mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.signals." + key);
    }
}
