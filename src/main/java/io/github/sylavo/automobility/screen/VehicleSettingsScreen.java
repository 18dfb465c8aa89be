/*
 * Builds a tabbed settings menu for one automobile, with Overview, Engine, Lights, an optional
 * Driving tab and Display, or only a Done button and a "too small" message when the window is
 * cramped. Each init() or rebuild clears the widget references, lays out the panel and creates
 * only the current tab's buttons. updateState() then sets their labels and active flags from the
 * live entity and client preferences, on every tick. Button clicks send requests through
 * VehicleClientControls or MomentumVehicleCapabilities and rarely change state here. A
 * driving-mode request is tracked across ticks until the entity reports a result. Rendering draws
 * per-tab text and shows the full text of any clipped label under the mouse as a tooltip.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.client.vehicle.GarageTestDriveClient;
import io.github.sylavo.automobility.client.vehicle.MomentumVehicleCapabilities;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleHudLayout;
import io.github.sylavo.automobility.client.vehicle.VehicleHudPreferences;
import io.github.sylavo.automobility.client.vehicle.VehicleLightCycle;
import io.github.sylavo.automobility.client.vehicle.VehicleStatusHud;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Screen state is split in two: the tab, feedback and pending driving-mode request survive
 * rebuilds, while every Button field is recreated by init() and is null when its tab is not shown.
 */
public final class VehicleSettingsScreen extends Screen {
    /**
     * Text colours passed to label(): TEXT for main lines and feedback, MUTED for secondary lines
     * and paragraphs, ACCENT for lines showing the effective light or driving mode.
     */
    private static final int TEXT = 0xFF202020;
    private static final int MUTED = 0xFF454545;
    private static final int ACCENT = 0xFF285B25;
    private final AutomobileEntity automobile;
    /**
     * Filled only by initLights(); updateState() walks it so the button for the mode already in
     * use is disabled. It is cleared at the start of each init() so buttons from a previous layout
     * are not updated.
     */
    private final EnumMap<VehicleLightMode, Button> modeButtons = new EnumMap<>(VehicleLightMode.class);
    /**
     * Not reset by init(), so the chosen tab survives rebuildWidgets(), which is how the tab
     * buttons switch pages.
     */
    private Tab tab = Tab.OVERVIEW;
    private Button overviewEngine, overviewLights, overviewHazards, overviewCruise;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Set by init() when the panel cannot fit the normal layout. In that case no tab widgets exist
     * and rendering shows only the "too small" message.
     */
    private boolean small;
    private Button cruiseToggle, cruiseIncrease, cruiseDecrease, cruiseResume, drivingMode, drivingModel;
    /**
     * Mode before the pending request and the mode asked for. requestedDrivingMode is non-null
     * only while a reply is awaited, and it blocks further requests.
     */
    private VehicleDrivingMode drivingModeBefore, requestedDrivingMode;
    /**
     * Ticks left before a pending driving-mode request is treated as rejected; set to 100 when a
     * request is sent.
     */
    private int drivingModeWaitTicks;
    private Button hudEnabled, hudScale, hudPosition, cameraDistance;
    private Button engineToggle, engineStartMode, engineShutdown, engineLights, hoodToggle, mx5DanceToggle, testDriveReturn;
    private boolean testDriveContext;
    /**
     * Status message shown on some tabs. feedbackTicks counts down to clearing it, and a value of
     * 0 leaves it shown until something replaces it.
     */
    private Component feedback;
    private int feedbackTicks;
    /**
     * Reset at the start of each render pass, then set by label() or paragraph() when the mouse is
     * over clipped text. That text becomes the tooltip after widgets are drawn.
     */
    private Component hoveredClippedText;
    /**
     * Mouse position saved at the start of each render so paragraph(), which takes no mouse
     * arguments, can test hovering.
     */
    private int renderMouseX;
    private int renderMouseY;

    public VehicleSettingsScreen(AutomobileEntity automobile) {
        super(text("title"));
        this.automobile = automobile;
    }

