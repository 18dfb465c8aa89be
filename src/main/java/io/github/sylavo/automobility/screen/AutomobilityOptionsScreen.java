/*
 * Shows one of four Automobility settings pages: graphics, HUD, sound or controls. Each tab opens
 * a new instance with the same parent. Edits go into draft fields that are seeded from the live
 * preferences when the screen is built. Save hands the page's draft to VehicleUiState or
 * VehicleClientEffects and closes the screen only when the write succeeds. updateState re-derives
 * every label and enabled flag from the drafts, after each edit and on every tick. When the layout
 * reports a small window, the screen shows only a message and a back button.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleClientEffects;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsPreferences;
import io.github.sylavo.automobility.client.vehicle.VehicleHudPreferences;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;
import io.github.sylavo.automobility.client.vehicle.VehicleSettingsDrafts;
import io.github.sylavo.automobility.client.vehicle.VehicleSettingsLayout;
import io.github.sylavo.automobility.client.vehicle.VehicleUiSettings;
import io.github.sylavo.automobility.client.vehicle.VehicleUiState;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Pageable Automobility settings screen. */
public final class AutomobilityOptionsScreen extends Screen {
    /**
     * Screen restored by onClose and handed to every tab's new instance, so the chain back out
     * never passes through sibling pages.
     */
    private final Screen parent;
    private final Page page;
    /**
     * Draft of graphics and sound preferences; it changes only in memory until savePage writes it.
     */
    private VehicleEffectsPreferences effects = VehicleClientEffects.preferences();
    private VehicleHudPreferences hud = VehicleClientControls.preferences();
    /**
     * Draft of the full HUD layout; hud is merged into it with withBasic when the HUD page is
     * saved or the editor is opened.
     */
    private VehicleUiSettings layoutDraft = VehicleUiState.current();
    private Button hintsMode, legacy;
    private final EnumMap<VehicleLightQuality, Button> qualities = new EnumMap<>(VehicleLightQuality.class);
    private int left, top, panelWidth, panelHeight;
    private boolean small;
    /**
     * Only the current page's widgets are non-null after init, so updateState null-checks each one
     * before touching it.
     */
    private Button save, custom, status, scale, position, camera, mute, energy;
    private SignalVolume signalVolume;
    private VehicleSettingsLayout layout;
    /**
     * Footer message that replaces the page hint; a new edit clears it, and a failed save or a
     * failed advanced-settings open sets it.
     */
    private Component feedback;

    public enum Page {
        GRAPHICS,
        HUD,
        SOUND,
        CONTROLS
    }

    public AutomobilityOptionsScreen(Screen parent) {
        this(parent, Page.GRAPHICS);
    }

    public AutomobilityOptionsScreen(Screen parent, Page page) {
        super(ui("title"));
        this.parent = parent;
        this.page = page;
    }

