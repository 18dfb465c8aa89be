/*
 * Lets the player pick a lighting quality preset, open the custom graphics editor, and set or mute
 * the signal volume. All changes go to a draft copy of the client effects preferences taken when
 * the screen is built. Each control replaces the draft, clears any save error and calls
 * updateState, which enables controls only while VehicleClientEffects reports the preferences as
 * writable. Save writes the draft and closes on success, or shows and narrates a failure. Text cut
 * to fit and under the mouse becomes a tooltip.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.lighting.ComplementaryTemporalProjection;
import io.github.sylavo.automobility.client.lighting.VehicleRenderPassPolicy;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleClientEffects;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsLayout;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsPreferences;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The draft is read once at construction and survives rebuilds. unmutedVolume is declared after
 * draft, so it can read it: it takes the saved volume if that is above 0, else 40. This gives
 * Unmute a level to restore even when the screen opens muted.
 */
public final class VehicleEffectsScreen extends Screen {private final Screen parent; private final EnumMap<VehicleLightQuality, Button> qualityButtons = new EnumMap<>(VehicleLightQuality.class); private VehicleEffectsPreferences draft = VehicleClientEffects.preferences(); private VehicleEffectsLayout layout; private VolumeSlider volume; private Button mute, save, custom; private int unmutedVolume = draft.signalVolumePercent() > 0 ? draft.signalVolumePercent() : 40; private Component feedback; private Component hoveredText;
    public VehicleEffectsScreen(Screen parent) { super(text("title")); this.parent = parent; }
    /**
     * The map is cleared because init runs again on every rebuild, such as a resize, and would
     * otherwise keep buttons that are no longer on screen. A small layout gets only a Back button
     * and none of the editing controls.
     */
    @Override protected void init() { qualityButtons.clear(); layout = VehicleEffectsLayout.resolve(width, height); if (layout.small()) { addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose()).bounds(Math.max(0, width / 2 - 60), Math.max(0, height - 26), Math.min(120, width), 20).build()); return; }
      VehicleLightQuality[] qualities = VehicleLightQuality.displayOrder();
      // Choosing a preset replaces the draft's quality, and updateState then disables that
      // preset's button.
      for (int index = 0; index < qualities.length; index++) { VehicleLightQuality quality = qualities[index]; VehicleEffectsLayout.Bounds b = layout.quality(index); qualityButtons.put(quality, addRenderableWidget(Button.builder(Component.translatable(quality.translationKey()), ignored -> { draft = draft.withQuality(quality); feedback = null; updateState(); }).bounds(b.x(), b.y(), b.width(), b.height()).tooltip(Tooltip.create(qualityHelp(quality))).build())); }
      VehicleEffectsLayout.Bounds customBounds = layout.custom();
      // The editor opens with this screen as its parent, the current quality as its reset preset
      // and the draft's custom settings as its start. Its Done callback stores only the custom
      // part back into this draft.
      custom = addRenderableWidget(Button.builder(text("custom"), ignored -> minecraft.gui.setScreen(new VehicleCustomGraphicsScreen(this, draft.quality(), draft.custom(), value -> { draft = draft.withCustom(value); feedback = null; }))).bounds(customBounds.x(), customBounds.y(), customBounds.width(), customBounds.height()).tooltip(Tooltip.create(text("custom_help"))).build()); VehicleEffectsLayout.Bounds volumeBounds = layout.volume(); volume = addRenderableWidget(new VolumeSlider(volumeBounds)); volume.setTooltip(Tooltip.create(text("volume_help"))); VehicleEffectsLayout.Bounds muteBounds = layout.mute();
      // Muting remembers the current level before setting 0, and unmuting restores that level. The
      // slider is moved with showPercent, which skips applyValue, so it cannot overwrite
      // unmutedVolume or the draft again.
      mute = addRenderableWidget(Button.builder(Component.empty(), ignored -> { if (draft.signalVolumePercent() > 0) { unmutedVolume = draft.signalVolumePercent(); draft = draft.withSignalVolumePercent(0); } else draft = draft.withSignalVolumePercent(unmutedVolume); volume.showPercent(draft.signalVolumePercent()); feedback = null; updateState(); }).bounds(muteBounds.x(), muteBounds.y(), muteBounds.width(), muteBounds.height()).build());
      // Controls opens the key bind screen with this screen as its parent. Back closes without
      // writing, so any draft changes are lost.
      VehicleEffectsLayout.Bounds controlsBounds = layout.footer(0); addRenderableWidget(Button.builder(Component.translatable("vehicle.automobility.controls_button"), ignored -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options))).bounds(controlsBounds.x(), controlsBounds.y(), controlsBounds.width(), controlsBounds.height()).tooltip(Tooltip.create(VehicleClientControls.signalsHint())).build()); VehicleEffectsLayout.Bounds backBounds = layout.footer(1); addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose()).bounds(backBounds.x(), backBounds.y(), backBounds.width(), backBounds.height()).tooltip(Tooltip.create(text("cancel_help"))).build()); VehicleEffectsLayout.Bounds saveBounds = layout.footer(2);
      // On a failed save the screen stays open. The failure text replaces the status line and is
      // spoken at once by the narrator.
      save = addRenderableWidget(Button.builder(text("save"), ignored -> { if (VehicleClientEffects.savePreferences(draft)) onClose(); else { feedback = text("save_failed"); minecraft.getNarrator().saySystemNow(feedback); updateState(); } }).bounds(saveBounds.x(), saveBounds.y(), saveBounds.width(), saveBounds.height()).tooltip(Tooltip.create(text("apply_help"))).build()); updateState(); }
    /**
     * The null checks cover calls made before those widgets exist, for example from tick after an
     * init that took the small-layout branch. A preset button is disabled only when it matches the
     * draft's quality while custom is off, so with custom enabled every preset can be picked. The
     * mute label reads Unmute exactly when the volume is 0.
     */
    private void updateState() { boolean writable = VehicleClientEffects.writable(); qualityButtons.forEach((quality, button) -> button.active = writable && (draft.customEnabled() || quality != draft.quality())); if (custom != null) {custom.active = writable; custom.setMessage(text(draft.customEnabled() ? "custom_active" : "custom"));} if (volume != null) volume.active = writable; if (mute != null) {mute.active = writable; mute.setMessage(text(draft.signalVolumePercent() == 0 ? "unmute" : "mute"));} if (save != null) save.active = writable; }
    /**
     * Checking every tick lets the controls follow changes in writability while the screen stays
     * open.
     */
    @Override public void tick() { updateState(); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
    /**
     * The header band fills the panel's top 35 pixels inside its 1-pixel outline. The status line
     * shows, in order of precedence: a save failure, then the renderer-suppressed note when the
     * pass API is unavailable, then the writable or file-preserved hint. It uses the warning
     * colour unless there is no feedback and the file is writable. The tooltip is queued after
     * super so it draws above the widgets.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {hoveredText = null; g.fill(0, 0, width, height, 0x9910171D); if (layout.small()) {g.textWithWordWrap(font, Component.translatable("vehicle.automobility.too_small"), 12, 12, Math.max(1, width - 24), 0xFFE4EDF1);} else {g.fill(layout.left(), layout.top(), layout.left() + layout.width(), layout.top() + layout.height(), 0xFF162128); g.outline(layout.left(), layout.top(), layout.width(), layout.height(), 0xFF586D7A); g.fill(layout.left() + 1, layout.top() + 1, layout.left() + layout.width() - 1, layout.top() + 35, 0xFF23343F); label(g, title, 10, 0xFFE4EDF1, mouseX, mouseY); label(g, text("local"), 23, 0xFFA7BAC5, mouseX, mouseY); label(g, text("quality_label"), 42, 0xFF8DD4E7, mouseX, mouseY); label(g, text("audio_label"), 115, 0xFF8DD4E7, mouseX, mouseY); Component status = feedback != null ? feedback : text(VehicleClientEffects.writable() ? "apply_help" : "file_preserved"); if (feedback == null && ComplementaryTemporalProjection.passState() == VehicleRenderPassPolicy.Pass.API_UNAVAILABLE) status = Component.translatable("vehicle.automobility.renderer.suppressed"); label(g, status, layout.height() - 43, feedback == null && VehicleClientEffects.writable() ? 0xFFA7BAC5 : 0xFFFFB8A5, mouseX, mouseY);} super.extractRenderState(g, mouseX, mouseY, delta); if (hoveredText != null) g.setTooltipForNextFrame(font, hoveredText, mouseX, mouseY); }
    /**
     * Draws one line at panel offset y, cut to the width inside the 16-pixel margins. The full
     * text is kept for the tooltip only when it did not fit and the mouse is within that line's
     * box.
     */
    private void label(GuiGraphicsExtractor graphics, Component value, int y, int color, int mouseX, int mouseY) { int available = layout.width() - 32; GarageTextLayout.Layout fitted = GarageTextLayout.fit(font, value.getString(), available); graphics.text(font, fitted.visualOrder(), layout.left() + 16, layout.top() + y, color, false); if (fitted.fullWidth() > available && mouseX >= layout.left() + 16 && mouseX < layout.left() + layout.width() - 16 && mouseY >= layout.top() + y && mouseY < layout.top() + y + font.lineHeight) hoveredText = value; }
    /**
     * Wraps the text and draws at most maxLines lines, 11 pixels apart. The full text becomes the
     * tooltip only when lines were dropped and the mouse is over the drawn block.
     */
    private void paragraph(GuiGraphicsExtractor graphics, Component value, int y, int maxLines, int mouseX, int mouseY) { int available = layout.width() - 32; List<FormattedCharSequence> lines = font.split(value, available); for (int index = 0; index < Math.min(maxLines, lines.size()); index++) graphics.text(font, lines.get(index), layout.left() + 16, layout.top() + y + index * 11, 0xFFA7BAC5, false); if (lines.size() > maxLines && mouseX >= layout.left() + 16 && mouseX < layout.left() + layout.width() - 16 && mouseY >= layout.top() + y && mouseY < layout.top() + y + maxLines * 11) hoveredText = value; }
    /**
     * Maps the 0..1 slider value to a whole percentage by rounding, so 0.374 gives 37. User drags
     * go through applyValue, which also records any non-zero level for Unmute. showPercent only
     * moves the knob and relabels it.
     */
    private final class VolumeSlider extends AbstractSliderButton {private VolumeSlider(VehicleEffectsLayout.Bounds bounds) { super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), Component.empty(), draft.signalVolumePercent() / 100D); updateMessage(); } @Override protected void updateMessage() { setMessage(Component.translatable("vehicle.automobility.effects.volume", (int) Math.round(value * 100D))); } @Override protected void applyValue() { int percent = (int) Math.round(value * 100D); draft = draft.withSignalVolumePercent(percent); if (percent > 0) unmutedVolume = percent; feedback = null; updateState(); } private void showPercent(int percent) { value = percent / 100D; updateMessage(); }}
    /**
     * Locale.ROOT keeps the lowercase key independent of the player's locale.
     */
    private static Component qualityHelp(VehicleLightQuality quality) { return text("quality_help." + quality.name().toLowerCase(Locale.ROOT)); }
    /**
     * Keys on this screen use the vehicle.automobility.effects. prefix, unlike the custom screen's
     * keys.
     */
    private static Component text(String key) { return Component.translatable("vehicle.automobility.effects." + key); }
}
