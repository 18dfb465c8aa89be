/*
 * Shows a diagnostics page for the vehicle renderer: backend and GPU, the iris and shader-pack
 * fields, whether projection is available, temporal state, direct-renderer status and a scope
 * note. Positions come from VehicleEffectsLayout. A diagnostics snapshot is taken in init, so
 * again on each resize, and on refresh; it feeds six wrapped rows. The copy button puts the
 * snapshot's string form on the clipboard. Small windows get a message and a lone back button.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.client.lighting.DirectRendererSupport;
import io.github.sylavo.automobility.client.lighting.VehicleRenderPassPolicy;
import io.github.sylavo.automobility.client.lighting.VehicleRendererDiagnostics;
import io.github.sylavo.automobility.client.vehicle.VehicleEffectsLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VehicleRendererSupportScreen extends Screen {
    private final Screen parent;
    private VehicleEffectsLayout layout;
    private VehicleRendererDiagnostics.Snapshot snapshot;

    public VehicleRendererSupportScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    protected void init() {
        layout = VehicleEffectsLayout.resolve(width, height);
        // The refresh button replaces only this snapshot, without rebuilding the layout.
        snapshot = VehicleRendererDiagnostics.capture();
        if (layout.small()) {
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.back"), ignored -> onClose()
            ).bounds(Math.max(0, width / 2 - 60), Math.max(0, height - 26),
                    Math.min(120, width), 20).build());
            return;
        }
        // Each footer index selects one of the layout's button slots.
        footer(0, text("copy"), () -> minecraft.keyboardHandler.setClipboard(snapshot.toString()));
        footer(1, text("refresh"), () -> snapshot = VehicleRendererDiagnostics.capture());
        footer(2, Component.translatable("gui.back"), this::onClose);
    }

    private void footer(int index, Component label, Runnable action) {
        VehicleEffectsLayout.Bounds b = layout.footer(index);
        addRenderableWidget(Button.builder(label, ignored -> action.run())
                .bounds(b.x(), b.y(), b.width(), b.height()).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xEE162128);
        if (layout.small()) {
            graphics.textWithWordWrap(font,
                    Component.translatable("vehicle.automobility.too_small"),
                    12, 12, Math.max(1, width - 24), 0xFFE4EDF1);
        } else {
            graphics.text(font, title, layout.left() + 16, layout.top() + 10, 0xFFE4EDF1, false);
            DirectRendererSupport.Observation observation = snapshot.direct().observation();
            // "prepared" only when an observation exists and is both enabled and armed. With no
            // observation, the push count shows 0.
            Component direct = text(observation != null && observation.enabled()
                    && observation.armed() ? "prepared" : "standard");
            // An empty iris string is shown as absent. An empty pack name falls back to a
            // translated key built from the shader-pack value.
            List<Component> rows = List.of(
                    Component.translatable("vehicle.automobility.renderer.backend",
                            snapshot.backend(), snapshot.gpu()),
                    Component.translatable("vehicle.automobility.renderer.iris",
                            snapshot.iris().isEmpty() ? text("absent") : Component.literal(snapshot.iris()),
                            snapshot.shaderPackName().isEmpty()
                                    ? text("pack." + snapshot.shaderPack())
                                    : Component.literal(snapshot.shaderPackName())),
                    text(snapshot.pass() == VehicleRenderPassPolicy.Pass.API_UNAVAILABLE
                            ? "suppressed" : "projection_available"),
                    Component.translatable("vehicle.automobility.renderer.temporal",
                            snapshot.temporal().active(), snapshot.temporal().reason()),
                    Component.translatable("vehicle.automobility.renderer.direct",
                            direct, observation == null ? 0L : observation.pushes()),
                    text(VehicleRendererDiagnostics.backend(snapshot.backend())
                            == VehicleRendererDiagnostics.Backend.VULKAN
                            ? "vulkan_unverified" : "scope")
            );
            for (int index = 0; index < rows.size(); index++) {
                // Rows start 43 pixels below the panel top and are spaced 22 apart.
                row(graphics, rows.get(index), 43 + index * 22, mouseX, mouseY);
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Wraps to the inner width and draws at most two lines, 10 pixels apart. Hovering the 20-pixel
     * band shows the full text as a tooltip whether or not it was cut, so any third line is still
     * readable there.
     */
    private void row(
        GuiGraphicsExtractor graphics, Component value, int y, int mouseX, int mouseY
    ) {
        int x = layout.left() + 16;
        int top = layout.top() + y;
        int available = layout.width() - 32;
        List<FormattedCharSequence> lines = font.split(value, available);
        for (int line = 0; line < Math.min(2, lines.size()); line++) {
            graphics.text(font, lines.get(line), x, top + line * 10, 0xFFA7BAC5, false);
        }
        if (mouseX >= x && mouseX < x + available && mouseY >= top && mouseY < top + 20) {
            graphics.setTooltipForNextFrame(font, value, mouseX, mouseY);
        }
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

    private static Component text(String key) {
        return Component.translatable("vehicle.automobility.renderer." + key);
    }
}
