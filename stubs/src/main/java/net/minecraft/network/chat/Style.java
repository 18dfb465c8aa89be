// Stand-in for Minecraft's Style: colour and emphasis of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
    public static final Style EMPTY = new Style(null, false, false, false, false);

    public Integer getColor() { return color; }
    public boolean isBold() { return bold; }
    public boolean isItalic() { return italic; }
    public boolean isEmpty() { return equals(EMPTY); }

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

    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough);
    }
}
