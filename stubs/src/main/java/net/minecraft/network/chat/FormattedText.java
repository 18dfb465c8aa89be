// Stand-in for Minecraft's FormattedText: text that can be flattened to a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }
}
