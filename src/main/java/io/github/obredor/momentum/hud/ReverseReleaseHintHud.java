/*
 * Draws the reverse-release hint panel above the main dashboard pod. It is shown only while the
 * driver is stopped, waiting for a reverse release and holding the brake. Visibility and placement
 * come from ReverseReleaseHintLayout. This class measures the two translated strings, wraps them
 * and paints a background, an accent strip and the text. The method returns the panel's top y, or
 * Integer.MAX_VALUE when nothing was drawn, so the result can serve as the topmost occupied row.
 */
package io.github.obredor.momentum.hud;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.obredor.momentum.config.MomentumConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

final class ReverseReleaseHintHud {
    private ReverseReleaseHintHud() {
    }

    static int render(GuiGraphicsExtractor graphics, Minecraft client, AutomobileEntity auto,
                       MomentumConfig.BarHud config, int screenWidth, int screenHeight, int mainX, int mainY) {
        // The visibility check needs both client.player and client.level to be present before the
        // car and config flags are read. Every one of the eight flags must hold for the hint to
        // show.
        if (client.player == null || client.level == null || !ReverseReleaseHintLayout.visible(
                auto.isDriving(client.player),
                client.gui.screen() != null,
                MomentumHudContributor.dashboardEnabled(),
                config.compactDashboard,
                config.reverseReleaseHint,
                auto.waitingForReverseRelease(),
                auto.rawBrakePedalHeld(),
                ReverseReleaseHintLayout.stationary(auto.getEffectiveSpeed()))) {
            // Integer.MAX_VALUE means "no panel": as a top coordinate it lies below any real
            // screen row.
            return Integer.MAX_VALUE;
        }
        // This mirrors the width check in resolve, which fails when screenWidth minus two 4 px
        // margins is under 96. Any screen narrower than 104 px skips text measurement entirely.
        if (screenWidth < ReverseReleaseHintLayout.MIN_WIDTH + ReverseReleaseHintLayout.EDGE_MARGIN * 2) {
            return Integer.MAX_VALUE;
        }

        MutableComponent title = Component.translatable("hint.momentum.reverse_release.title");
        MutableComponent action = Component.translatable("hint.momentum.reverse_release.action");
        // The widest string plus 12 px allows 6 px of inset on each side, matching the text x and
        // the scissor. Long math keeps the sum from overflowing. Example: widths 150 and 180 give
        // 192, which the clamp to 96..304 keeps at 192, then screenWidth - 8 may cap it further.
        long measuredWidth = Math.max(client.font.width(title), client.font.width(action))
                + 12L;
        int width = (int) Math.min(Math.clamp(measuredWidth, (long) ReverseReleaseHintLayout.MIN_WIDTH,
                (long) ReverseReleaseHintLayout.MAX_WIDTH), screenWidth - 2L * ReverseReleaseHintLayout.EDGE_MARGIN);
        // Both texts are wrapped to the inner width. Their combined line count must be 1 to 8, or
        // resolve returns null.
        List<FormattedCharSequence> titleLines = client.font.split(
                title, width - 12);
        List<FormattedCharSequence> actionLines = client.font.split(
                action, width - 12);
        ReverseReleaseHintLayout.Panel panel = ReverseReleaseHintLayout.resolve(
                screenWidth, screenHeight, mainX, mainY, width, client.font.lineHeight,
                titleLines.size() + actionLines.size());
        // Resolve returns null when the lines or the screen cannot hold the panel inside the
        // margins, for example when it would rise past the top edge.
        if (panel == null) {
            return Integer.MAX_VALUE;
        }

        graphics.fill(panel.x(), panel.y(), panel.x() + panel.width(), panel.y() + panel.height(), 0xE016181A);
        // A 2 px accent strip is painted over the left edge of the background, in the same colour
        // as the title text.
        graphics.fill(panel.x(), panel.y(), panel.x() + 2, panel.y() + panel.height(), 0xFFFFD36E);
        // The clip area starts 6 px in from each side and 4 px (half of VERTICAL_PADDING) in from
        // the top and bottom. Text that wraps into more rows than measured is cut off rather than
        // spilling out.
        graphics.enableScissor(
                panel.x() + 6,
                panel.y() + ReverseReleaseHintLayout.VERTICAL_PADDING / 2,
                panel.x() + panel.width() - 6,
                panel.y() + panel.height() - ReverseReleaseHintLayout.VERTICAL_PADDING / 2);
        try {
            // Title lines are drawn first, then action lines, one font lineHeight apart. This
            // matches the height resolve allotted: lineHeight × lineCount + 8.
            int y = panel.y() + ReverseReleaseHintLayout.VERTICAL_PADDING / 2;
            for (FormattedCharSequence line : titleLines) {
                graphics.text(client.font, line,
                        panel.x() + 6, y, 0xFFFFD36E, false);
                y += client.font.lineHeight;
            }
            for (FormattedCharSequence line : actionLines) {
                graphics.text(client.font, line,
                        panel.x() + 6, y, 0xFFEEEEEE, false);
                y += client.font.lineHeight;
            }
        } finally {
            // Disabling the scissor in finally keeps a failed text draw from leaving later HUD
            // rendering clipped.
            graphics.disableScissor();
        }
        return panel.y();
    }
}