    @Override
    protected void init() {
        // init can run again on this instance, so widget references from the previous pass are
        // dropped here; the draft fields are deliberately left alone so edits survive the rebuild.
        this.qualities.clear();
        this.energy = null;
        this.camera = this.position = this.scale = this.status = this.custom = this.save = null;
        this.layout = VehicleSettingsLayout.resolve(this.width, this.height);
        this.panelWidth = this.layout.width();
        this.panelHeight = this.layout.height();
        this.left = this.layout.left();
        this.top = this.layout.top();
        this.small = this.layout.small();
        this.mute = null;
        this.signalVolume = null;
        // Below the minimum layout size no panel is built, only a centred back button clamped to
        // the window; extractRenderState shows the matching message.
        if (this.small) {
            this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> this.onClose())
                    .bounds(Math.max(0, this.width / 2 - 60), Math.max(0, this.height - 24),
                            Math.min(this.width, 120), 20)
                    .build());
            return;
        }
        // Splits the inner width (panel minus 16-pixel margins on each side) into four tabs with
        // three 3-pixel gaps; with panelWidth 300 this gives (300 - 41) / 4 = 64, so the tabs
        // start at x 16, 83, 150 and 217.
        int tabWidth = (this.panelWidth - 32 - 9) / 4;
        for (Page candidate : Page.values()) {
            Button tab = this.button(
                    ui("page." + candidate.name().toLowerCase(Locale.ROOT)),
                    16 + candidate.ordinal() * (tabWidth + 3),
                    31,
                    tabWidth,
                    b -> this.minecraft.gui.setScreen(new AutomobilityOptionsScreen(this.parent, candidate)));
            // The tab for the page already shown is disabled, so clicking it cannot rebuild the
            // same page.
            tab.active = candidate != this.page;
            tab.setTooltip(Tooltip.create(ui("page_switch_help")));
        }
        switch (this.page) {
            case GRAPHICS -> this.initGraphics();
            case HUD -> this.initHud();
            case SOUND -> this.initSound();
            case CONTROLS -> this.initControls();
        }
        int y = this.layout.footerY();
        // Cancel ends at panelWidth - 112 and the 92-wide primary button ends at panelWidth - 16,
        // which leaves a 4-pixel gap and a right margin matching the left one.
        this.button(Component.translatable("gui.cancel"), this.panelWidth - 192, y, 80, b -> this.onClose());
        // The controls page edits no draft, so it gets a Done button instead of Save, and save
        // stays null there.
        if (this.page != Page.CONTROLS) {
            this.save = this.button(ui("save"), this.panelWidth - 108, y, 92, b -> this.savePage());
        } else {
            this.button(Component.translatable("gui.done"), this.panelWidth - 108, y, 92, b -> this.onClose());
        }
        this.updateState();
    }

    private void initGraphics() {
        VehicleLightQuality[] qualities = VehicleLightQuality.displayOrder();
        int gap = 3;
        // Uses the same four-column split as the tabs, so the quality buttons line up under them.
        int buttonWidth = (this.panelWidth - 32 - gap * 3) / 4;
        for (int i = 0; i < qualities.length; i++) {
            VehicleLightQuality quality = qualities[i];
            Button button = this.button(
                    Component.translatable(quality.translationKey()), 16 + i * (buttonWidth + gap), 78, buttonWidth,
                    b -> {
                        // Picking a quality only changes the draft; the button colours and custom
                        // label follow on the updateState call below.
                        this.effects = this.effects.withQuality(quality);
                        this.feedback = null;
                        this.updateState();
                    });
            button.setTooltip(Tooltip.create(effect("quality_help." + quality.name().toLowerCase(Locale.ROOT))));
            this.qualities.put(quality, button);
        }
        this.custom = this.button(effect("custom"), 16, 103, this.panelWidth - 32, b -> this.minecraft.gui
                .setScreen(new VehicleCustomGraphicsScreen(
                        this,
                        this.effects.quality(),
                        this.effects.custom(),
                        value -> {
                            // The custom screen's callback stores its result into the draft
                            // without calling updateState; the next tick refreshes the labels.
                            this.effects = this.effects.withCustom(value);
                            this.feedback = null;
                        })));
        this.custom.setTooltip(Tooltip.create(effect("custom_help")));
        this.button(ui("open_hud"), 16, this.layout.graphicsLinkY(), this.panelWidth - 32, b -> this.minecraft.gui
                .setScreen(new AutomobilityOptionsScreen(this.parent, Page.HUD)))
                .setTooltip(Tooltip.create(ui("page_switch_help")));
    }

    private void initHud() {
        // Two columns with a 4-pixel gap between them inside the 16-pixel margins.
        int half = (this.panelWidth - 32 - 4) / 2;
        this.status = this.button(Component.empty(), 16, 75, half, b -> {
            this.hud = this.hud.withEnabled(!this.hud.enabled());
            this.updateState();
        });
        this.scale = this.button(Component.empty(), 16 + half + 4, 75, half, b -> {
            this.hud = this.hud.nextScale();
            this.updateState();
        });
        // A legacy draft is reset before it is handed to the editor, and the current hud draft is
        // merged in so unsaved status, scale and camera changes carry over.
        this.position = this.button(ui("open_hud"), 16, 101, half, b -> this.minecraft.gui
                .setScreen(new VehicleHudEditorScreen(this,
                        (this.layoutDraft.legacyLayout() ? this.layoutDraft.resetLayout() : this.layoutDraft)
                                .withBasic(this.hud),
                        value -> {
                            this.layoutDraft = value;
                            // The editor returns a whole layout, so hud is re-read from it to keep
                            // the two drafts in agreement.
                            this.hud = value.basic();
                            this.updateState();
                        })));
        this.hintsMode = this.button(Component.empty(), 16, 127, half, b -> {
            VehicleUiSettings.HintMode[] modes = VehicleUiSettings.HintMode.values();
            // Advances to the next hint mode in declaration order and wraps from the last one back
            // to the first.
            this.layoutDraft = this.layoutDraft.withHintMode(modes[(this.layoutDraft.hintMode().ordinal() + 1) % modes.length]);
            this.updateState();
        });
        this.legacy = this.button(Component.empty(), 16 + half + 4, 127, half, b -> {
            // Switches between a reset layout and the previously stored one; hud is re-read
            // afterwards because the switch replaces the basic settings inside the layout.
            this.layoutDraft = this.layoutDraft.legacyLayout()
                    ? this.layoutDraft.resetLayout()
                    : this.layoutDraft.restorePrevious();
            this.hud = this.layoutDraft.basic();
            this.updateState();
        });
        this.hintsMode.setTooltip(Tooltip.create(ui("hints_help")));
        this.legacy.setTooltip(Tooltip.create(ui("legacy_help")));
        this.camera = this.button(Component.empty(), 16 + half + 4, 101, half, b -> {
            this.hud = this.hud.nextCameraDistance();
            this.updateState();
        });
        this.camera.setTooltip(Tooltip.create(Component.translatable("vehicle.automobility.display.camera_help")));
        this.energy = this.button(Component.empty(), 16, 153, this.panelWidth - 32, b -> {
            this.layoutDraft = this.layoutDraft.withEnergyEnabled(!this.layoutDraft.energyEnabled());
            this.updateState();
        });
        this.energy.setTooltip(Tooltip.create(ui("energy.help")));
    }

    private void initSound() {
        // The slider is added directly rather than through button, so it applies the panel offset
        // itself.
        this.signalVolume = this.addRenderableWidget(
                new SignalVolume(this.left + 16, this.top + 87, this.panelWidth - 32));
        this.mute = this.button(effect(this.effects.signalVolumePercent() == 0 ? "unmute" : "mute"),
                16, 113, this.panelWidth - 32, b -> {
                    // Mute sets 0 and unmute always sets 40, not the value that was set before
                    // muting.
                    this.effects = this.effects
                            .withSignalVolumePercent(this.effects.signalVolumePercent() == 0 ? 40 : 0);
                    // The slider keeps its own value, so it is resynced from the draft after the
                    // mute toggle changes the percentage.
                    this.signalVolume.showDraft();
                    this.feedback = null;
                    this.updateState();
                });
    }

    private void initControls() {
        this.button(ui("keybinds"), 16, 76, this.panelWidth - 32, b -> this.minecraft.gui
                .setScreen(new KeyBindsScreen(this, this.minecraft.options)));
        this.button(ui("keys.title"), 16, 100, this.panelWidth - 32, b -> this.minecraft.gui
                .setScreen(new VehicleKeyConflictScreen(this)));
        Button advanced = this.button(Component.translatable("options.automobility.advanced"), 16, 124,
                this.panelWidth - 32, b -> this.openAdvanced());
        // Advanced settings are offered only when the player is not driving and the optional
        // config library is loaded; the tooltip explains which of the two is blocking.
        advanced.active = this.currentCar() == null
                && FabricLoader.getInstance().isModLoaded("yet_another_config_lib_v3");
        advanced.setTooltip(Tooltip.create(Component.translatable("options.automobility."
                + (this.currentCar() != null ? "advanced_park" : "advanced_help"))));
        this.button(Component.translatable("vehicle.automobility.renderer.title"), 16, 148,
                this.panelWidth - 32, b -> this.minecraft.gui
                        .setScreen(new VehicleRendererSupportScreen(this)));
    }

    /**
     * For the HUD page the hud draft is folded into the layout before saving. The other pages pass
     * the live preferences and the draft through VehicleSettingsDrafts to build the value that is
     * written.
     */
    private void savePage() {
        boolean saved;
        if (this.page == Page.HUD) {
            saved = VehicleUiState.save(this.layoutDraft.withBasic(this.hud));
        } else {
            VehicleEffectsPreferences current = VehicleClientEffects.preferences();
            VehicleEffectsPreferences next = this.page == Page.SOUND
                    ? VehicleSettingsDrafts.sound(current, this.effects)
                    : VehicleSettingsDrafts.graphics(current, this.effects);
            saved = VehicleClientEffects.savePreferences(next);
        }
        // On failure the screen stays open with its drafts intact, and the message is both shown
        // in the footer and spoken by the narrator.
        if (saved) {
            this.onClose();
            return;
        }
        this.feedback = effect("save_failed");
        this.minecraft.getNarrator().saySystemNow(this.feedback);
        this.updateState();
    }

    private void updateState() {
        // Write permission comes from the store that the page's save would use, so the HUD page
        // checks controls preferences and the other pages check effects preferences.
        boolean writable = this.page == Page.HUD
                ? VehicleClientControls.preferencesWritable()
                : VehicleClientEffects.writable();
        if (this.save != null) {
            this.save.active = writable;
        }
        if (this.signalVolume != null) {
            this.signalVolume.active = writable;
        }
        if (this.mute != null) {
            this.mute.active = writable;
            this.mute.setMessage(effect(this.effects.signalVolumePercent() == 0 ? "unmute" : "mute"));
        }
        this.qualities.forEach((quality, button) -> {
            button.active = writable;
            // A quality is shown green only when custom graphics are off and it is the drafted
            // quality; while custom is on, none of them is highlighted.
            button.setMessage(Component.translatable(quality.translationKey()).withStyle(
                    !this.effects.customEnabled() && this.effects.quality() == quality
                            ? ChatFormatting.GREEN
                            : ChatFormatting.WHITE));
        });
        if (this.custom != null) {
            this.custom.active = writable;
            this.custom.setMessage(effect(this.effects.customEnabled() ? "custom_active" : "custom"));
        }
        // status is non-null only on the HUD page, where init also created scale, position,
        // camera, hintsMode, legacy and energy, so none of them is null inside this block.
        if (this.status != null) {
            for (Button button : new Button[] { this.status, this.scale, this.position, this.camera }) {
                button.active = writable;
            }
            this.status.setMessage(Component.translatable("vehicle.automobility.display.enabled",
                    Component.translatable(this.hud.enabled() ? "options.on" : "options.off")));
            this.scale.setMessage(Component.translatable(
                    "vehicle.automobility.display.scale", this.hud.scalePercent()));
            this.position.setMessage(ui("open_hud"));
            this.hintsMode.active = writable;
            this.legacy.active = writable;
            this.hintsMode.setMessage(Component.translatable("ui.automobility.hints_mode",
                    ui("hints." + this.layoutDraft.hintMode().name().toLowerCase(Locale.ROOT))));
            this.legacy.setMessage(ui(this.layoutDraft.legacyLayout() ? "use_new_layout" : "restore_layout"));
            this.camera.setMessage(Component.translatable(
                    "vehicle.automobility.display.camera_distance", this.hud.cameraDistanceBlocks()));
            this.energy.active = writable;
            this.energy.setMessage(Component.translatable("ui.automobility.energy.enabled",
                    Component.translatable(this.layoutDraft.energyEnabled() ? "options.on" : "options.off")));
        }
    }

    /**
     * Returns the automobile only when the player is riding one as its driver, and null otherwise,
     * including when no player exists.
     */
    private AutomobileEntity currentCar() {
        return this.minecraft.player != null && this.minecraft.player.getVehicle() instanceof AutomobileEntity car
                && VehicleClientControls.isDriver(this.minecraft, car) ? car : null;
    }

    private void openAdvanced() {
        // Both conditions are checked again because they can change between init and the click.
        if (this.currentCar() == null && FabricLoader.getInstance().isModLoaded("yet_another_config_lib_v3")) {
            try {
                // The advanced screen is looked up by name and its static create(Screen) method is
                // invoked, so this class holds no link-time reference to it; a missing class or a
                // linkage failure becomes a footer message and a log warning.
                Class<?> type = Class.forName("io.github.obredor.momentum.config.MomentumConfigScreen");
                Screen screen = (Screen) type.getMethod("create", Screen.class).invoke(null, this);
                this.minecraft.gui.setScreen(screen);
            } catch (ReflectiveOperationException | LinkageError error) {
                this.feedback = Component.translatable("options.automobility.advanced_unavailable");
                Automobility.LOG.warn("Could not open optional advanced driving settings", error);
            }
        }
    }

    private Button button(
            Component title, int x, int y, int w, Button.OnPress action) {
        // x and y are offsets from the panel's top-left corner, and every button is 20 pixels
        // high.
        return this.addRenderableWidget(
                Button.builder(title, action)
                        .bounds(this.left + x, this.top + y, w, 20)
                        .build());
    }

    @Override
    public void tick() {
        // Runs every tick so that changes in write permission and draft edits made from callbacks
        // show up without a click.
        this.updateState();
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        // Counts as in-game UI only while a world is loaded.
        return this.minecraft != null && this.minecraft.level != null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Dims the whole window with a translucent dark fill before the panel is drawn.
        g.fill(0, 0, this.width, this.height, 0x88101010);
        if (this.small) {
            g.textWithWordWrap(this.font, Component.translatable("vehicle.automobility.too_small"),
                    12, 12, Math.max(1, this.width - 24), -1);
        } else {
            AutomobilityUiTheme.panel(g, this.left, this.top, this.panelWidth, this.panelHeight);
            g.text(this.font, this.title, this.left + 16, this.top + 13, -14671840, false);
            if (this.page == Page.GRAPHICS) {
                this.label(g, effect("quality_label"), 64);
                Component help = this.effects.customEnabled()
                        ? effect("custom_active")
                        : effect("quality_help." + this.effects.quality().name().toLowerCase(Locale.ROOT));
                // Only the first two wrapped lines of help fit above the controls, 11 pixels
                // apart, starting at top + 126.
                List<FormattedCharSequence> lines = this.font.split(help, this.panelWidth - 32);
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g.text(this.font, lines.get(i), this.left + 16, this.top + 126 + i * 11,
                            0xFF454545, false);
                }
                // Show the full help text as a tooltip when it is cut off after two lines
                if (lines.size() > 2 && mx >= this.left + 16 && mx < this.left + this.panelWidth - 16
                        && my >= this.top + 126 && my < this.top + 148) {
                    g.setTooltipForNextFrame(this.font, help, mx, my);
                }
            } else if (this.page == Page.HUD) {
                this.label(g, ui("hud_help"), 62);
            } else if (this.page == Page.SOUND) {
                this.label(g, effect("audio_label"), 65);
                g.textWithWordWrap(this.font, effect("volume_help"),
                        this.left + 16, this.top + 145, this.panelWidth - 32, 0xFF454545);
            } else {
                this.label(g, ui("controls_help"), 64);
            }
            AutomobilityUiTheme.divider(
                    g, this.left + 16, this.top + this.layout.dividerY(), this.panelWidth - 32);
            // The footer line shows the latest feedback when there is any, and otherwise the
            // page's hint about local or preserved settings.
            this.label(g,
                    this.feedback != null
                            ? this.feedback
                            : this.page == Page.CONTROLS ? ui("remaps_preserved") : ui("local"),
                    this.panelHeight - 43);
        }
        // Widgets are drawn last so they sit on top of the panel and the labels.
        super.extractRenderState(g, mx, my, dt);
    }

    private void label(GuiGraphicsExtractor g, Component text, int y) {
        // Fits the text to the inner panel width so a long translation cannot run past the panel
        // edge.
        GarageTextLayout.Layout fitted = GarageTextLayout.fit(
                this.font, text.getString(), this.panelWidth - 32);
        g.text(this.font, fitted.visualOrder(), this.left + 16, this.top + y,
                -14671840, false);
    }

    private final class SignalVolume extends AbstractSliderButton {
        SignalVolume(int x, int y, int w) {
            super(x, y, w, 20, Component.empty(),
                    AutomobilityOptionsScreen.this.effects.signalVolumePercent() / 100.0);
            this.updateMessage();
            this.active = VehicleClientEffects.writable();
        }

        @Override
        protected void updateMessage() {
            // The label shows the rounded percentage; a value of 0.456 reads as 46.
            this.setMessage(Component.translatable("vehicle.automobility.effects.volume",
                    (int) Math.round(this.value * 100)));
        }

        void showDraft() {
            this.value = AutomobilityOptionsScreen.this.effects.signalVolumePercent() / 100.0;
            this.updateMessage();
        }

        @Override
        protected void applyValue() {
            // Moving the slider only updates the draft with the rounded percentage; nothing is
            // saved until Save is pressed.
            AutomobilityOptionsScreen.this.effects = AutomobilityOptionsScreen.this.effects
                    .withSignalVolumePercent((int) Math.round(this.value * 100));
            AutomobilityOptionsScreen.this.feedback = null;
            AutomobilityOptionsScreen.this.updateState();
        }
    }

    /**
     * Builds a translation key under the ui.automobility. prefix.
     */
    private static Component ui(String id) {
        return Component.translatable("ui.automobility." + id);
    }

    /**
     * Builds a translation key under the vehicle.automobility.effects. prefix.
     */
    private static Component effect(String id) {
        return Component.translatable("vehicle.automobility.effects." + id);
    }
}
