/*
 * Pure predicates and geometry for the reverse-release hint, with no state. visible is a plain
 * conjunction of eight flags, and stationary accepts speeds within ±0.001. resolve turns a
 * requested width and line count into a screen rectangle clamped inside 4 px margins and above
 * both the main pod and the action-bar reserve. It returns null when that is impossible.
 */
package io.github.obredor.momentum.hud;

final class ReverseReleaseHintLayout {
    static final int EDGE_MARGIN = 4;
    static final int MIN_WIDTH = 96;
    static final int MAX_WIDTH = 304;
    static final int MAIN_POD_CLEARANCE = 17;
    static final int ACTION_BAR_RESERVE = 84;
    static final int VERTICAL_PADDING = 8;
    static final int MAX_LINE_HEIGHT = 32;
    static final int MAX_LINE_COUNT = 8;

    private ReverseReleaseHintLayout() {
    }

    static boolean visible(boolean driver, boolean menuOpen, boolean hudEnabled,
                            boolean compactDashboard, boolean hintEnabled, boolean waitingForRelease,
                            boolean rawBrakeHeld, boolean stationary) {
        return driver && !menuOpen && hudEnabled && compactDashboard && hintEnabled
                && waitingForRelease && rawBrakeHeld && stationary;
    }

    /**
     * NaN or infinite speed counts as moving, so the hint stays hidden.
     */
    static boolean stationary(double signedEffectiveSpeed) {
        return Double.isFinite(signedEffectiveSpeed)
                && Math.abs(signedEffectiveSpeed) <= 0.001;
    }

    static Panel resolve(int screenWidth, int screenHeight, int mainX, int mainY,
                         int requestedWidth, int lineHeight, int lineCount) {
        // Degenerate sizes and unusual fonts or line counts are rejected up front. This also keeps
        // the long products below small.
        if (screenWidth <= 0 || screenHeight <= 0 || requestedWidth <= 0
                || lineHeight < 1 || lineHeight > MAX_LINE_HEIGHT
                || lineCount < 1 || lineCount > MAX_LINE_COUNT) {
            return null;
        }
        long maximumWidth = Math.min(MAX_WIDTH, (long) screenWidth - 2 * EDGE_MARGIN);
        if (maximumWidth < MIN_WIDTH) {
            return null;
        }
        // Because maximumWidth is at most screenWidth - 8, maximumX below is always at least
        // EDGE_MARGIN, so the next clamp's bounds are never inverted.
        long width = Math.clamp(requestedWidth, MIN_WIDTH, maximumWidth);
        long height = (long) lineHeight * lineCount + VERTICAL_PADDING;
        long maximumX = screenWidth - width - EDGE_MARGIN;
        // The panel's left edge follows mainX but is pushed back onscreen. Example: screenWidth
        // 320 and width 192 allow x in 4..124.
        long x = Math.clamp(mainX, EDGE_MARGIN, maximumX);
        // Sit above the main pod and keep clear of the action bar area.
        long bottom = Math.min((long) mainY - MAIN_POD_CLEARANCE, screenHeight - ACTION_BAR_RESERVE);
        // Example: screenHeight 240, mainY 200, two lines of 9 px. bottom = min(183, 156) = 156,
        // height = 26, y = 130.
        long y = bottom - height;
        // A panel that would start above the top margin returns null instead of overlapping the
        // pod or being cut off.
        if (x < EDGE_MARGIN || y < EDGE_MARGIN
                || x + width > screenWidth - EDGE_MARGIN
                || y + height > screenHeight - EDGE_MARGIN) {
            return null;
        }
        return new Panel((int) x, (int) y, (int) width, (int) height);
    }

    record Panel(int x, int y, int width, int height) {
    }

}
