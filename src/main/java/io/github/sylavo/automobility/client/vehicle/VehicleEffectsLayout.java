/*
 * Computes panel and widget rectangles from the screen size; every widget position is an offset
 * from the panel's left and top.
 */
package io.github.sylavo.automobility.client.vehicle;

/**
 * The dark vehicle panels (effects, custom graphics, renderer support, unattended lights): at most
 * 320x250, centred with an 8 px margin. Below 236x220 only a back button is shown.
 */
public record VehicleEffectsLayout(int left, int top, int width, int height, boolean small) {
    public record Bounds(int x, int y, int width, int height) {}

    public static VehicleEffectsLayout resolve(int screenWidth, int screenHeight) {
        // A screen 300 wide gives a width of 284; the floor of 1 keeps tiny screens from producing
        // a zero or negative width.
        int width = Math.max(1, Math.min(320, screenWidth - 16));
        int height = Math.max(1, Math.min(250, screenHeight - 16));
        return new VehicleEffectsLayout((screenWidth - width) / 2, (screenHeight - height) / 2, width, height,
                width < 236 || height < 220);
    }

    /** Four preset buttons in one row under the quality label, 3 px apart. */
    public Bounds quality(int index) {
        // 32 covers both side margins and 9 covers the three gaps, so a width of 320 gives buttons
        // 69 wide.
        int w = (width - 32 - 9) / 4;
        return new Bounds(left + 16 + index * (w + 3), top + 54, w, 20);
    }

    public Bounds custom() { return new Bounds(left + 16, top + 78, width - 32, 20); }

    /** The volume slider shares the row under the audio label with the 80 px mute button. */
    public Bounds volume() { return new Bounds(left + 16, top + 127, width - 116, 20); }

    /**
     * Starts 4 px after the volume slider ends and ends 16 px from the right edge.
     */
    public Bounds mute() { return new Bounds(left + width - 96, top + 127, 80, 20); }

    /** Three footer buttons, 4 px apart, 8 px above the bottom edge. */
    public Bounds footer(int index) {
        // 40 is the two margins plus two 4 px gaps, so a width of 320 gives buttons 93 wide.
        int w = (width - 40) / 3;
        return new Bounds(left + 16 + index * (w + 4), top + height - 28, w, 20);
    }
}
