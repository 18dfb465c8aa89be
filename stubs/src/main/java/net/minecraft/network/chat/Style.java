// Stand-in for Minecraft's Style: colour and emphasis of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
    public static final Style EMPTY = new Style(null, false, false, false, false);

    public Style withColor(int rgb) { return new Style(rgb, bold, italic, underlined, strikethrough); }
    public Style withColor(ChatFormatting f) { return f.isColor() ? withColor(f.getColor()) : this; }
    public Style withBold(boolean v) { return new Style(color, v, italic, underlined, strikethrough); }
    public Style withItalic(boolean v) { return new Style(color, bold, v, underlined, strikethrough); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true);
            case RESET -> EMPTY;
            case OBFUSCATED -> this;
            default -> withColor(f);
        };
    }
}
