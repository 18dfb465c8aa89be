/*
 * Lets the player position the vehicle HUD parts on a live preview and save the result. The screen
 * keeps an immutable `VehicleUiSettings` draft and replaces it after every button, drag or
 * arrow-key edit. Each frame draws the preview and the selected part's box from that draft. Done
 * passes the draft to the `accepted` consumer before returning to `parent`; Cancel and Escape
 * return without calling it. Arrow keys only move the selected part while no widget holds focus,
 * so several actions clear focus to hand the keyboard back to `move`.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.vehicle.UnifiedVehicleHud;
import io.github.sylavo.automobility.client.vehicle.VehicleHudPlacement;
import io.github.sylavo.automobility.client.vehicle.VehicleUiSettings;

import java.util.EnumMap;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class VehicleHudEditorScreen extends Screen {
    private enum Part { PANEL, HINTS, RESERVATION }

    private final Screen parent;
    private final Consumer<VehicleUiSettings> accepted;
    private VehicleUiSettings draft;
    private Part selected = Part.PANEL;
    private boolean dragging;
    private boolean resizing;

    private boolean keyboardRequested;
    private boolean chromeHidden;

    private Button chrome;

    private Button anchorButton;

    private final EnumMap<Part, Button> parts = new EnumMap<>(Part.class);

    private double lastX;
    private double lastY;

    public VehicleHudEditorScreen(Screen parent, VehicleUiSettings draft, Consumer<VehicleUiSettings> accepted) {
        super(text("editor.title"));
        this.parent = parent;
        this.draft = draft;
        this.accepted = accepted;
    }

    @Override protected void init() {
        dragging = false;
        parts.clear();
        // Button width is a third of the width less margins, capped at 140 and at least 1; `x`
        // centres three buttons with two 4px gaps, e.g. width 480 gives w 140 and x (480-428)/2 =
        // 26.
        int w = Math.max(1, Math.min(140, (width - 24) / 3)), x = (width - (w * 3 + 8)) / 2;
        for (Part part : Part.values()) {
            Button[] holder = new Button[1];
            holder[0] = Button.builder(text("editor.part." + part.name().toLowerCase(Locale.ROOT)), ignored -> {
                selected = part; dragging = false; updateParts();
            }).bounds(x + part.ordinal() * (w + 4), 6, w, 20).build();
            parts.put(part, addRenderableWidget(holder[0]));
            // The selected part's button is disabled to mark the selection, and `selected`
            // survives re-init, so this holds after a resize.
            holder[0].active = selected != part;
        }
        // When the reservation is selected, this button toggles the region's `enabled` flag
        // instead of cycling the anchor; `updateParts` swaps its label.
        anchorButton = addRenderableWidget(Button.builder(text(selected == Part.RESERVATION ? "editor.reservation_toggle" : "editor.anchor"), ignored -> {
            if (selected == Part.RESERVATION) {
                var r = draft.reservation();
                draft = draft.withReservation(new VehicleUiSettings.Region(!r.enabled(), r.x(), r.y(), r.width(), r.height()));
            } else {
                var p = selected == Part.PANEL ? draft.panel() : draft.hints();
                VehicleUiSettings.Anchor[] all = VehicleUiSettings.Anchor.values();
                // Steps to the next anchor by ordinal and wraps from the last to the first; the
                // offsets reset to fixed values rather than keeping the old ones.
                VehicleUiSettings.Placement next = new VehicleUiSettings.Placement(all[(p.anchor().ordinal() + 1) % all.length], 8, selected == Part.PANEL ? 58 : 105);
                draft = selected == Part.PANEL ? draft.withPanel(next) : draft.withHints(next);
            }
        }).bounds(x, 30, w, 20).tooltip(net.minecraft.client.gui.components.Tooltip.create(text("editor.anchor_help"))).build());
        addRenderableWidget(Button.builder(text("editor.scale"), ignored -> draft = draft.withBasic(draft.basic().nextScale())).bounds(x + w + 4, 30, w, 20).build());
        addRenderableWidget(Button.builder(text("editor.reset"), ignored -> { draft = draft.resetLayout(); dragging = false; }).bounds(x + 2 * (w + 4), 30, w, 20).build());
        addRenderableWidget(Button.builder(text("editor.keyboard"), ignored -> {
            dragging = false;
            keyboardRequested = true;

            // Dropping focus lets the next arrow keys reach `move` instead of this button.
            setFocused(null);
            minecraft.getNarrator().saySystemNow(text("editor.keyboard_help"));
        }).bounds(x, height - 26, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose()).bounds(x + w + 4, height - 26, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> { dragging = false; accepted.accept(draft); minecraft.gui.setScreen(parent); }).bounds(x + 2 * (w + 4), height - 26, w, 20).build());

        chrome = this.addRenderableWidget(Button.builder(Component.literal("UI"), ignored -> {
            chromeHidden = !chromeHidden;
            for (var child : children())
                if (child instanceof AbstractWidget widget) widget.visible = !chromeHidden;
            // The toggle keeps itself visible after the loop so the hidden chrome can be brought
            // back.
            chrome.visible = true;
        }).bounds(Math.max(0, width - 24), 54, 20, 16).tooltip(Tooltip.create(text("editor.chrome_help"))).build());
        // Widgets are rebuilt visible on every init, so a hidden state is reapplied here, leaving
        // only the toggle visible.
        if (chromeHidden) for (var child : children())
            if (child instanceof AbstractWidget widget) widget.visible = widget == chrome;
    }

    private void updateParts() {
        parts.forEach((part, button) -> button.active = part != selected);
        if (anchorButton != null) anchorButton.setMessage(text(selected == Part.RESERVATION ? "editor.reservation_toggle" : "editor.anchor"));
    }

    /**
     * After a widget consumes input, focus is dropped only in keyboard mode or with chrome hidden;
     * the keyboard request is used up once.
     */
    private void focusAfterAction() {
        if (keyboardRequested || chromeHidden) {
            setFocused(null);
            keyboardRequested = false;
        }
    }

    /**
     * Computes the selected part's current screen box from the draft on every call, so it always
     * reflects the latest edit.
     */
    private VehicleHudPlacement.Box selectedBox() {
        return switch (selected) {
            case PANEL -> UnifiedVehicleHud.panelBox(width, height, draft);
            case HINTS -> UnifiedVehicleHud.hintBox(width, height, draft);
            case RESERVATION -> VehicleHudPlacement.reservation(width, height, draft.reservation());
        };
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (super.mouseClicked(event, twice))
        {
            focusAfterAction();
            return true;
        }
        // Left clicks on the preview area between the bars (anywhere when chrome is hidden) are
        // consumed even if they miss the box. Only a hit inside the box starts a drag.
        if ((chromeHidden || (event.y() >= 54 && event.y() < height - 42)) && event.button() == 0) {
            setFocused(null);
            var box = selectedBox();
            if (box.contains(event.x(), event.y())) {
                dragging = true; lastX = event.x(); lastY = event.y();
                // Resizing applies only to the reservation, when Shift is held or the press lands
                // in the 10px square at the box's bottom-right corner.
                resizing = selected == Part.RESERVATION && (event.hasShiftDown() || (event.x() > box.x() + box.width() - 10 && event.y() > box.y() + box.height() - 10));
            }
            return true;
        }
        return false;
    }

    private void move(int dx, int dy, boolean resize) {
        var box = selectedBox();
        if (selected == Part.RESERVATION) {
            var r = draft.reservation();
            // Converts the pixel delta to 1000 units per screen size, e.g. dx 1 on a 500px width
            // gives 2.
            int px = (int) Math.round(dx * 1000.0 / Math.max(1, width));
            int py = (int) Math.round(dy * 1000.0 / Math.max(1, height));
            // A nonzero pixel move always changes the region by at least one unit: dx -1 on a
            // 3000px width rounds to 0 and becomes -1.
            if (dx != 0 && px == 0) px = Integer.signum(dx);
            if (dy != 0 && py == 0) py = Integer.signum(dy);
            draft = draft.withReservation(resize ? new VehicleUiSettings.Region(r.enabled(), r.x(), r.y(), r.width() + px, r.height() + py) : new VehicleUiSettings.Region(r.enabled(), r.x() + px, r.y() + py, r.width(), r.height()));
        }
        else {
            // Other parts are moved by giving the placement helper the box's new top-left corner,
            // and it returns a new placement.
            var p = VehicleHudPlacement.moved(width, height, box, box.x() + dx, box.y() + dy);
            draft = selected == Part.PANEL ? draft.withPanel(p) : draft.withHints(p);
        }
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) return super.mouseDragged(event, dx, dy);

        if (!Double.isFinite(event.x()) || !Double.isFinite(event.y())) return true;
        // The delta is rounded from the last applied point. `lastX` advances only by the whole
        // pixels used, so the fractions add up: from 10, events at 10.4 then 10.6 give 0 then 1.
        int x = (int) Math.round(event.x() - lastX), y = (int) Math.round(event.y() - lastY);
        move(x, y, resizing);
        lastX += x; lastY += y;
        return true;
    }

    /**
     * Ending a drag consumes the release so widgets underneath don't also react to it.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { boolean was = dragging; dragging = false; return was || super.mouseReleased(event); }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.isEscape())
        {
            onClose();
            return true;
        }
        // A focused widget gets the key first (for example to activate it), then focus may be
        // released back to arrow-key editing.
        if (getFocused() != null)
        {
            boolean handled = super.keyPressed(event);
            focusAfterAction();
            return handled;
        }
        // Control makes each step 10 pixels; Shift requests a resize, which `move` uses only for
        // the reservation. Left wins over Right and Up over Down.
        int step = event.hasControlDown() ? 10 : 1;
        if (event.isLeft() || event.isRight() || event.isUp() || event.isDown())
            move(event.isLeft() ? -step : event.isRight() ? step : 0, event.isUp() ? -step : event.isDown() ? step : 0, event.hasShiftDown());
        else
            return super.keyPressed(event);
        return true;
    }

    @Override public void removed() { dragging = false; super.removed(); }
    @Override public void onClose() {
        dragging = false;

        minecraft.gui.setScreen(parent);
    }
    @Override public boolean isPauseScreen() { return false; }
    public boolean isInGameUi() { return minecraft != null && minecraft.level != null; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        graphics.fill(0, 0, width, height, 0x66101010);
        // Clips the preview to the area between the bars; the `Math.max` keeps the clip at least
        // one pixel tall on very small screens.
        graphics.enableScissor(0, chromeHidden ? 0 : 54, width, chromeHidden ? height : Math.max(55, height - 42));
        try {
            UnifiedVehicleHud.drawPreview(graphics, width, height, draft);
            var reserve = VehicleHudPlacement.reservation(width, height, draft.reservation());
            if (draft.reservation().enabled()) {
                graphics.fill(reserve.x(), reserve.y(), reserve.x() + reserve.width(), reserve.y() + reserve.height(), 0x4478A266);
                graphics.outline(reserve.x(), reserve.y(), reserve.width(), reserve.height(), 0xFFB9D7A9);
                graphics.textWithWordWrap(font, text("editor.reservation_label"), reserve.x() + 4, reserve.y() + 4, Math.max(1, reserve.width() - 8), 0xFFFFFFFF);
            }
            var box = selectedBox();
            graphics.outline(box.x(), box.y(), box.width(), box.height(), 0xFFFFFFFF);
        } finally {
            graphics.disableScissor();
        }
        if (!chromeHidden) {
            graphics.fill(0, 0, width, 54, 0xEB333333);
            graphics.fill(0, height - 42, width, height, 0xEB333333);
            graphics.centeredText(font, text("editor.help"), width / 2, height - 39, 0xFFFFFFFF);
        }
        // Widgets are drawn last, on top of the bars.
        super.extractRenderState(graphics, mx, my, delta);
    }

    /**
     * All screen text keys are resolved under the `ui.automobility.` prefix.
     */
    private static Component text(String key) { return Component.translatable("ui.automobility." + key); }
}
