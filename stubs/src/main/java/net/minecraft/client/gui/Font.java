// Stand-in for Minecraft's Font: fixed 6-pixel glyphs, 9-pixel lines; measures, clips and word-wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public final int lineHeight = 9;

	/**
	 * Every code point counts as 6 pixels in this stub, while Minecraft's Font adds up each
	 * glyph's own width, so in the game narrow letters such as i take less room.
	 */
	public int width(String text) { return text.codePointCount(0, text.length()) * 6; }
	public int width(FormattedText text) { return width(text.getString()); }
	public int width(FormattedCharSequence text) { return width(FormattedCharSequence.plain(text)); }

	public String plainSubstrByWidth(String text, int maxWidth) {
		int end = 0;
		while (end < text.length() && width(text.substring(0, text.offsetByCodePoints(end, 1))) <= maxWidth) {
			end = text.offsetByCodePoints(end, 1);
		}
		return text.substring(0, end);
	}

	/** Splits into lines no wider than maxWidth, breaking at spaces where it can and at newlines always. */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			do {
				String line = plainSubstrByWidth(rest, Math.max(maxWidth, 6));
				if (line.length() < rest.length()) {
					int space = line.lastIndexOf(' ');
					if (space > 0) line = line.substring(0, space);
				}
				if (line.isEmpty()) line = rest.substring(0, rest.offsetByCodePoints(0, 1));
				lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
				rest = rest.substring(line.length()).stripLeading();
			} while (!rest.isEmpty());
		}
		return lines;
	}
}