    @Override
    protected void init() {
        // Every widget reference is cleared because updateState() uses a null check to decide
        // whether a tab's buttons exist. Without this, buttons from the tab shown before a rebuild
        // would keep being updated.
        modeButtons.clear();
        overviewCruise = null;
        overviewHazards = null;
        overviewLights = null;
        overviewEngine = null;
        cruiseResume = null;
        cruiseDecrease = null;
        cruiseIncrease = null;
        cruiseToggle = null;
        drivingMode = null;
        drivingModel = null;
        cameraDistance = null;
        hudPosition = null;
        hudScale = null;
        hudEnabled = null;
        engineLights = null;
        engineShutdown = null;
        engineStartMode = null;
        engineToggle = null;
        mx5DanceToggle = null;
        hoodToggle = null;
        testDriveReturn = null;
        // Compared with the live value each tick; a change triggers a rebuild so the return button
        // and the 24-pixel strip reserved for it appear or disappear.
        testDriveContext = GarageTestDriveClient.matchesVehicle(automobile);
        int contextHeight = testDriveContext ? 24 : 0;
        // Panel size is capped at 360×252 with an 8-pixel margin on each side. The test-drive
        // strip comes out of the height. For example, a 300-pixel-high window in test drive gives
        // min(252, 300-16-24) = 252, while a 260-pixel window gives 220.
        panelWidth = Math.max(1, Math.min(360, this.width - 16));
        panelHeight = Math.max(1, Math.min(252, this.height - 16 - contextHeight));
        left = (this.width - panelWidth) / 2;
        top = Math.max(0, (this.height - panelHeight - contextHeight) / 2);
        // A panel narrower than 240 or shorter than 224 switches to the minimal layout. For
        // example, a 250-pixel-wide window gives panelWidth 234, which is small.
        small = panelWidth < 240 || panelHeight < 224;
        // The minimal layout places Done near the bottom centre and, during a test drive, a return
        // button above it, then returns before updateState() runs.
        if (small) {
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                    .bounds(Math.max(0, this.width / 2 - 60), Math.max(0, this.height - 26), Math.min(120, this.width), 20).build());
            if (testDriveContext) {
                testDriveReturn = addRenderableWidget(Button.builder(testDriveText("return"),
                                ignored -> GarageTestDriveClient.requestReturn())
                        .bounds(Math.max(0, this.width / 2 - 100), Math.max(0, this.height - 50),
                                Math.min(200, this.width), 20).build());
                // Called directly because the early return below skips updateState(), which would
                // otherwise set this button's label and active state.
                updateTestDriveReturn();
            }
            return;
        }
        // DRIVING is offered only when a Momentum capability snapshot exists for this vehicle, and
        // it sits before DISPLAY so the tab order stays fixed.
        List<Tab> tabs = new ArrayList<>(List.of(Tab.OVERVIEW, Tab.ENGINE, Tab.LIGHTS));
        if (MomentumVehicleCapabilities.snapshot(automobile).isPresent()) {
            tabs.add(Tab.DRIVING);
        }
        tabs.add(Tab.DISPLAY);
        // If the remembered tab is no longer offered, which can only be DRIVING, the screen falls
        // back to LIGHTS.
        if (!tabs.contains(tab)) {
            tab = Tab.LIGHTS;
        }
        // Tabs share the panel width minus 16-pixel side margins and 4-pixel gaps. With panelWidth
        // 360, five tabs get (360-32-16)/5 = 62 pixels each, and four tabs get (360-32-12)/4 = 79.
        int tabWidth = (panelWidth - 32 - (tabs.size() - 1) * 4) / tabs.size();
        for (int index = 0; index < tabs.size(); index++) {
            Tab value = tabs.get(index);
            // Switching tabs clears feedback so a message from one page does not appear on
            // another, then rebuilds every widget for the new tab.
            Button button = addRenderableWidget(Button.builder(text("tab." + value.id), ignored -> {
                        tab = value;
                        feedback = null;
                        rebuildWidgets();
                    })
                    .bounds(left + 16 + index * (tabWidth + 4), top + 44, tabWidth, 20).build());
            // The button of the tab being shown is disabled so it reads as selected.
            button.active = value != tab;
        }
        switch (tab) {
            case OVERVIEW -> initOverview();
            case ENGINE -> initEngine();
            case LIGHTS -> initLights();
            case DRIVING -> initDriving();
            case DISPLAY -> initDisplay();
        }
        // Access button in the header's top-right corner; the title labels are clipped at
        // panelWidth-108 to leave room for it.
        addRenderableWidget(Button.builder(text("access.general"), ignored ->
                        minecraft.gui.setScreen(new VehicleAccessScreen(this, automobile)))
                .bounds(left + panelWidth - 84, top + 9, 68, 20)
                .tooltip(Tooltip.create(text("access.open_help")))
                .build());
        // Three equal footer buttons with 4-pixel gaps: controls, profiles, done. With panelWidth
        // 360, each is 106 wide, at x offsets 16, 126 and 236.
        int buttonWidth = (panelWidth - 40) / 3;
        addRenderableWidget(Button.builder(text("controls_button"), button ->
                        minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options)))
                .bounds(left + 16, top + panelHeight - 28, buttonWidth, 20)
                .tooltip(Tooltip.create(VehicleClientControls.controlsHint())).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + 24 + buttonWidth * 2, top + panelHeight - 28, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(text("profiles.title"),
                        ignored -> minecraft.gui.setScreen(new VehicleProfilesScreen(this, automobile)))
                .bounds(left + 20 + buttonWidth, top + panelHeight - 28, buttonWidth, 20).build());
        // The return button sits just below the panel, inside the contextHeight reserved in the
        // vertical layout above.
        if (testDriveContext) {
            testDriveReturn = addRenderableWidget(Button.builder(testDriveText("return"),
                            ignored -> GarageTestDriveClient.requestReturn())
                    .bounds(left + 16, top + panelHeight + 4, panelWidth - 32, 20).build());
        }
        // Fills in the empty labels and active flags of the buttons just created; without this
        // they stay blank until the next tick.
        updateState();
    }

    private void initOverview() {
        // Asks to start when the ignition state is 0 and to stop otherwise; the label is set by
        // updateState().
        overviewEngine = addRenderableWidget(Button.builder(Component.empty(), ignored ->
                        VehicleClientControls.requestIgnition(automobile, automobile.getIgnitionState() == 0))
                .bounds(left + 16, top + 112, panelWidth - 32, 20).build());
        int half = (panelWidth - 36) / 2;
        // Asks for the mode that follows the current one in VehicleLightCycle rather than choosing
        // a fixed mode.
        overviewLights = addRenderableWidget(Button.builder(Component.translatable("ui.automobility.quick_lights"), ignored ->
                        VehicleClientControls.requestLightMode(automobile,
                                VehicleLightCycle.nextMode(automobile.getVehicleLightMode())))
                .bounds(left + 16, top + 137, half, 20).build());
        // Sends vehicle signal 3; the label, with its key binding, is filled in by updateState().
        overviewHazards = addRenderableWidget(Button.builder(Component.empty(), ignored ->
                        VehicleClientControls.requestVehicleSignal(automobile, 3))
                .bounds(left + 20 + half, top + 137, half, 20).build());
        overviewCruise = addRenderableWidget(Button.builder(text("cruise.enable"), ignored -> {
                    // The Momentum call returns the message to show. It is shown for 80 ticks and
                    // spoken through the narrator.
                    feedback = MomentumVehicleCapabilities.perform(automobile,
                            MomentumVehicleCapabilities.CruiseAction.TOGGLE);
                    feedbackTicks = 80;
                    minecraft.getNarrator().saySystemNow(feedback);
                }).bounds(left + 16, top + 162, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.automobility.title"), ignored ->
                        minecraft.gui.setScreen(new AutomobilityOptionsScreen(this)))
                .bounds(left + 20 + half, top + 162, half, 20).build());
    }

    private void initEngine() {
        engineToggle = addRenderableWidget(Button.builder(Component.empty(), ignored ->
                        VehicleClientControls.requestIgnition(automobile, automobile.getIgnitionState() == 0))
                .bounds(left + 16, top + 74, panelWidth - 32, 20).build());
        // Each engine button rebuilds the whole settings record from the current entity values
        // with one field changed, so the other two settings are sent back unchanged.
        engineStartMode = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
                    VehicleEngineSettings value = automobile.getVehicleEngineSettings();
                    VehicleClientControls.requestEngineSettings(automobile, new VehicleEngineSettings(
                            !value.automaticStart(), value.idleShutdownSeconds(), value.lightsWithEngine()));
                })
                .bounds(left + 16, top + 99, panelWidth - 32, 20)
                .tooltip(Tooltip.create(text("engine.start_help"))).build());
        engineShutdown = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
                    VehicleEngineSettings value = automobile.getVehicleEngineSettings();
                    // The next idle-shutdown delay is chosen by VehicleEngineSettings from the
                    // current value, the vehicle's maximum and whether manual shutdown is allowed.
                    int next = VehicleEngineSettings.nextDelay(value.idleShutdownSeconds(),
                            automobile.getMaximumEngineIdleSeconds(),
                            automobile.isManualEngineShutdownAllowed());
                    VehicleClientControls.requestEngineSettings(automobile, new VehicleEngineSettings(
                            value.automaticStart(), next, value.lightsWithEngine()));
                })
                .bounds(left + 16, top + 124, panelWidth - 32, 20)
                .tooltip(Tooltip.create(text("engine.shutdown_help"))).build());
        engineLights = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
                    VehicleEngineSettings value = automobile.getVehicleEngineSettings();
                    VehicleClientControls.requestEngineSettings(automobile, new VehicleEngineSettings(
                            value.automaticStart(), value.idleShutdownSeconds(), !value.lightsWithEngine()));
                })
                .bounds(left + 16, top + 149, panelWidth - 32, 20)
                .tooltip(Tooltip.create(text("engine.lights_help"))).build());
        // The hood button exists only for vehicles with an opening hood. When it is absent, the
        // Engine tab draws a key hint in its place.
        if (automobile.hasOpeningHood()) {
            hoodToggle = addRenderableWidget(Button.builder(Component.empty(), ignored ->
                            VehicleClientControls.requestHood(automobile, !automobile.isHoodOpen()))
                    .bounds(left + 16, top + 174, panelWidth - 32, 20).build());
        }
    }

    /**
     * Turns a delay into a label. -1 and 0 have their own keys. Whole minutes use the minutes key
     * with the count in minutes, for example 120 gives 2. Any other value uses the seconds key,
     * for example 90 gives 90.
     */
    private static Component shutdownName(int seconds) {
        if (seconds == -1) return text("engine.shutdown.manual");
        if (seconds == 0) return text("engine.shutdown.immediate");
        return Component.translatable("vehicle.automobility.engine.shutdown."
                        + (seconds % 60 == 0 ? "minutes" : "seconds"),
                seconds % 60 == 0 ? seconds / 60 : seconds);
    }

    private void initLights() {
        int buttonWidth = (panelWidth - 36) / 2;
        // The same hood check also decides whether the headlight dance button is offered.
        boolean mx5 = automobile.hasOpeningHood();
        VehicleLightMode[] modes = {VehicleLightMode.OFF, VehicleLightMode.POSITION,
                VehicleLightMode.LOW, VehicleLightMode.HIGH, VehicleLightMode.AUTO};
        for (int index = 0; index < modes.length; index++) {
            VehicleLightMode mode = modes[index];
            // Five modes in a two-column grid: index % 2 picks the column and index / 2 the row,
            // 25 pixels apart. AUTO at index 4 lands in row 2, column 0, and spans the full width
            // unless the dance button fills the right half of that row.
            Button button = addRenderableWidget(Button.builder(VehicleStatusHud.modeName(mode),
                            ignored -> VehicleClientControls.requestLightMode(automobile, mode))
                    .bounds(left + 16 + (index % 2) * (buttonWidth + 4), top + 74 + (index / 2) * 25,
                            index == modes.length - 1 && !mx5 ? panelWidth - 32 : buttonWidth, 20)
                    .tooltip(Tooltip.create(text("light.help." + mode.name().toLowerCase(Locale.ROOT))
                            .copy().append("\n").append(text("light.cycle_help")))).build());
            modeButtons.put(mode, button);
        }
        if (mx5) {
            // Placed in the right column of the third row (top+124), beside the AUTO button.
            mx5DanceToggle = addRenderableWidget(Button.builder(Component.empty(),
                            ignored -> VehicleClientControls.requestHeadlightDance(automobile))
                    .bounds(left + 20 + buttonWidth, top + 124, buttonWidth, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable(
                        "vehicle.automobility.unattended.open"),
                ignored -> minecraft.gui.setScreen(new VehicleUnattendedLightsScreen(this, automobile)))
                .bounds(left + 16, top + 176, panelWidth - 112, 18)
                .tooltip(Tooltip.create(Component.translatable("vehicle.automobility.unattended.help")))
                .build());
        addRenderableWidget(Button.builder(text("signals.open"), ignored ->
                        minecraft.gui.setScreen(new VehicleSignalsScreen(this, automobile)))
                .bounds(left + panelWidth - 88, top + 176, 72, 18)
                .tooltip(Tooltip.create(text("signals.open_help"))).build());
    }

    private void initDriving() {
        // Toggles between the extended and original driving models based on the snapshot's enabled
        // flag, treating a missing snapshot as not extended.
        drivingModel = addRenderableWidget(Button.builder(Component.empty(), ignored -> {
                    boolean extended = MomentumVehicleCapabilities.snapshot(automobile)
                            .map(MomentumVehicleCapabilities.Snapshot::enabled).orElse(false);
                    MomentumVehicleCapabilities.requestDrivingModel(!extended);
                })
                .bounds(left + 16, top + 74, panelWidth - 32, 20).build());
        // Created only when the vehicle supports driving modes; tick() rebuilds the page when that
        // support appears or disappears.
        if (MomentumVehicleCapabilities.drivingModeSupported(automobile)) {
            drivingMode = addRenderableWidget(Button.builder(Component.empty(),
                            ignored -> requestNextDrivingMode())
                    .bounds(left + 16, top + 99, panelWidth - 32, 20).build());
        }
        // Cruise row: two side buttons of at most 36 pixels and two wide buttons sharing the rest,
        // with 4-pixel gaps. With panelWidth 360, available is 328, sideWidth is 36, toggleWidth
        // is (328-72-12)/2 = 122 and resumeWidth is 122.
        int available = panelWidth - 32;
        int sideWidth = Math.min(36, available / 8);
        int toggleWidth = (available - sideWidth * 2 - 12) / 2;
        int resumeWidth = available - toggleWidth - sideWidth * 2 - 12;
        cruiseToggle = cruiseButton("cruise.enable", MomentumVehicleCapabilities.CruiseAction.TOGGLE,
                left + 16, top + 163, toggleWidth);
        cruiseDecrease = cruiseButton("cruise.decrease", MomentumVehicleCapabilities.CruiseAction.DECREASE,
                left + 20 + toggleWidth, top + 163, sideWidth);
        cruiseIncrease = cruiseButton("cruise.increase", MomentumVehicleCapabilities.CruiseAction.INCREASE,
                left + 24 + toggleWidth + sideWidth, top + 163, sideWidth);
        cruiseResume = cruiseButton("cruise.resume", MomentumVehicleCapabilities.CruiseAction.RESUME,
                left + 28 + toggleWidth + sideWidth * 2, top + 163, resumeWidth);
    }

    private VehicleDrivingMode nextDrivingMode() {
        // When bit 2 of the capabilities is set, the next mode in the enum's cycle is proposed;
        // otherwise the only target is INHERIT.
        return (automobile.getVehicleDrivingModeCapabilities() & 2) != 0
                ? automobile.getVehicleDrivingMode().next() : VehicleDrivingMode.INHERIT;
    }

    private void requestNextDrivingMode() {
        // At most one request is in flight; further clicks are ignored until
        // tickDrivingModeReply() settles it.
        if (requestedDrivingMode != null) return;
        VehicleDrivingMode next = nextDrivingMode();
        // Nothing is sent when the target equals the current mode, for example INHERIT while
        // already INHERIT.
        if (next == automobile.getVehicleDrivingMode()) return;
        if (!VehicleClientControls.requestDrivingMode(automobile, next)) {
            drivingModeFeedback(text("driving.mode.rejected"));
            return;
        }
        // Records the starting mode so tickDrivingModeReply() can tell a change to some other mode
        // apart from no change yet.
        drivingModeBefore = automobile.getVehicleDrivingMode();
        requestedDrivingMode = next;
        drivingModeWaitTicks = 100;
        feedback = text("driving.mode.waiting");
        // Zero ticks keeps the waiting message from being cleared by the countdown in tick() while
        // the reply is pending.
        feedbackTicks = 0;
        updateState();
    }

    /**
     * Ends any pending request and shows the given message for 100 ticks, speaking it through the
     * narrator.
     */
    private void drivingModeFeedback(Component value) {
        drivingModeBefore = null;
        requestedDrivingMode = null;
        drivingModeWaitTicks = 0;
        feedback = value;
        feedbackTicks = 100;
        minecraft.getNarrator().saySystemNow(value);
    }

    /**
     * Settles a pending request each tick, in this order: losing the driver seat or mode support
     * rejects it; reaching the requested mode succeeds; a different change rejects; a non-success
     * server reply is shown; otherwise the wait counts down.
     */
    private void tickDrivingModeReply() {
        if (requestedDrivingMode == null) return;
        if (!VehicleClientControls.isDriver(minecraft, automobile)
                || !MomentumVehicleCapabilities.drivingModeSupported(automobile)) {
            drivingModeFeedback(text("driving.mode.rejected"));
            return;
        }
        Component reply = VehicleClientControls.feedbackFor(automobile);
        // Success is judged by the entity's synchronized mode, not by the reply, so it holds even
        // if no reply arrives.
        if (automobile.getVehicleDrivingMode() == requestedDrivingMode) {
            drivingModeFeedback(Component.translatable("vehicle.automobility.access.updated"));
        } else if (automobile.getVehicleDrivingMode() != drivingModeBefore) {
            drivingModeFeedback(text("driving.mode.rejected"));
        } else if (reply != null && !reply.equals(
                Component.translatable("vehicle.automobility.access.updated"))) {
            drivingModeFeedback(reply);
        } else if (--drivingModeWaitTicks <= 0) {
            drivingModeFeedback(text("driving.mode.rejected"));
        }
    }

    private Button cruiseButton(String key, MomentumVehicleCapabilities.CruiseAction action,
                                int x, int y, int buttonWidth) {
        // Every cruise button shares this handler. The Momentum call returns the message to show
        // for 80 ticks, and updateState() runs at once so the button states reflect the action
        // before the next tick.
        return addRenderableWidget(Button.builder(text(key), button -> {
                    feedback = MomentumVehicleCapabilities.perform(automobile, action);
                    feedbackTicks = 80;
                    minecraft.getNarrator().saySystemNow(feedback);
                    updateState();
                }).bounds(x, y, buttonWidth, 20)
                .tooltip(Tooltip.create(text("cruise.help"))).build());
    }

    private void initDisplay() {
        int halfWidth = (panelWidth - 36) / 2;
        // Each preference button gets a supplier that builds the changed preferences from the
        // current ones; the change is saved only when clicked.
        hudEnabled = preferenceButton(16, 74, halfWidth, () -> {
            VehicleHudPreferences current = VehicleClientControls.preferences();
            return current.withEnabled(!current.enabled());
        });
        hudScale = preferenceButton(20 + halfWidth, 74, halfWidth,
                () -> VehicleClientControls.preferences().nextScale());
        // Single-argument overload, so the position button spans the full width on its own row,
        // which moves up 4 pixels on shorter panels.
        hudPosition = preferenceButton(panelHeight < 252 ? 96 : 100,
                () -> VehicleClientControls.preferences().nextPosition());
        cameraDistance = preferenceButton(16, panelHeight < 252 ? 118 : 126,
                halfWidth, () -> VehicleClientControls.preferences().nextCameraDistance());
        addRenderableWidget(Button.builder(
                        Component.translatable("vehicle.automobility.effects.open_short"),
                        ignored -> minecraft.gui.setScreen(new AutomobilityOptionsScreen(this)))
                .bounds(left + 20 + halfWidth, top + (panelHeight < 252 ? 118 : 126),
                        halfWidth, 20)
                .tooltip(Tooltip.create(Component.translatable(
                        "vehicle.automobility.effects.local_help")))
                .build());
    }

    /**
     * Full-width variant of the preference button at the left margin.
     */
    private Button preferenceButton(int y, Supplier<VehicleHudPreferences> value) {
        return preferenceButton(16, y, panelWidth - 32, value);
    }

    private Button preferenceButton(int x, int y, int buttonWidth,
                                    Supplier<VehicleHudPreferences> value) {
        // Saves the supplied preferences and shows save_failed for 100 ticks only when saving
        // reports failure. updateState() then refreshes the labels either way.
        return addRenderableWidget(Button.builder(Component.empty(), button -> {
                    if (!VehicleClientControls.savePreferences(value.get())) {
                        feedback = text("save_failed");
                        feedbackTicks = 100;
                        minecraft.getNarrator().saySystemNow(feedback);
                    }
                    updateState();
                }).bounds(left + x, top + y, buttonWidth, 20)
                .tooltip(Tooltip.create(text("display.local_help"))).build());
    }

    @Override
    public void tick() {
        // Closes the menu as soon as the player may no longer use it; nothing else is processed
        // that tick.
        if (!VehicleClientControls.canUseMenu(minecraft, automobile)) {
            onClose();
            return;
        }
        // Entering or leaving test drive changes the layout, so the screen rebuilds and waits for
        // the next tick.
        if (testDriveContext != GarageTestDriveClient.matchesVehicle(automobile)) {
            rebuildWidgets();
            return;
        }
        // Runs before the feedback countdown, so a result message set here starts its 100 ticks
        // from this tick.
        tickDrivingModeReply();
        // A count of 0 is skipped, so messages set with zero ticks persist; the message is cleared
        // exactly when the count reaches 0.
        if (feedbackTicks > 0 && --feedbackTicks == 0) feedback = null;
        // If the Momentum snapshot disappears while the Driving tab is shown, the screen falls
        // back to LIGHTS.
        if (tab == Tab.DRIVING && MomentumVehicleCapabilities.snapshot(automobile).isEmpty()) {
            tab = Tab.LIGHTS;
            rebuildWidgets();
        } else if (!small && tab == Tab.DRIVING &&
                (drivingMode != null) != MomentumVehicleCapabilities.drivingModeSupported(automobile)) {
            rebuildWidgets();
        }
        updateState();
    }

    /**
     * Refreshes every existing widget from live state each tick and after actions. Each group is
     * guarded by the null check on one of its buttons, because init() creates a group's buttons
     * together.
     */
    private void updateState() {
        updateTestDriveReturn();
        boolean canControl = VehicleClientControls.isDriver(minecraft, automobile);
        boolean canConfigure = VehicleClientControls.canConfigureDriving(automobile);
        if (overviewEngine != null) {
            overviewEngine.active = canControl;
            overviewLights.active = canControl;
            overviewHazards.active = canControl;
            overviewEngine.setMessage(Component.empty()
                    .append(text(automobile.getIgnitionState() == 0 ? "engine.start" : "engine.stop"))
                    .append(" [").append(VehicleClientControls.engineBinding()).append("]"));
            overviewHazards.setMessage(Component.translatable(
                    "ui.automobility.quick_hazards",
                    VehicleClientControls.binding(VehicleClientControls.hazardsKey())));
            MomentumVehicleCapabilities.Snapshot state = MomentumVehicleCapabilities.snapshot(automobile)
                    .orElse(null);
            // Overview cruise needs driver control, a running engine and cruise enabled in the
            // snapshot; the label follows whether cruise is currently active.
            overviewCruise.active = canControl && automobile.engineRunning()
                    && state != null && state.cruiseEnabled();
            overviewCruise.setMessage(text(state != null && state.cruiseActive()
                    ? "cruise.disable" : "cruise.enable"));
            overviewCruise.setTooltip(Tooltip.create(
                    Component.translatable("ui.automobility.cruise_help")));
        }
        if (drivingModel != null) {
            boolean extended = MomentumVehicleCapabilities.snapshot(automobile)
                    .map(MomentumVehicleCapabilities.Snapshot::enabled).orElse(false);
            // Whether the model can be switched is decided by MomentumVehicleCapabilities, not by
            // the driver check.
            drivingModel.active = MomentumVehicleCapabilities.canChangeDrivingModel();
            drivingModel.setMessage(Component.translatableWithFallback(
                    "vehicle.automobility.driving.model.label", "Driving model: %s",
                    Component.translatableWithFallback("vehicle.automobility.driving.model."
                            + (extended ? "extended" : "original"), extended ? "Extended" : "Original")));
            // The fallback strings are used only when no translation exists for the key.
            drivingModel.setTooltip(Tooltip.create(Component.translatableWithFallback(
                    "vehicle.automobility.driving.model.help",
                    "Server setting. The host or an operator may switch after all loaded cars are parked.")));
        }
        if (engineToggle != null) {
            VehicleEngineSettings value = automobile.getVehicleEngineSettings();
            engineToggle.active = canControl;
            // Starting and stopping needs driver control, while the three setting buttons need
            // configure permission instead.
            engineLights.active = engineShutdown.active = engineStartMode.active = canConfigure;
            engineToggle.setMessage(text(
                    automobile.getIgnitionState() == 0 ? "engine.start" : "engine.stop"));
            engineStartMode.setMessage(text(value.automaticStart()
                    ? "engine.start.automatic" : "engine.start.manual"));
            engineShutdown.setMessage(Component.translatable(
                    "vehicle.automobility.engine.shutdown.label",
                    shutdownName(value.idleShutdownSeconds())));
            engineLights.setMessage(Component.translatable(
                    "vehicle.automobility.engine.lights.label",
                    Component.translatable(value.lightsWithEngine()
                            ? "options.on" : "options.off")));
        }
        // Light mode buttons are active for the driver except the one matching the current mode;
        // the map is empty on other tabs.
        modeButtons.forEach((mode, button) -> button.active =
                canControl && automobile.getVehicleLightMode() != mode);
        if (hoodToggle != null) {
            boolean open = automobile.isHoodOpen();
            hoodToggle.setMessage(text(open ? "hood.close" : "hood.open"));
            // The hood can always be closed when it is open; opening also needs canOpenHood(), and
            // when that fails the tooltip explains why.
            hoodToggle.active = VehicleClientControls.canControlHood(automobile)
                    && (open || automobile.canOpenHood());
            hoodToggle.setTooltip(Tooltip.create(text(
                    !open && !automobile.canOpenHood() ? "hood.unavailable" : "hood.help")));
        }
        if (mx5DanceToggle != null) {
            mx5DanceToggle.setMessage(text(automobile.isHeadlightDanceActive()
                    ? "mx5.dance.stop" : "mx5.dance.start"));
            mx5DanceToggle.active = VehicleClientControls.canControlHeadlightDance(automobile);
            mx5DanceToggle.setTooltip(Tooltip.create(Component.translatable(
                    "vehicle.automobility.mx5.dance.help",
                    VehicleClientControls.mx5HeadlightBinding())));
        }
        if (drivingMode != null) {
            VehicleDrivingMode selected = automobile.getVehicleDrivingMode();
            VehicleDrivingMode next = nextDrivingMode();
            // The button is disabled while a request is pending, when the next mode would be the
            // same, or when the client may not select that mode.
            drivingMode.active = requestedDrivingMode == null && next != selected
                    && VehicleClientControls.canSelectDrivingMode(automobile, next);
            drivingMode.setMessage(Component.translatable(
                    "vehicle.automobility.driving.mode.button", drivingModeName(selected)));
            // The tooltip hint picks the first reason that applies: a pending request, no
            // configure permission, bit 2 clear, otherwise disabled, or the normal help.
            Component hint = requestedDrivingMode != null
                    ? text("driving.mode.waiting")
                    : !canConfigure ? text("driving.mode.configure_only")
                    : (automobile.getVehicleDrivingModeCapabilities() & 2) == 0
                    ? text("driving.mode.server_disabled")
                    : !drivingMode.active ? text("driving.mode.stopped_only")
                    : text("driving.mode.help");
            drivingMode.setTooltip(Tooltip.create(Component.empty()
                    .append(hint).append("\n")
                    .append(Component.translatable(
                            "vehicle.automobility.driving.mode.effective",
                            effectiveDrivingModeName()))));
        }
        if (cruiseToggle != null) {
            MomentumVehicleCapabilities.Snapshot state = MomentumVehicleCapabilities.snapshot(automobile)
                    .orElse(null);
            boolean enabled = canControl && state != null && state.cruiseEnabled();
            cruiseToggle.active = enabled;
            cruiseToggle.setMessage(text(state != null && state.cruiseActive()
                    ? "cruise.disable" : "cruise.enable"));
            // state cannot be null here, because enabled is false whenever state is null and the
            // && stops before state is read.
            cruiseIncrease.active = cruiseDecrease.active = enabled && state.cruiseActive();
            cruiseResume.active = enabled && state.canResume();
        }
        if (hudEnabled != null) {
            boolean writable = VehicleClientControls.preferencesWritable();
            // All four display buttons depend on whether the preference file can be written, and
            // the tooltips explain when it cannot.
            hudEnabled.active = hudScale.active = hudPosition.active = cameraDistance.active = writable;
            Tooltip help = Tooltip.create(text(writable ? "display.local_help" : "display.unreadable"));
            hudEnabled.setTooltip(help);
            hudScale.setTooltip(help);
            hudPosition.setTooltip(help);
            cameraDistance.setTooltip(Tooltip.create(text(
                    writable ? "display.camera_help" : "display.unreadable")));
            VehicleHudPreferences value = VehicleClientControls.preferences();
            hudEnabled.setMessage(Component.translatable("vehicle.automobility.display.enabled",
                    Component.translatable(value.enabled() ? "options.on" : "options.off")));
            hudScale.setMessage(Component.translatable("vehicle.automobility.display.scale",
                    value.scalePercent()));
            cameraDistance.setMessage(Component.translatable(
                    "vehicle.automobility.display.camera_distance", value.cameraDistanceBlocks()));
            hudPosition.setMessage(Component.translatable("vehicle.automobility.display.position",
                    text("position." + value.position().name().toLowerCase(Locale.ROOT))));
        }
    }

    private void updateTestDriveReturn() {
        // Does nothing outside a test drive, since the button is created only then.
        if (testDriveReturn == null) return;
        GarageTestDriveClient.ReturnAvailability state = GarageTestDriveClient.availability(automobile);
        testDriveReturn.active = state.enabled();
        Component label = testDriveText(GarageTestDriveClient.returning() ? "return_waiting" : "return");
        // The reason is appended to the label only while return is unavailable and no return is
        // already in progress; the tooltip always shows it.
        if (!state.enabled() && !GarageTestDriveClient.returning()) {
            label = Component.empty().append(label).append(" · ").append(state.reason());
        }
        testDriveReturn.setMessage(label);
        testDriveReturn.setTooltip(Tooltip.create(Component.empty()
                .append(testDriveText("return_help")).append("\n").append(state.reason())));
    }

    private static Component testDriveText(String key) {
        return Component.translatable("garage.automobility.test_drive." + key);
    }

    /**
     * Both accessors return the test-drive return button, which is null outside a test drive.
     */
    public Button testDriveReturnButton() {
        return testDriveReturn;
    }

    public Button buttonForGarageReturn() {
        return testDriveReturn;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The same key that opens the menu closes it; other keys go to the normal Screen handling.
        KeyMapping key = VehicleClientControls.settingsKey();
        if (key != null && key.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the menu is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        hoveredClippedText = null;
        renderMouseX = mouseX;
        renderMouseY = mouseY;
        // Semi-transparent backdrop over the whole window, drawn in both layouts.
        graphics.fill(0, 0, width, height, 0x9910171D);
        // The minimal layout draws only the wrapped message and widgets, skipping the panel and
        // tab text.
        if (small) {
            graphics.textWithWordWrap(font, text("too_small"), 12, 12,
                    Math.max(1, width - 24), TEXT);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        AutomobilityUiTheme.panel(graphics, left, top, panelWidth, panelHeight);
        if (testDriveContext) {
            graphics.fill(left, top + panelHeight + 3, left + panelWidth, top + panelHeight + 25,
                    0xFFC6C6C6);
            graphics.fill(left, top + panelHeight + 3, left + panelWidth, top + panelHeight + 4,
                    0xFFD2BA85);
        }
        // Header band and divider line; the tab buttons sit just below the divider at top+44.
        graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 35, 0xFFB6B6B6);
        graphics.fill(left + 16, top + 36, left + panelWidth - 16, top + 37, 0xFF888888);
        label(graphics, title, 16, 10, panelWidth - 108, TEXT, mouseX, mouseY);
        label(graphics, automobile.getName(), 16, 23, panelWidth - 108, MUTED, mouseX, mouseY);
        switch (tab) {
            case OVERVIEW -> {
                label(graphics, Component.translatable("vehicle.automobility.hud.motor",
                                Component.translatable("vehicle.automobility.engine.state."
                                        + automobile.getIgnitionState())),
                        16, 77, panelWidth - 32, TEXT, mouseX, mouseY);
                label(graphics, VehicleStatusHud.modeName(automobile.getEffectiveVehicleLightMode()),
                        16, 92, panelWidth - 32, ACCENT, mouseX, mouseY);
                // Overview feedback is drawn only when the panel is at least 248 pixels tall, so
                // it does not collide with the footer buttons.
                if (feedback != null && panelHeight >= 248) {
                    label(graphics, feedback, 16, 190, panelWidth - 32, TEXT, mouseX, mouseY);
                }
            }
            case ENGINE -> {
                // The key hint fills the slot the hood button would use and gets two lines only on
                // a full-height panel.
                if (hoodToggle == null) {
                    paragraph(graphics, Component.translatable(
                            "vehicle.automobility.engine.key_hint",
                            VehicleClientControls.engineBinding()), 16, 176,
                            panelWidth - 32, panelHeight < 252 ? 1 : 2);
                }
            }
            case LIGHTS -> {
                // Shows help for the selected mode on one line and the effective mode below it,
                // which can differ when the selected mode is AUTO.
                paragraph(graphics, text("light.help." + automobile.getVehicleLightMode()
                        .name().toLowerCase(Locale.ROOT)), 16, 152, panelWidth - 32, 1);
                label(graphics, Component.translatable("vehicle.automobility.light.effective",
                                VehicleStatusHud.modeName(automobile.getEffectiveVehicleLightMode())),
                        16, 164, panelWidth - 32, ACCENT, mouseX, mouseY);
            }
            case DRIVING -> drawDriving(graphics, mouseX, mouseY);
            case DISPLAY -> {
                VehicleHudPreferences preferences = VehicleClientControls.preferences();
                int previewTop = panelHeight < 252 ? 155 : 165;
                int previewWidth = panelWidth - 32;
                // The preview fills the space between its top and the footer. With panelHeight 252
                // it is 252-165-32 = 55 pixels tall.
                int previewHeight = panelHeight - previewTop - 32;
                VehicleHudLayout.Layout layout = VehicleHudLayout.resolvePreview(previewWidth,
                        previewHeight, VehicleStatusHud.contentWidth(automobile), preferences);
                // Marks the preview as fitted when the resolved scale is smaller than the
                // preferred one. The 0.0001 margin absorbs float rounding, so 100% preferred with
                // 0.8 resolved counts as fitted, but 1.0 against 1.0 does not.
                boolean fitted = preferences.enabled()
                        && layout.scale() + 0.0001F < preferences.scalePercent() / 100.0F;
                Component status = feedback == null
                        ? text(fitted ? "display.preview_fitted" : "display.preview")
                        : feedback;
                label(graphics, status, 16, panelHeight < 252 ? 144 : 153, panelWidth - 32,
                        feedback == null ? MUTED : 0xFFFFB8A5, mouseX, mouseY);
                graphics.fill(left + 16, top + previewTop, left + 16 + previewWidth,
                        top + previewTop + previewHeight, 0xFF101A20);
                graphics.outline(left + 16, top + previewTop, previewWidth, previewHeight,
                        0xFF314854);
                if (preferences.enabled()) {
                    // The HUD is drawn in coordinates relative to the preview box, so the matrix
                    // is translated first and restored afterwards.
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(left + 16, top + previewTop);
                    VehicleStatusHud.drawPanelAt(graphics, automobile, layout);
                    graphics.pose().popMatrix();
                } else {
                    label(graphics, text("display.preview_hidden"), 24,
                            previewTop + (previewHeight - font.lineHeight) / 2,
                            previewWidth - 16, MUTED, mouseX, mouseY);
                }
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Set after super draws the widgets, so the tooltip for clipped text is not covered by
        // them.
        if (hoveredClippedText != null) {
            graphics.setTooltipForNextFrame(font, hoveredClippedText, mouseX, mouseY);
        }
    }

    private void drawDriving(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        MomentumVehicleCapabilities.Snapshot state = MomentumVehicleCapabilities.snapshot(automobile)
                .orElse(null);
        // Draws nothing if the snapshot vanished; tick() then moves to the Lights tab.
        if (state == null) return;
        if (drivingMode != null) {
            label(graphics, Component.translatable("vehicle.automobility.driving.mode.effective",
                            effectiveDrivingModeName()), 16, 124,
                    panelWidth - 32, ACCENT, mouseX, mouseY);
        } else {
            // Without mode buttons, the slot shows the current preset and whether the server or
            // the global setting controls it.
            label(graphics, presetName(state.preset()), 16, 103, panelWidth - 32,
                    ACCENT, mouseX, mouseY);
            paragraph(graphics, text(state.serverControlled()
                    ? "driving.server_help" : "driving.global_help"), 16, 124,
                    panelWidth - 32, 1);
        }
        // Three cruise states: unavailable, active with its target speed in km/h, or ready.
        Component status = !state.cruiseEnabled() ? text("cruise.unavailable")
                : state.cruiseActive()
                ? Component.translatable("vehicle.automobility.cruise.active", state.targetKmh())
                : text("cruise.ready");
        label(graphics, status, 16, 145, panelWidth - 32,
                state.cruiseActive() ? 0xFF8ADEAE : MUTED, mouseX, mouseY);
        if (feedback != null) label(graphics, feedback, 16, 187, panelWidth - 32, TEXT, mouseX, mouseY);
    }

    static Component drivingModeName(VehicleDrivingMode mode) {
        // Translation key built from the lower-case enum name, for example TOURING becomes
        // driving.mode.touring.
        return text("driving.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static Component presetName(String preset) {
        // Only these three preset strings map to enum constants, so valueOf cannot fail here;
        // "unknown" gets its own key and any other preset uses the Momentum config key.
        if (preset.equals("touring") || preset.equals("balanced") || preset.equals("sport")) {
            return drivingModeName(VehicleDrivingMode.valueOf(preset.toUpperCase(Locale.ROOT)));
        }
        return preset.equals("unknown")
                ? text("driving.unknown")
                : Component.translatable("config.momentum.driving_preset." + preset);
    }

    /**
     * Shows the effective preset only when the extended model is enabled, otherwise the generic
     * Off label.
     */
    private Component effectiveDrivingModeName() {
        return MomentumVehicleCapabilities.snapshot(automobile)
                .map(MomentumVehicleCapabilities.Snapshot::enabled).orElse(false)
                ? presetName(MomentumVehicleCapabilities.effectivePreset(automobile))
                : Component.translatable("options.off");
    }

    /**
     * Draws at most maxLines wrapped lines, 11 pixels apart, and marks the text for a tooltip when
     * lines were dropped and the mouse is over the drawn block.
     */
    private void paragraph(GuiGraphicsExtractor graphics, Component value, int x, int y,
                           int maxWidth, int maxLines) {
        List<FormattedCharSequence> lines = font.split(value, maxWidth);
        for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
            graphics.text(font, lines.get(index), left + x, top + y + index * 11, MUTED, false);
        }
        if (lines.size() > maxLines && renderMouseX >= left + x && renderMouseX < left + x + maxWidth
                && renderMouseY >= top + y && renderMouseY < top + y + maxLines * 11) {
            hoveredClippedText = value;
        }
    }

    /**
     * Draws one line fitted to maxWidth by GarageTextLayout. The full text becomes the hover
     * tooltip only when its natural width exceeds maxWidth and the mouse is over the line.
     */
    private void label(GuiGraphicsExtractor graphics, Component value, int x, int y, int maxWidth,
                       int color, int mouseX, int mouseY) {
        GarageTextLayout.Layout layout = GarageTextLayout.fit(font, value.getString(), maxWidth);
        graphics.text(font, layout.visualOrder(), left + x, top + y, color, false);
        if (layout.fullWidth() > maxWidth && mouseX >= left + x && mouseX < left + x + maxWidth
                && mouseY >= top + y && mouseY < top + y + font.lineHeight) {
            hoveredClippedText = value;
        }
    }

    private static Component text(String key) {
        // Prefixes keys with vehicle.automobility, for example "title" becomes
        // vehicle.automobility.title.
        return Component.translatable("vehicle.automobility." + key);
    }

    /**
     * The id is the suffix of each tab's translation key, as in tab.overview.
     */
    private enum Tab {
        OVERVIEW("overview"), ENGINE("engine"), LIGHTS("lights"),
        DRIVING("driving"), DISPLAY("display");

        private final String id;

        Tab(String id) {
            this.id = id;
        }
    }
}
