/*
 * Shows a panel with general, sharing and sounds tabs whose buttons ask for access changes on one
 * vehicle through VehicleClientControls.requestAccess. The screen never changes access itself.
 * Every tick, updateState re-reads car.getVehicleAccess() to relabel the buttons and enable or
 * disable them. Picking a tab sets page and rebuilds the widgets, so init first nulls every
 * control field and then creates only the current page's controls; updateState tells the pages
 * apart by which fields are non-null. tick closes the screen outright once canUseMenu fails, while
 * Back returns to the parent.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.util.network.VehicleAccessPackets;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Compact in-world menu for the access settings of one loaded vehicle.
/// Windows too small for the panel show a message instead of rendering
/// controls over one another.
public final class VehicleAccessScreen extends Screen {
    private final Screen parent;
    private final AutomobileEntity car;
    /**
     * page is 0 for general, 1 for sharing and 2 for sounds. selected only ever grows and is
     * reduced modulo the key count in selectedKey.
     */
    private int left, top, panelWidth, panelHeight, page, selected;
    private boolean small;
    private EditBox name;
    private Button claim, lock, publicDrive, publicConfigure, sharedConfigure, add, choose, remove, sound;

    public VehicleAccessScreen(Screen parent, AutomobileEntity car) {
        super(text("title"));
        this.parent = parent;
        this.car = car;
    }

    @Override
    protected void init() {
        // rebuildWidgets runs init again. Without this reset, fields from the previous tab would
        // stay non-null and updateState would keep driving buttons that are no longer on screen.
        claim = lock = publicDrive = publicConfigure = sharedConfigure = add = choose = remove = sound = null;
        name = null;
        // The panel is at most 360×252 with an 8-pixel border each side and at least 1. For
        // example, a 300×200 window gives 284×184, which is small.
        panelWidth = Math.max(1, Math.min(360, width - 16));
        panelHeight = Math.max(1, Math.min(252, height - 16));
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        small = panelWidth < 240 || panelHeight < 224;
        if (small) {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                    .bounds(Math.max(0, left + 16), Math.max(0, top + panelHeight - 28), Math.max(1, panelWidth - 32), 20).build());
            // Every control field is null here, so updateState changes nothing beyond its player
            // check.
            updateState();
            return;
        }
        String[] pages = {"general", "sharing", "sounds"};
        for (int i = 0; i < 3; i++) {
            int target = i;
            // Splits the panel into three equal tabs 4 pixels apart. A 360-wide panel gives
            // 106-pixel tabs at left+16, left+126 and left+236.
            int w = (panelWidth - 40) / 3;
            Button b = addRenderableWidget(Button.builder(text(pages[i]), x -> {
                page = target;
                rebuildWidgets();
            }).bounds(left + 16 + i * (w + 4), top + 44, w, 20).build());
            // The open tab's button is disabled.
            b.active = i != page;
        }
        if (page == 0) {
            // Owner is read when the button is clicked, so it sends CLAIM while the vehicle is
            // unclaimed and RELEASE once it is claimed.
            claim = button(74, () -> request(car.getVehicleAccess().owner() == null
                            ? VehicleAccessPackets.Action.CLAIM : VehicleAccessPackets.Action.RELEASE, 0, ""));
            claim.setTooltip(Tooltip.create(text("claim_help")));
            lock = button(99, () -> request(VehicleAccessPackets.Action.LOCK,
                    car.getVehicleAccess().locked() ? 0 : 1, ""));
            publicDrive = button(124, () -> request(VehicleAccessPackets.Action.PUBLIC_DRIVE,
                    car.getVehicleAccess().publicDrive() ? 0 : 1, ""));
            publicConfigure = button(149, () -> request(VehicleAccessPackets.Action.PUBLIC_CONFIGURE,
                    car.getVehicleAccess().publicConfigure() ? 0 : 1, ""));
            sharedConfigure = button(174, () -> request(VehicleAccessPackets.Action.SHARED_CONFIGURE,
                    car.getVehicleAccess().sharedConfigure() ? 0 : 1, ""));
        } else if (page == 1) {
            name = addRenderableWidget(new EditBox(font, left + 16, top + 74, panelWidth - 32, 20, text("name_hint")));
            name.setMaxLength(36);
            name.setHint(text("name_hint"));
            add = button(99, () -> {
                // The name is sent stripped, and the field is cleared at once whatever the reply.
                request(VehicleAccessPackets.Action.ADD_KEY, 0, name.getValue().strip());
                name.setValue("");
            });
            add.setMessage(text("add_key"));
            add.setTooltip(Tooltip.create(text("name_help")));
            choose = button(124, () -> {
                // Each click moves to the next key. updateState relabels the button with that
                // key's name.
                selected++;
                updateState();
            });
            remove = button(149, () -> {
                VehicleAccessState.TrustedDriver key = selectedKey();
                if (key != null) request(VehicleAccessPackets.Action.REMOVE_KEY, 0, key.id().toString());
            });
            remove.setMessage(text("remove_key"));
        } else {
            // Sends the ordinal of the mode to switch to: CLICK while sounds are silent, SILENT
            // while they click.
            sound = button(74, () -> request(VehicleAccessPackets.Action.FEEDBACK,
                    (car.getVehicleAccess().feedback().click()
                            ? VehicleAccessState.Feedback.SILENT
                            : VehicleAccessState.Feedback.CLICK).ordinal(), ""));
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(Math.max(0, left + 16), Math.max(0, top + panelHeight - 28), Math.max(1, panelWidth - 32), 20).build());
        updateState();
    }

    private Button button(int y, Runnable action) {
        // Labels start empty. updateState sets each label, except add and remove, which get fixed
        // text in init.
        return addRenderableWidget(Button.builder(Component.empty(), b -> action.run())
                .bounds(left + 16, top + y, panelWidth - 32, 20).build());
    }

    private void request(VehicleAccessPackets.Action action, int value, String target) {
        VehicleClientControls.requestAccess(car, action, value, target);
    }

    private VehicleAccessState.TrustedDriver selectedKey() {
        List<VehicleAccessState.TrustedDriver> keys = car.getVehicleAccess().trusted();
        if (keys.isEmpty()) return null;
        // floorMod keeps the index valid as keys come and go: selected = 5 with 3 keys picks index
        // 2, and a negative counter still maps into 0..size − 1.
        return keys.get(Math.floorMod(selected, keys.size()));
    }

    private void updateState() {
        // Without a player there is no UUID to check, so the buttons keep their previous state.
        if (minecraft.player == null) return;
        VehicleAccessState access = car.getVehicleAccess();
        UUID player = minecraft.player.getUUID();
        boolean owner = access.isOwner(player);
        boolean nearby = VehicleClientControls.canUseMenu(minecraft, car);
        // claim is non-null only on the general page, where the other four toggles also exist.
        if (claim != null) {
            // An unclaimed vehicle can be claimed when it is empty or the player is its first
            // passenger. A claimed one can be released only by its owner while it is unlocked and
            // empty.
            claim.active = nearby && (access.owner() == null
                    ? car.getPassengers().isEmpty() || car.getFirstPassenger() == minecraft.player
                    : owner && !access.locked() && car.getPassengers().isEmpty());
            claim.setMessage(text(access.owner() == null ? "claim" : "release"));
            lock.active = nearby && access.owner() != null && access.hasKey(player);
            lock.setMessage(text(access.locked() ? "unlock_button" : "lock_button"));
            publicDrive.active = nearby && owner;
            publicConfigure.active = sharedConfigure.active = nearby && owner;
            // Public configuring also needs public driving to be on.
            publicConfigure.active &= access.publicDrive();
            publicDrive.setMessage(option("public_drive", access.publicDrive()));
            publicConfigure.setMessage(option("public_configure", access.publicConfigure()));
            sharedConfigure.setMessage(option("shared_configure", access.sharedConfigure()));
        }
        if (add != null) {
            // Adding needs a non-blank name and fewer than 8 trusted keys.
            add.active = nearby && owner && !name.getValue().isBlank() && access.trusted().size() < 8;
            VehicleAccessState.TrustedDriver key = selectedKey();
            choose.active = key != null;
            choose.setMessage(key == null ? text("no_keys") : Component.translatable(
                    "vehicle.automobility.access.selected_key", key.name()));
            choose.setTooltip(key == null ? null : Tooltip.create(Component.literal(key.id().toString())));
            remove.active = nearby && owner && key != null;
        }
        if (sound != null) {
            sound.active = nearby && access.mayConfigure(player);
            sound.setMessage(Component.translatable("vehicle.automobility.access.sound_label",
                    text(access.feedback().click() ? "sound.click" : "sound.silent")));
        }
    }

    @Override
    public void tick() {
        // A failed check clears the screen entirely rather than going back to the parent.
        if (!VehicleClientControls.canUseMenu(minecraft, car)) {
            minecraft.gui.setScreen(null);
            return;
        }
        updateState();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x9910171d);
        if (small) {
            graphics.textWithWordWrap(font, Component.translatable("vehicle.automobility.too_small"),
                    12, 12, Math.max(1, width - 24), 0xffe4edf1);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xff162128);
        graphics.outline(left, top, panelWidth, panelHeight, 0xff586d7a);
        graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 35, 0xff23343f);
        graphics.text(font, title, left + 16, top + 10, 0xffe4edf1, false);
        VehicleAccessState access = car.getVehicleAccess();
        // The header reads "unclaimed", "you own" or "owned", depending on the owner and on the
        // local player's UUID.
        String owner = access.owner() == null ? text("unclaimed").getString()
                : access.isOwner(minecraft.player.getUUID()) ? text("you_own").getString() : text("owned").getString();
        graphics.text(font, Component.literal(owner), left + 16, top + 23, 0xffa7bac5, false);
        Component help = text(page == 0 ? "general_help" : page == 1 ? "sharing_help" : "sounds_help");
        Component response = VehicleClientControls.feedbackFor(car);
        // A feedback message for this vehicle replaces the tab's help text.
        if (response != null) help = response;
        List<FormattedCharSequence> lines = font.split(help, panelWidth - 32);
        // Help starts below each tab's last control: 201 after the general toggles (the last ends
        // at 194), 178 after remove (ends at 169), and 106 after the sound button (ends at 94).
        int y = page == 0 ? 201 : page == 1 ? 178 : 106;
        int maximum = page == 0 ? 1 : 3;
        // Lines stop at the tab's maximum, or sooner if the next line would pass panelHeight − 30,
        // just above the Back button at panelHeight − 28.
        for (int i = 0; i < Math.min(maximum, lines.size()) && y + i * 11 + font.lineHeight <= panelHeight - 30; i++) {
            graphics.text(font, lines.get(i), left + 16, top + y + i * 11, 0xffa7bac5, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private static Component option(String key, boolean enabled) {
        // The label takes the translated on or off text as its argument.
        return Component.translatable("vehicle.automobility.access." + key,
                Component.translatable(enabled ? "options.on" : "options.off"));
    }

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.access." + key);
    }
}
