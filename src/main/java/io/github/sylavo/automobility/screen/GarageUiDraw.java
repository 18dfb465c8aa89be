/*
 * Draws the garage's flat surfaces, buttons, rows, cards, bars and slots with fills, gradients and
 * outlines in fixed ARGB colors, keeping no state between calls. backdrop paints the screen dim
 * and the panel, rail and hero regions from a Layout; other methods draw one widget into a Box.
 * All text passes through GarageTextLayout.fit, so wide labels end in an ellipsis.
 */
package io.github.sylavo.automobility.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stateless primitive drawing for the garage's flat, fully specified palette. */
public final class GarageUiDraw {
	public static final int TEXT = 0xFFE8ECE6;
	public static final int MUTED = 0xFF94A7A5;
	public static final int ACCENT = 0xFFD6B783;
	public static final int POSITIVE = 0xFFBDD4A1;
	public static final int NEGATIVE = 0xFFE9A48F;
	public static final int BACKGROUND = 0xFF10191D;
	public static final int PANEL = 0xFF18252A;
	public static final int LINE = 0xFF314249;
	public static final int INK = 0xFF172126;

	public enum Surface { PANEL, RAIL, HERO, DRAWER, CARD }

	private GarageUiDraw() {
	}

	public static void backdrop(GuiGraphicsExtractor graphics, GarageUiLayout.Layout layout) {
		graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xEB091014);
		var panel = layout.panel();
		// A translucent panel-sized fill shifted 3 right and 5 down, drawn first so only its right
		// and bottom edges show as a shadow.
		graphics.fill(panel.x() + 3, panel.y() + 5, panel.right() + 3, panel.bottom() + 5, 0x66000000);
		surface(graphics, panel, Surface.PANEL);
		surface(graphics, layout.rail(), Surface.RAIL);
		surface(graphics, layout.hero(), Surface.HERO);
		graphics.fill(panel.x() + 12, panel.y() + 42, panel.right() - 12, panel.y() + 43, LINE);
	}

	public static void surface(GuiGraphicsExtractor graphics, GarageUiLayout.Box box, Surface surface) {
		switch (surface) {
			case PANEL -> {
				fill(graphics, box, BACKGROUND);
				graphics.outline(box.x(), box.y(), box.width(), box.height(), 0xFF35444A);
				graphics.fill(box.x() + 1, box.y() + 1, box.right() - 1, box.y() + 2, 0xFF455158);
			}
			case RAIL -> fill(graphics, box, 0xFF121E22);
			case HERO -> {
				graphics.fillGradient(box.x(), box.y(), box.right(), box.bottom(), 0xFF18282D, 0xFF101C20);
				// The second gradient starts two thirds down and fades from transparent into a
				// floor tint; a 140-pixel hero gets its horizon 92 pixels down.
				int horizon = box.y() + Math.round(box.height() * 0.66F);
				graphics.fillGradient(box.x(), horizon, box.right(), box.bottom(), 0x001D3035, 0xFF1A2B30);
			}
			case DRAWER -> {
				fill(graphics, box, 0xFF152226);
				graphics.fill(box.x(), box.y(), box.right(), box.y() + 1, LINE);
			}
			case CARD -> {
				fill(graphics, box, 0xFF1C2C31);
				graphics.outline(box.x(), box.y(), box.width(), box.height(), LINE);
			}
		}
	}

	public static void button(
		GuiGraphicsExtractor graphics,
		Font font,
		GarageUiLayout.Box box,
		Component label,
		GarageUiButton.Style style,
		boolean active,
		boolean hovered,
		boolean focused,
		boolean selected,
		float alpha
	) {
		boolean primary = style == GarageUiButton.Style.PRIMARY;
		boolean quiet = style == GarageUiButton.Style.QUIET || style == GarageUiButton.Style.TAB
			|| style == GarageUiButton.Style.RAIL;
		// Primary uses the accent, lighter on hover and grey when inactive. Other styles rank
		// selected over hover, count hover only when active, and otherwise give quiet styles a
		// darker fill than SECONDARY.
		int background = primary
			? active ? (hovered ? 0xFFE4CAA0 : ACCENT) : 0xFF354043
			: selected ? 0xFF304044 : hovered && active ? 0xFF30434A : quiet ? 0xFF17262B : 0xFF24343A;
		int stroke = focused ? ACCENT : selected ? 0xFF899B91 : hovered && active ? 0xFF6F8789 : LINE;
		fill(graphics, box, alpha(background, alpha));
		// QUIET, TAB and RAIL are outlined only when hovered, focused or selected; PRIMARY and
		// SECONDARY always are.
		if (!quiet || hovered || focused || selected) {
			graphics.outline(box.x(), box.y(), box.width(), box.height(), alpha(stroke, alpha));
		}
		if (primary && active) {
			graphics.fill(box.x() + 1, box.y() + 1, box.right() - 1, box.y() + 2, alpha(0xFFF0DCB8, alpha));
		}
		if (style == GarageUiButton.Style.RAIL && selected) {
			graphics.fill(box.x(), box.y() + 1, box.x() + 2, box.bottom() - 1, alpha(ACCENT, alpha));
		}
		if (style == GarageUiButton.Style.TAB && selected) {
			graphics.fill(box.x() + 4, box.bottom() - 2, box.right() - 4, box.bottom() - 1, alpha(ACCENT, alpha));
		}
		if (focused) {
			graphics.outline(box.x() + 2, box.y() + 2, Math.max(0, box.width() - 4),
				Math.max(0, box.height() - 4), alpha(primary && active ? INK : ACCENT, alpha));
		}
		int color = !active ? MUTED : primary ? INK : TEXT;
		// The label gets the width minus 6 pixels per side and is centred on its clipped width,
		// one pixel below true vertical centre.
		var fitted = GarageTextLayout.fit(font, label.getString(), Math.max(0, box.width() - 12));
		graphics.text(font, fitted.visualOrder(),
			box.x() + (box.width() - font.width(fitted.visualOrder())) / 2,
			box.y() + (box.height() - font.lineHeight) / 2 + 1, alpha(color, alpha), false);
	}

	public static void railRow(
		GuiGraphicsExtractor graphics,
		Font font,
		GarageUiLayout.Box box,
		Component title,
		Component subtitle,
		boolean selected,
		boolean hovered,
		boolean focused
	) {
		fill(graphics, box, selected ? 0xFF2B3D42 : hovered ? 0xFF203238 : 0xFF142126);
		if (selected) {
			graphics.fill(box.x(), box.y(), box.x() + 2, box.bottom(), ACCENT);
		}
		if (focused) {
			graphics.outline(box.x(), box.y(), box.width(), box.height(), ACCENT);
		}
		text(graphics, font, title, box.x() + 8, box.y() + 7, box.width() - 15,
			selected ? TEXT : 0xFFC1CECA);
		if (subtitle != null) {
			text(graphics, font, subtitle, box.x() + 8, box.y() + 21, box.width() - 15,
				selected ? ACCENT : MUTED);
		}
	}

	public static void partCard(
		GuiGraphicsExtractor graphics,
		Font font,
		GarageUiLayout.Box box,
		Component title,
		Component name,
		Component availability,
		Component delta,
		boolean selected,
		boolean active,
		boolean hovered,
		boolean focused
	) {
		fill(graphics, box, selected ? 0xFF2B3C40 : hovered && active ? 0xFF273B41 : 0xFF1B2B30);
		graphics.outline(box.x(), box.y(), box.width(), box.height(), selected || focused ? ACCENT : LINE);
		text(graphics, font, title, box.x() + 8, box.y() + 6, box.width() - 16, MUTED);
		text(graphics, font, name, box.x() + 8, box.y() + 19, box.width() - 16, active ? TEXT : MUTED);
		if (availability != null) {
			text(graphics, font, availability, box.x() + 8, box.y() + 33, box.width() - 16,
				selected ? ACCENT : MUTED);
		}
		// The delta line sits at y+47 and needs a card at least 62 pixels tall, so
		// GarageUiLayout's 48-pixel motor and wheel cards never show it.
		if (delta != null && box.height() >= 62) {
			text(graphics, font, delta, box.x() + 8, box.y() + 47, box.width() - 16, POSITIVE);
		}
	}

	public static void statBar(
		GuiGraphicsExtractor graphics,
		GarageUiLayout.Box box,
		float current,
		float preview,
		float maximum
	) {
		fill(graphics, box, 0xFF334349);
		// Without a finite positive maximum only the empty track is drawn, which also avoids
		// dividing by zero.
		if (!Float.isFinite(maximum) || maximum <= 0.0F) {
			return;
		}
		if (Float.isFinite(preview)) {
			// The fill shows the preview, in accent unless it falls below the current value.
			// Example: width 100, maximum 10, preview 8, current 5 fills 80 pixels in accent.
			int length = Math.round(Math.clamp(preview / maximum, 0.0F, 1.0F) * box.width());
			int color = !Float.isFinite(current) || preview >= current ? ACCENT : NEGATIVE;
			graphics.fill(box.x(), box.y(), box.x() + length, box.bottom(), color);
		}
		if (Float.isFinite(current) && box.width() > 0) {
			// The current value is a one-pixel tick scaled over width minus one, so a full bar
			// stays inside the box; 5 of 10 on width 100 gives round(49.5) = 50.
			int tick = Math.round(Math.clamp(current / maximum, 0.0F, 1.0F) * (box.width() - 1));
			graphics.fill(box.x() + tick, box.y() - 1, box.x() + tick + 1, box.bottom() + 1, TEXT);
		}
	}

	public static void inventorySlot(GuiGraphicsExtractor graphics, int x, int y, boolean readOnly) {
		graphics.fill(x - 1, y - 1, x + 17, y + 17, readOnly ? 0xFF506560 : LINE);
		graphics.fill(x, y, x + 16, y + 16, 0xFF0E191D);
		graphics.fill(x, y + 15, x + 16, y + 16, 0xFF26383D);
	}

	public static void text(GuiGraphicsExtractor graphics, Font font, Component label, int x, int y, int width, int color) {
		var fitted = GarageTextLayout.fit(font, label.getString(), width);
		graphics.text(font, fitted.visualOrder(), x, y, color, false);
	}

	private static void fill(GuiGraphicsExtractor graphics, GarageUiLayout.Box box, int color) {
		graphics.fill(box.x(), box.y(), box.right(), box.bottom(), color);
	}

	private static int alpha(int color, float alpha) {
		// Scales the color's own alpha byte rather than replacing it; the unsigned shift keeps it
		// positive. Example: 0xFF at 0.5 gives round(127.5) = 128, so 0x80.
		int value = Math.round((color >>> 24) * Math.clamp(alpha, 0.0F, 1.0F));
		return (color & 0x00FFFFFF) | (value << 24);
	}
}
