/*
 * Fits a string into a pixel width by keeping it whole if it fits, otherwise binary-searching the
 * longest prefix followed by an ellipsis. The Font overload plugs Minecraft's visual ordering and
 * width into the general one, which takes them as functions. The full string's width is always
 * returned alongside.
 */
package io.github.sylavo.automobility.screen;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Clips text to a width with a trailing ellipsis, producing a visual-order sequence paired with
 * the complete string width.
 */
final class GarageTextLayout {
	private static final String ELLIPSIS = "\u2026";

	private GarageTextLayout() {
	}

	static Layout fit(Font font, String content, int availableWidth) {
		var language = Language.getInstance();
		return fit(
			content,
			availableWidth,
			text -> language.getVisualOrder(FormattedText.of(text)),
			font::width
		);
	}

	static Layout fit(
		String content,
		int availableWidth,
		Function<String, FormattedCharSequence> visualOrder,
		ToIntFunction<FormattedCharSequence> measure
	) {
		var limit = Math.max(0, availableWidth);
		var full = visualOrder.apply(content);
		int fullWidth = measure.applyAsInt(full);
		if (fullWidth <= limit) {
			return new Layout(full, fullWidth);
		}
		// If the lone ellipsis is too wide, an empty sequence is returned; otherwise it is the
		// result for a zero-length prefix.
		var best = visualOrder.apply(ELLIPSIS);
		if (measure.applyAsInt(best) > limit) {
			return new Layout(FormattedCharSequence.EMPTY, fullWidth);
		}

		// Prefix width is monotonic for practical text. Never split a surrogate pair.
		int low = 0;
		// The full string is known not to fit, so prefixes up to length minus one are searched.
		// Example: abcdef with 6-pixel glyphs and limit 30 tries prefix 2 (fits), 4 (exactly 30),
		// 5 (36), giving abcd plus the ellipsis.
		int high = content.length() - 1;
		while (low <= high) {
			int middle = low + (high - low) / 2;
			int end = middle;
			if (end > 0 && Character.isHighSurrogate(content.charAt(end - 1))
				&& Character.isLowSurrogate(content.charAt(end))) {
				end--;
			}
			var candidate = visualOrder.apply(content.substring(0, end) + ELLIPSIS);
			if (measure.applyAsInt(candidate) <= limit) {
				best = candidate;
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		return new Layout(best, fullWidth);
	}

	record Layout(FormattedCharSequence visualOrder, int fullWidth) {
	}
}
