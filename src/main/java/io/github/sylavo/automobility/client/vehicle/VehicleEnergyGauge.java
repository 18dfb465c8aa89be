/*
 * Draws the energy row for a VehicleEnergyReading: a dark strip, the kind label at the left, the
 * state-coloured percent right-aligned at x, and a segment bar filling the space between. Its
 * vertical place comes from VehicleEnergyPresentation's heights.
 */
package io.github.sylavo.automobility.client.vehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The energy row under the HUD panel, in the panel's unscaled units: a label, ten segments and the
 * percent, ending at x. Nothing is drawn without an energy kind.
 */
public final class VehicleEnergyGauge {
    private static final int SEGMENTS = 10;

    private VehicleEnergyGauge() {}

    public static void draw(GuiGraphicsExtractor graphics, VehicleEnergyReading reading, int x) {
        if (reading == null || !reading.present()) return;
        Font font = Minecraft.getInstance().font;
        int top = VehicleEnergyPresentation.BASE_HEIGHT, bottom = top + VehicleEnergyPresentation.ENERGY_HEIGHT;
        graphics.fill(0, top, x, bottom, 0xEA171A18);
        Component label = Component.translatable("ui.automobility.energy."
                + (reading.kind() == VehicleEnergyReading.Kind.BATTERY ? "battery" : reading.diesel() ? "diesel" : "fuel"));
        int color = switch (reading.state()) {
            case NORMAL -> 0xFF8ADEAE;
            case LOW -> 0xFFFFCE86;
            case CRITICAL, EMPTY, WRONG_FUEL -> 0xFFFF8A7A;
            case UNAVAILABLE -> 0xFF84949D;
        };
        graphics.text(font, label, 4, top + 2, 0xFFE4EDF1, false);
        // An unknown reading shows dashes and no lit segment.
        String value = reading.known() ? reading.percent() + "%" : "--";
        int valueX = x - 4 - font.width(value);
        graphics.text(font, Component.literal(value), valueX, top + 2, color, false);
        // The bar starts 4 px after the label and ends 4 px before the value. For example, x = 200
        // with the value at 170 and a 40 px label gives a start of 48 and segments 11 wide.
        int start = 8 + font.width(label), width = (valueX - 4 - start) / SEGMENTS;
        // When there is no room for the bar, the label and value stay drawn.
        if (width < 2) return;
        int lit = reading.filledSegments(SEGMENTS);
        for (int i = 0; i < SEGMENTS; i++) {
            int left = start + i * width;
            // Each segment is drawn one pixel short, leaving a gap before the next one.
            graphics.fill(left, top + 3, left + width - 1, bottom - 3, i < lit ? color : 0xFF3A4249);
        }
    }
}
