/*
 * Edits a working copy of the custom vehicle graphics settings on two tabs, lights and particles,
 * and passes the result to the callback only when Done is pressed. Each option button cycles one
 * field: its click builds a new settings object into draft and rebuilds every widget, which
 * recomputes each label and tooltip from the new draft. The particles flag decides which tab's
 * rows init adds. It lives on the screen, so it survives those rebuilds. Reset reloads the draft
 * from the seed preset, and Cancel and Back return to the parent without calling the callback.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.lighting.VehicleSmallLampLighting;
import io.github.sylavo.automobility.client.vehicle.VehicleCustomGraphicsSettings;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsLayout;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Seed is the preset that Reset copies from. Draft is replaced as a whole on every option click,
 * and layout is resolved again from the screen size on each init.
 */
public final class VehicleCustomGraphicsScreen extends Screen {private final Screen parent; private final VehicleLightQuality seed; private final Consumer<VehicleCustomGraphicsSettings> accepted; private VehicleCustomGraphicsSettings draft; private VehicleEffectsLayout layout; private boolean particles;
    public VehicleCustomGraphicsScreen(Screen parent, VehicleLightQuality seed, VehicleCustomGraphicsSettings draft, Consumer<VehicleCustomGraphicsSettings> accepted) { super(text("title")); this.parent = parent; this.seed = seed; this.draft = draft; this.accepted = accepted; }
    /**
     * On a small layout, init adds only a Back button and returns before any option row is built.
     * The button is centred and 120 wide, or as wide as the screen if that is narrower. Render
     * then shows the too-small message instead of the rows.
     */
    @Override protected void init() { layout = VehicleEffectsLayout.resolve(width, height); if (layout.small()) { addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose()).bounds(Math.max(0, width / 2 - 60), Math.max(0, height - 26), Math.min(120, width), 20).build()); return; }
      // The two tab buttons share the inner width, with a 16-pixel margin on each side and a
      // 4-pixel gap. For a panel 300 wide, half is (300 - 36) / 2 = 132, so the buttons span
      // 16..148 and 152..284, leaving 16 on the right.
      int x = layout.left() + 16, half = (layout.width() - 36) / 2;
      Button lights = addRenderableWidget(Button.builder(text("lights"), ignored -> { particles = false; rebuildWidgets(); }) .bounds(x, layout.top() + 44, half, 20).build());
      Button effects = addRenderableWidget(Button.builder(text("particles"), ignored -> { particles = true; rebuildWidgets(); }) .bounds(x + half + 4, layout.top() + 44, half, 20).build());
      // The button for the tab already shown is disabled, which marks the current tab.
      lights.active = particles; effects.active = !particles;
      if (!particles) {
          // Priority is stored from 1 up but shown and cycled from 0. Its ceiling of 6 - visible
          // keeps priority + visible at 7 or less. Example with priority 3 and visible 2: the row
          // shows 2, next(2, 4) gives 3, and priority becomes 4. From priority 5, the shown 4 hits
          // the ceiling and wraps back to priority 1.
          row(0, "priority", draft.priorityFullCars() - 1, () -> replace(1 + next(draft.priorityFullCars() - 1, 6 - draft.visibleFullCars()), draft.visibleFullCars(), draft.coneCars(), draft.spill(), draft.driftParticlesPercent(), draft.exhaustSmoke()));
          // Visible cycles from 0 up to 7 - priority, the same cap seen from the other side. A
          // value already above its ceiling wraps to 0 on the next click, because next tests
          // current >= maximum.
          row(1, "visible", draft.visibleFullCars(), () -> replace(draft.priorityFullCars(), next(draft.visibleFullCars(), 7 - draft.priorityFullCars()), draft.coneCars(), draft.spill(), draft.driftParticlesPercent(), draft.exhaustSmoke()));
          row(2, "cones", draft.coneCars(), () -> replace(draft.priorityFullCars(), draft.visibleFullCars(), next(draft.coneCars(), 7), draft.spill(), draft.driftParticlesPercent(), draft.exhaustSmoke()));
          // Spill steps to the next enum constant in declaration order and wraps from the last
          // constant back to the first.
          row(3, "spill", text("spill." + draft.spill().name().toLowerCase(Locale.ROOT)), () -> { VehicleCustomGraphicsSettings.Spill[] values = VehicleCustomGraphicsSettings.Spill.values(); replace(draft.priorityFullCars(), draft.visibleFullCars(), draft.coneCars(), values[(draft.spill().ordinal() + 1) % values.length], draft.driftParticlesPercent(), draft.exhaustSmoke()); });
      } else {
          // Drift cycles 0, 25, 50, 100 and back to 0. Any other stored percentage also jumps to
          // 0.
          row(0, "drift", draft.driftParticlesPercent(), () -> replace(draft.priorityFullCars(), draft.visibleFullCars(), draft.coneCars(), draft.spill(), switch (draft.driftParticlesPercent()) { case 0 -> 25; case 25 -> 50; case 50 -> 100; default -> 0; }, draft.exhaustSmoke()));
          row(1, "exhaust", Component.translatable(draft.exhaustSmoke() ? "options.on" : "options.off"), () -> replace(draft.priorityFullCars(), draft.visibleFullCars(), draft.coneCars(), draft.spill(), draft.driftParticlesPercent(), !draft.exhaustSmoke()));
      }
      // Reset only replaces the draft. Nothing reaches the callback until Done is pressed.
      footer(0, text("reset"), () -> { draft = VehicleCustomGraphicsSettings.forPreset(seed); rebuildWidgets(); });
      footer(1, Component.translatable("gui.cancel"), this::onClose);
      // The callback runs before onClose, so the parent already holds the new settings when it is
      // shown again.
      footer(2, Component.translatable("gui.done"), () -> { accepted.accept(draft); onClose(); });
    }
    /**
     * Returns 0 once current reaches or passes maximum, so the cycle covers 0..maximum inclusive.
     */
    private static int next(int current, int maximum) { return current >= maximum ? 0 : current + 1; }
    /**
     * The rebuild is what refreshes labels and tooltips, because both are fixed when each button
     * is created.
     */
    private void replace(int priority, int visible, int cones, VehicleCustomGraphicsSettings.Spill spill, int smoke, boolean exhaust) { draft = new VehicleCustomGraphicsSettings(priority, visible, cones, spill, smoke, exhaust); rebuildWidgets(); }
    /**
     * Rows are 20 high on a 25-pixel pitch starting at top + 73. The fourth light row therefore
     * ends at top + 168, just above the total text at top + 176. The value is passed as the
     * translation argument of the row's label.
     */
    private void row(int index, String key, Object value, Runnable action) { addRenderableWidget(Button.builder(Component.translatable("vehicle.automobility.custom." + key, value), ignored -> action.run()).bounds(layout.left() + 16, layout.top() + 73 + index * 25, layout.width() - 32, 20).tooltip(Tooltip.create(tooltip(key, draft))).build()); }
    /**
     * Only the six keys that row passes are handled here, and any other key throws
     * IllegalArgumentException.
     */
    static Component tooltip(String key, VehicleCustomGraphicsSettings value) { return switch (key) {
        // Priority 1 gets its own "none" text. Any other priority passes both the shown count
        // (priority - 1) and the stored priority.
        case "priority" -> value.priorityFullCars() == 1 ? text("priority.none_help") : Component.translatable("vehicle.automobility.custom.priority_help", value.priorityFullCars() - 1, value.priorityFullCars());
        case "visible" -> value.visibleFullCars() == 0 ? text("visible.none_help") : Component.translatable("vehicle.automobility.custom.visible_help", value.visibleFullCars());
        case "cones" -> value.coneCars() == 0 ? text("cones.none_help") : Component.translatable("vehicle.automobility.custom.cones_help", value.coneCars());
        // The spill help quotes the car limit and radius from the lamp budget for the spill's
        // quality, so the text follows VehicleSmallLampLighting rather than fixed numbers.
        case "spill" -> { VehicleSmallLampLighting.Budget b = VehicleSmallLampLighting.budget(value.spill().quality()); yield Component.translatable("vehicle.automobility.custom.spill." + value.spill().name().toLowerCase(Locale.ROOT) + "_help", b.maxCars(), b.radius()); }
        case "drift" -> switch (value.driftParticlesPercent()) { case 0 -> text("drift.off_help"); case 100 -> text("drift.full_help"); default -> Component.translatable("vehicle.automobility.custom.drift_help", value.driftParticlesPercent()); };
        case "exhaust" -> text(value.exhaustSmoke() ? "exhaust.on_help" : "exhaust_help");
        default -> throw new IllegalArgumentException("Unknown graphics option " + key);
    }; }
    /**
     * Footer slot 0 is Reset, whose tooltip names the seed preset. Slot 1 is Cancel and slot 2 is
     * Done.
     */
    private void footer(int index, Component label, Runnable action) { VehicleEffectsLayout.Bounds b = layout.footer(index); addRenderableWidget(Button.builder(label, ignored -> action.run()).bounds(b.x(), b.y(), b.width(), b.height()).tooltip(Tooltip.create(index == 0 ? Component.translatable("vehicle.automobility.custom.reset_help", Component.translatable(seed.translationKey())) : text(index == 1 ? "cancel_help" : "done_help"))).build()); }
    /**
     * The full-screen fill is drawn before super, so the buttons paint over it. The particles tab
     * has only two rows, ending at top + 118, so its note moves up to top + 128.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {g.fill(0, 0, width, height, 0xEE162128); if (layout.small()) {g.textWithWordWrap(font, Component.translatable("vehicle.automobility.too_small"), 12, 12, Math.max(1, width - 24), 0xFFE4EDF1);} else {g.text(font, title, layout.left() + 16, layout.top() + 10, 0xFFE4EDF1, false); g.text(font, text("main"), layout.left() + 16, layout.top() + 26, 0xFFA7BAC5, false); Component help = particles ? text("cosmetic") : Component.translatable("vehicle.automobility.custom.total", draft.priorityFullCars() + draft.visibleFullCars(), draft.coneCars()); g.textWithWordWrap(font, help, layout.left() + 16, particles ? layout.top() + 128 : layout.top() + 176, layout.width() - 32, 0xFFA7BAC5);} super.extractRenderState(g, mouseX, mouseY, delta); }
    /**
     * Only returns to the parent. The draft is dropped unless Done has already passed it on.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    /**
     * This is not a pause screen, so the game keeps running while it is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
    private static Component text(String key) { return Component.translatable("vehicle.automobility.custom." + key); }
}
