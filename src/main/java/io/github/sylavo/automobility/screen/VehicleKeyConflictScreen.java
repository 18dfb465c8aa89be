/*
 * Lists key mappings bound to the same key as a mapping the policy marks as owned, with each
 * pair's kind, a page at a time. `find` builds the pair list and `init` recomputes it on every
 * build, so returning from the key binds screen shows current bindings. The page buttons change
 * `page` and rebuild the widgets, and `init` clamps the page again. Rendering draws the rows of
 * the current page and a count of pairs classed as conflicts.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.vehicle.VehicleKeyConflictPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class VehicleKeyConflictScreen extends Screen {
    private final Screen parent; private List<Pair> pairs = List.of(); private int page; private int perPage;
    private int left; private int top; private int panelWidth; private int panelHeight;

    public VehicleKeyConflictScreen(Screen parent) { super(text("keys.title")); this.parent = parent; }

    /**
     * `first` is the owned mapping that matched, and `second` is the mapping sharing its key.
     */
    public record Pair(KeyMapping first, KeyMapping second, VehicleKeyConflictPolicy.Kind kind) {}

    public static List<Pair> find(KeyMapping[] mappings) {
        List<Pair> result = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        // Compares every owned, bound mapping with every other bound mapping with a different
        // name, so the cost grows with the square of the mapping count.
        for (KeyMapping a : mappings) if (VehicleKeyConflictPolicy.owned(a.getName()) && !a.isUnbound())
            for (KeyMapping b : mappings) if (a != b && !a.getName().equals(b.getName()) && !b.isUnbound() && a.same(b)) {
                // The two names are joined in sorted order, so A–B and B–A give one key and a pair
                // of two owned mappings is listed once.
                String key = a.getName().compareTo(b.getName()) < 0 ? a.getName() + "\n" + b.getName() : b.getName() + "\n" + a.getName();
                if (seen.add(key)) result.add(new Pair(a, b, VehicleKeyConflictPolicy.classify(a.getName(), b.getName())));
            }
        // The sort is stable, so pairs stay in discovery order within each kind, and kinds follow
        // the enum's declaration order.
        result.sort(Comparator.comparing(Pair::kind));
        return List.copyOf(result);
    }

    @Override protected void init() {
        pairs = find(minecraft.options.keyMappings);
        panelWidth = Math.max(1, Math.min(430, width - 16)); panelHeight = Math.max(1, Math.min(300, height - 16));
        // Rows are 32px high in the space left after the header and buttons, at least one per
        // page; a panel height of 300 gives (300-116)/32 = 5.
        left = (width - panelWidth) / 2; top = (height - panelHeight) / 2; perPage = Math.max(1, (panelHeight - 116) / 32);
        // The last page index is `(size-1)/perPage`; with no pairs this is -1/5, which truncates
        // to 0.
        page = Math.clamp(page, 0, Math.max(0, (pairs.size() - 1) / perPage));
        int half = (panelWidth - 36) / 2;
        Button previous = addRenderableWidget(Button.builder(text("keys.previous"), ignored -> { page--; rebuildWidgets(); }).bounds(left + 16, top + panelHeight - 66, half, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(text("keys.next"), ignored -> { page++; rebuildWidgets(); }).bounds(left + 20 + half, top + panelHeight - 66, half, 20).build());
        next.active = (page + 1) * perPage < pairs.size();
        // Opens the standard key binds screen with this screen as its parent, so backing out
        // returns here and re-runs `init`.
        addRenderableWidget(Button.builder(Component.translatable("ui.automobility.keybinds"), ignored -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options))).bounds(left + 16, top + panelHeight - 30, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose()).bounds(left + 20 + half, top + panelHeight - 30, half, 20).build());
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    public boolean isInGameUi() { return minecraft != null && minecraft.level != null; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        graphics.fill(0, 0, width, height, 0x88101010);
        AutomobilityUiTheme.panel(graphics, left, top, panelWidth, panelHeight);
        graphics.text(font, title, left + 16, top + 12, 0xFF202020, false);
        // Only pairs of kind CONFLICT are counted, although rows are shown for every kind.
        long conflicts = pairs.stream().filter(p -> p.kind() == VehicleKeyConflictPolicy.Kind.CONFLICT).count();
        graphics.text(font, Component.translatable("ui.automobility.keys.count", conflicts), left + 16, top + 29, 0xFF202020, false);
        if (pairs.isEmpty()) graphics.textWithWordWrap(font, text("keys.none"), left + 16, top + 55, panelWidth - 32, 0xFF202020);
        for (int i = 0; i < perPage && page * perPage + i < pairs.size(); i++) {
            // Each row has three 10px text lines: the key and the owned mapping's name, the other
            // mapping's name, then the kind.
            Pair p = pairs.get(page * perPage + i); int y = top + 52 + i * 32;
            MutableComponent label = net.minecraft.network.chat.Component.empty().append(p.first().getTranslatedKeyMessage()).append(" • ").append(net.minecraft.network.chat.Component.translatable(p.first().getName()));
            MutableComponent detail = net.minecraft.network.chat.Component.translatable(p.second().getName());
            graphics.text(font, GarageTextLayout.fit(font, label.getString(), panelWidth - 32).visualOrder(), left + 16, y, 0xFF202020, false);
            graphics.text(font, GarageTextLayout.fit(font, detail.getString(), panelWidth - 32).visualOrder(), left + 16, y + 10, 0xFF454545, false);
            graphics.text(font, text("keys." + p.kind().name().toLowerCase(Locale.ROOT)), left + 16, y + 20,
                    p.kind() == VehicleKeyConflictPolicy.Kind.CONFLICT ? 0xFF7C2525 : 0xFF285B25, false);
            // The hover area covers the row's three lines (30px) inside the panel's 16px margins,
            // and shows the untruncated texts.
            if (mx >= left + 16 && mx < left + panelWidth - 16 && my >= y && my < y + 30)
                graphics.setTooltipForNextFrame(font, net.minecraft.network.chat.Component.empty().append(label).append("\n").append(detail).append("\n").append(text("keys.no_remap")), mx, my);
        }
        super.extractRenderState(graphics, mx, my, delta);
    }

    private static Component text(String key) { return Component.translatable("ui.automobility." + key); }
}
