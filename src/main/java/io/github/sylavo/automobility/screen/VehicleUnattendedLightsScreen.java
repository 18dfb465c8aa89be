/*
 * Client-side menu for how long a parked car's lights stay on, plus a button to re-enable them. It
 * relies on a server-side state snapshot read through `VehicleUnattendedLightsClient.state`. The
 * screen asks for that snapshot with a null request when it opens and again every 20 ticks. The
 * buttons send a new delay or light mode, and `update` re-derives labels and activity on each
 * tick. Until a snapshot arrives the screen shows "waiting", then "unavailable" once 40 ticks have
 * passed.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightSettings;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsLayout;
import io.github.sylavo.automobility.client.vehicle.VehicleUnattendedLightsClient;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.util.network.VehicleUnattendedLightPackets;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Menu for the unattended-vehicle light delay and rearm controls. */
public final class VehicleUnattendedLightsScreen extends Screen {
    private final Screen parent;
    private final AutomobileEntity car;
    private VehicleEffectsLayout layout;
    private Button delay;
    private Button work;
    private Button rearm;
    /**
     * Counts ticks since the screen opened; it drives the refresh every 20 ticks and the switch
     * from "waiting" to "unavailable" at 40.
     */
    private int ticks;

    public VehicleUnattendedLightsScreen(Screen parent, AutomobileEntity car) {
        super(text("title"));
        this.parent = parent;
        this.car = car;
    }

    @Override
    protected void init() {
        // The shared layout decides the panel bounds and whether the screen is too small for the
        // full menu.
        layout = VehicleEffectsLayout.resolve(this.width, this.height);
        if (layout.small()) {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(Math.max(0, this.width / 2 - 60), Math.max(0, this.height - 26), Math.min(120, this.width), 20).build());
            return;
        }
        // Requests the delay that follows the current selection, as computed by `nextDelay` from
        // the server's maximum and its unlimited flag; nothing is sent before a state has arrived.
        delay = button(62, Component.empty(), () -> {
            VehicleUnattendedLightPackets.State state = VehicleUnattendedLightsClient.state(car);
            if (state != null) VehicleUnattendedLightsClient.request(car, VehicleUnattendedLightSettings.nextDelay(
                state.selectedSeconds(), state.maximumSeconds(), state.allowUnlimited()));
        }, "delay_help");
        work = button(88, text("work"), () -> {
            VehicleUnattendedLightPackets.State state = VehicleUnattendedLightsClient.state(car);
            // Sends 1800 seconds capped by the server maximum, so a 600-second maximum sends 600.
            if (state != null) VehicleUnattendedLightsClient.request(car, Math.min(1800, state.maximumSeconds()));
        }, "work_help");
        // Re-sends the current light mode, or LOW when the lights are OFF.
        rearm = button(114, text("rearm"), () -> VehicleClientControls.requestLightMode(car,
            car.getVehicleLightMode() == VehicleLightMode.OFF ? VehicleLightMode.LOW : car.getVehicleLightMode()), "rearm_help");
        // The Back button sits 28 pixels above the panel bottom; its returned widget is not kept.
        button(layout.height() - 28, Component.translatable("gui.back"), this::onClose, "help");
        // The same null request repeats every 20 ticks from `tick`; unlike the button actions, it
        // carries no chosen delay.
        VehicleUnattendedLightsClient.request(car, null);
        update();
    }

    private Button button(int offsetY, Component message, Runnable action, String help) {
        return addRenderableWidget(Button.builder(message, b -> action.run())
            .bounds(layout.left() + 16, layout.top() + offsetY, layout.width() - 32, 20)
            .tooltip(Tooltip.create(text(help))).build());
    }

    private void update() {
        VehicleUnattendedLightPackets.State state = VehicleUnattendedLightsClient.state(car);
        // Changing anything requires being the driver and having configure access for the local
        // player's UUID.
        boolean mutate = VehicleClientControls.isDriver(this.minecraft, car)
            && car.getVehicleAccess().mayConfigure(this.minecraft.player.getUUID());
        // The buttons are absent on the small-screen layout.
        if (delay != null) {
            // Cycling the delay needs a positive maximum or unlimited allowed, while the work
            // preset needs a positive maximum.
            delay.active = mutate && state != null && (state.maximumSeconds() > 0 || state.allowUnlimited());
            work.active = mutate && state != null && state.maximumSeconds() > 0;
            rearm.active = mutate;
            delay.setMessage(state == null
                ? text(ticks < 40 ? "waiting" : "unavailable")
                : Component.translatable("vehicle.automobility.unattended.delay", delayName(state.selectedSeconds())));
        }
    }

    @Override
    public void tick() {
        if (!VehicleClientControls.canUseMenu(this.minecraft, car)) onClose();
        else {
            ticks++;
            // Refreshes the server state once per 20 ticks while the menu stays open.
            if (ticks % 20 == 0) VehicleUnattendedLightsClient.request(car, null);
            update();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xEE162128);
        if (layout.small()) graphics.textWithWordWrap(this.font,
            Component.translatable("vehicle.automobility.too_small"), 12, 12, Math.max(1, this.width - 24), 0xFFE4EDF1);
        else {
            int left = layout.left() + 16;
            graphics.text(this.font, title, left, layout.top() + 10, 0xFFE4EDF1, false);
            graphics.textWithWordWrap(this.font, text("help"), left, layout.top() + 27, layout.width() - 32, 0xFFA7BAC5);
            VehicleUnattendedLightPackets.State state = VehicleUnattendedLightsClient.state(car);
            // Shows the delay actually in effect next to the server maximum, with the same
            // waiting/unavailable fallback as the delay button.
            Component status = state == null
                ? text(ticks < 40 ? "waiting" : "unavailable")
                : Component.translatable("vehicle.automobility.unattended.effective",
                    delayName(state.effectiveSeconds()), delayName(state.maximumSeconds()));
            graphics.textWithWordWrap(this.font, status, left, layout.top() + 145, layout.width() - 32, 0xFF8DD4E7);
            graphics.textWithWordWrap(this.font, text("restore_help"), left, layout.top() + 174, layout.width() - 32, 0xFFA7BAC5);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Negative means never and zero means immediate; exact multiples of 60 are shown as minutes,
     * so 120 gives 2 minutes while 90 stays 90 seconds.
     */
    private static Component delayName(int seconds) {
        if (seconds < 0) return text("never");
        if (seconds == 0) return text("immediate");
        return Component.translatable("vehicle.automobility.unattended." + (seconds % 60 == 0 ? "minutes" : "seconds"),
            seconds % 60 == 0 ? seconds / 60 : seconds);
    }

    /**
     * Always returns to the parent, including when `tick` closes the menu because it is no longer
     * usable.
     */
    @Override public void onClose() { this.minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.unattended." + key);
    }
}
