package io.github.sylavo.automobility.client.vehicle;

/**
 * The options panel: at most 340x240, centred with an 8 px margin. Offsets are from the panel's
 * top-left corner. Below 260x226 the pages cannot fit and only a back button is shown.
 */
public record VehicleSettingsLayout(int left, int top, int width, int height, boolean small) {
    public static VehicleSettingsLayout resolve(int screenWidth, int screenHeight) {
        int width = Math.max(1, Math.min(340, screenWidth - 16));
        int height = Math.max(1, Math.min(240, screenHeight - 16));
        return new VehicleSettingsLayout((screenWidth - width) / 2, (screenHeight - height) / 2, width, height,
                width < 260 || height < 226);
    }

    /** The Cancel and Save row, 8 px above the bottom edge. */
    public int footerY() { return height - 28; }

    /** Just below the two graphics help lines, which end at 148. */
    public int graphicsLinkY() { return 152; }

    /** Above the footer note drawn at height - 43. */
    public int dividerY() { return height - 49; }
}
