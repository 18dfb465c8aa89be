/*
 * Draws flat panel and divider shapes from filled rectangles.
 */
package io.github.sylavo.automobility.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The light options panel: a dark frame around a light grey face, for dark text. */
public final class AutomobilityUiTheme {
    private AutomobilityUiTheme() {}

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF373737);
        // The face is inset by one pixel on every side, which leaves a one-pixel border in the
        // dark colour.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFC6C6C6);
        // This draws a one-pixel white line along the top edge of the face.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFFFFFFFF);
    }

    public static void divider(GuiGraphicsExtractor graphics, int x, int y, int width) {
        graphics.fill(x, y, x + width, y + 1, 0xFF8B8B8B);
    }
}
