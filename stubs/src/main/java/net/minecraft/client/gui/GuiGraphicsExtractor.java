// Stand-in for Minecraft's GuiGraphicsExtractor: records every text, box, item and tooltip it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
	/** One drawn string at its GUI position; kind is "text" or "tooltip". */
	public record Text(String kind, String text, int x, int y, int color) {}

	/** One drawn box; kind is "fill", "gradient" or "outline". */
	public record Box(String kind, int x0, int y0, int x1, int y1, int color) {}

	public record Item(String item, int x, int y) {}

	public final List<Text> texts = new ArrayList<>();
	public final List<Box> boxes = new ArrayList<>();
	public final List<Item> items = new ArrayList<>();
	private final GuiRenderState guiRenderState;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
	private final int guiWidth, guiHeight;

	public GuiGraphicsExtractor(int guiWidth, int guiHeight, GuiRenderState renderState) {
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
		this.guiRenderState = renderState;
	}

	public int guiWidth() { return guiWidth; }
	public int guiHeight() { return guiHeight; }
	public Matrix3x2fStack pose() { return pose; }
	/** Later drawing goes above earlier drawing; the recording keeps drawing order anyway. */
	public void nextStratum() {}

	public void enableScissor(int x0, int y0, int x1, int y1) {
		// In this stub the rectangle is only pushed on a stack and never clips anything, so text
		// and boxes outside it are still recorded, while Minecraft drops drawing that falls
		// outside the scissor area.
		scissors.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
	}

	public void disableScissor() { scissors.pop(); }

	public void fill(int x0, int y0, int x1, int y1, int color) { box("fill", x0, y0, x1, y1, color); }

	/**
	 * Only the top colour is kept in the box, while the game blends the fill from the top colour
	 * to the bottom one.
	 */
	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { box("gradient", x0, y0, x1, y1, top); }

	public void outline(int x, int y, int width, int height, int color) { box("outline", x, y, x + width, y + height, color); }

	private void box(String kind, int x0, int y0, int x1, int y1, int color) {
		Vector2f a = pose.transformPosition(new Vector2f(Math.min(x0, x1), Math.min(y0, y1)));
		Vector2f b = pose.transformPosition(new Vector2f(Math.max(x0, x1), Math.max(y0, y1)));
		boxes.add(new Box(kind, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) { record("text", text, x, y, color); }
	public void text(Font font, Component text, int x, int y, int color, boolean shadow) { record("text", text.getString(), x, y, color); }
	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { record("text", FormattedCharSequence.plain(text), x, y, color); }

	public void centeredText(Font font, Component text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color, true);
	}

	public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
		for (FormattedCharSequence line : font.split(text, width)) {
			text(font, line, x, y, color, false);
			y += font.lineHeight;
		}
	}

	public void setTooltipForNextFrame(Font font, Component text, int x, int y) { record("tooltip", text.getString(), x, y, -1); }

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
		record("tooltip", lines.stream().map(FormattedCharSequence::plain).collect(Collectors.joining("\n")), x, y, -1);
	}

	public void item(ItemStack stack, int x, int y) {
		if (stack.isEmpty()) return;
		Vector2f p = pose.transformPosition(new Vector2f(x, y));
		items.add(new Item(String.valueOf(stack), Math.round(p.x), Math.round(p.y)));
	}

	private void record(String kind, String text, int x, int y, int color) {
		Vector2f p = pose.transformPosition(new Vector2f(x, y));
		texts.add(new Text(kind, text, Math.round(p.x), Math.round(p.y), color));
	}
}
