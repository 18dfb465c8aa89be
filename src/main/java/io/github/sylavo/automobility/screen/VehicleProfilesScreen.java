/*
 * Lists the vehicle configuration profiles saved for one car. The player can save the car's
 * current settings under a typed name, cycle through the saved profiles, open a preview to apply
 * one, or delete one with a second confirming click. The selection is an unbounded counter,
 * wrapped onto the live profile list whenever it is read, so it stays valid as the list changes.
 * init rebuilds the widgets on every resize and keeps the typed name. updateState runs after each
 * action and every tick to sync button states and labels. After the preview applies a profile,
 * awaitProfileReply sets a flag that makes tick poll for a reply and show it.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleConfigurationProfile;
import io.github.sylavo.automobility.entity.AutomobileEntity;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VehicleProfilesScreen extends Screen {
    private final Screen parent;
    private final AutomobileEntity car;
    /**
     * selected can go past the list size or be -1 from indexOf; selectedProfile wraps it, so -1
     * with three profiles picks the last one.
     */
    private int left, top, panelWidth, panelHeight, selected;
    /**
     * confirmDelete is the armed state of the two-click delete, and the other actions disarm it.
     * awaitingApply is set only by awaitProfileReply and is cleared by a reply, a save or a
     * delete.
     */
    private boolean small, confirmDelete, awaitingApply;
    private EditBox name;
    private Button save, choose, apply, delete;
    private Component feedback;
    private String nameDraft = "";

    public VehicleProfilesScreen(Screen parent, AutomobileEntity car) {
        super(text("title"));
        this.parent = parent;
        this.car = car;
    }

    protected void init() {
        // init recreates the edit box on resize, so its text is carried over through nameDraft.
        if (name != null) nameDraft = name.getValue();
        delete = apply = choose = save = null;
        name = null;
        panelWidth = Math.max(1, Math.min(360, width - 16));
        panelHeight = Math.max(1, Math.min(252, height - 16));
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        small = panelWidth < 240 || panelHeight < 224;
        if (!small) {
            name = addRenderableWidget(new EditBox(
                    font, left + 16, top + 49, panelWidth - 32, 20, text("name_hint")
            ));
            name.setMaxLength(32);
            name.setHint(text("name_hint"));
            name.setValue(nameDraft);
            // Captures the car's live settings, including the horn and lock-signal confirmation,
            // under the typed name. A RuntimeException thrown while building or saving the profile
            // is reported as an invalid name.
            save = button(74, text("save"), () -> {
                awaitingApply = false;
                try {
                    VehicleConfigurationProfile profile = new VehicleConfigurationProfile(
                            name.getValue(), car.getVehicleEngineSettings(), car.getVehicleLightMode(),
                            car.getVehicleAccess().feedback(), car.isVehicleSignalAutoCancelEnabled(),
                            car.isVehicleComfortSignalsEnabled(), car.isVehicleLockSignalConfirmationEnabled(),
                            car.getVehicleDrivingMode()
                    );
                    boolean saved = VehicleClientControls.saveProfile(profile);
                    feedback = text(saved ? "saved" : "save_failed");
                    if (saved) {
                        // Points the selection at the newly saved profile; if it is not found, -1
                        // wraps to the last entry.
                        selected = VehicleClientControls.profiles().indexOf(profile);
                        name.setValue("");
                        nameDraft = "";
                        confirmDelete = false;
                    }
                } catch (RuntimeException error) {
                    feedback = text("invalid_name");
                }
                updateState();
            });
            save.setTooltip(Tooltip.create(text("save_help")));
            choose = button(99, Component.empty(), () -> {
                // Only increments; selectedProfile wraps the counter back into range.
                selected++;
                confirmDelete = false;
                updateState();
            });
            apply = button(124, text("preview.open"), () -> {
                VehicleConfigurationProfile profile = selectedProfile();
                // Menu access is checked again before opening the preview. This screen is passed
                // as its parent so the preview can return here and call awaitProfileReply.
                if (profile != null && VehicleClientControls.canUseMenu(minecraft, car)) {
                    confirmDelete = false;
                    minecraft.gui.setScreen(new VehicleProfilePreviewScreen(this, car, profile));
                }
            });
            apply.setTooltip(Tooltip.create(text("preview.open_help")));
            delete = button(149, text("delete"), () -> {
                awaitingApply = false;
                VehicleConfigurationProfile profile = selectedProfile();
                if (profile == null) return;
                // The first click only arms the delete and relabels the button; the second click
                // performs the deletion.
                if (!confirmDelete) {
                    confirmDelete = true;
                    updateState();
                    return;
                }
                feedback = text(VehicleClientControls.deleteProfile(profile)
                        ? "deleted" : "save_failed");
                confirmDelete = false;
                updateState();
            });
        }
        // The back button is added in both layouts. In the small layout it is the only widget,
        // clamped to the window.
        addRenderableWidget(Button.builder(
                Component.translatable("gui.back"), ignored -> onClose()
        ).bounds(Math.max(0, left + 16), Math.max(0, top + panelHeight - 28),
                Math.max(1, panelWidth - 32), 20).build());
        updateState();
    }

    private Button button(int y, Component label, Runnable action) {
        return addRenderableWidget(Button.builder(label, ignored -> action.run())
                .bounds(left + 16, top + y, panelWidth - 32, 20).build());
    }

    private VehicleConfigurationProfile selectedProfile() {
        List<VehicleConfigurationProfile> profiles = VehicleClientControls.profiles();
        // floorMod keeps a negative or overgrown index in range, and an empty list yields null.
        return profiles.isEmpty() ? null : profiles.get(Math.floorMod(selected, profiles.size()));
    }

    private void updateState() {
        // save is null only in the small layout, where none of the other buttons exist either.
        if (save == null) return;
        VehicleConfigurationProfile profile = selectedProfile();
        // Typing does not call updateState, so the save button follows the name field through the
        // per-tick refresh.
        save.active = VehicleClientControls.profilesWritable() && !name.getValue().isBlank();
        choose.active = profile != null;
        choose.setMessage(profile == null ? text("empty")
                : Component.translatable("vehicle.automobility.profiles.selected", profile.name()));
        apply.active = profile != null;
        delete.active = profile != null && VehicleClientControls.profilesWritable();
        delete.setMessage(text(confirmDelete ? "confirm_delete" : "delete"));
    }

    void awaitProfileReply(VehicleConfigurationProfile profile) {
        selected = VehicleClientControls.profiles().indexOf(profile);
        awaitingApply = true;
        feedback = text("applying");
        confirmDelete = false;
    }

    public void tick() {
        if (!VehicleClientControls.canUseMenu(minecraft, car)) {
            minecraft.gui.setScreen(null);
            return;
        }
        // Polls every tick until a reply for this car arrives, then shows it once and stops
        // waiting.
        if (awaitingApply) {
            Component reply = VehicleClientControls.profileFeedbackFor(car);
            if (reply != null) {
                feedback = reply;
                awaitingApply = false;
            }
        }
        updateState();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x9910171D);
        if (small) {
            graphics.textWithWordWrap(font,
                    Component.translatable("vehicle.automobility.too_small"),
                    12, 12, Math.max(1, width - 24), 0xFFE4EDF1);
        } else {
            graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFF162128);
            graphics.outline(left, top, panelWidth, panelHeight, 0xFF586D7A);
            graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 35, 0xFF23343F);
            graphics.text(font, title, left + 16, top + 10, 0xFFE4EDF1, false);
            graphics.text(font, text("subtitle"), left + 16, top + 23, 0xFFA7BAC5, false);
            // Unwritable profile storage overrides any feedback with the load-failure text.
            Component message = !VehicleClientControls.profilesWritable() ? text("load_failed")
                    : feedback != null ? feedback : text("help");
            List<FormattedCharSequence> lines = font.split(message, panelWidth - 32);
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                // Up to three lines are drawn at 178, 189 and 200, each only if it ends above
                // panelHeight-30, clear of the back button at panelHeight-28. With panelHeight 224
                // the limit is 194, so the third line is never drawn.
                if (178 + i * 11 + font.lineHeight <= panelHeight - 30) {
                    graphics.text(font, lines.get(i), left + 16, top + 178 + i * 11, 0xFFA7BAC5, false);
                }
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.profiles." + key);
    }
}
