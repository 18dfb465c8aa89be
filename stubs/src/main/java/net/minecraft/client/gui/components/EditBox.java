// Stand-in for Minecraft's EditBox: a one-line text field with a length limit and a hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private Component hint;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() { return value; }

	public void setValue(String text) {
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		if (responder != null) responder.accept(value);
	}

	/** Types text at the end of the value, as keyboard input does. */
	public void insertText(String text) {
		StringBuilder kept = new StringBuilder();
		text.codePoints().filter(c -> c >= 32 && c != 127).forEach(kept::appendCodePoint);
		setValue(value + kept);
	}

	public void setMaxLength(int length) {
		maxLength = length;
		if (value.length() > length) setValue(value.substring(0, length));
	}

	public void setHint(Component hint) { this.hint = hint; }
	public void setResponder(Consumer<String> responder) { this.responder = responder; }

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Backspace is the only editing key in this stub, while the game's text box also handles
		// Delete, the arrow keys, Home and End, and the clipboard keys.
		if (!isFocused() || event.key() != 259 || value.isEmpty()) return false;
		setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
		if (!value.isEmpty()) graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
		else if (hint != null) graphics.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070, true);
	}
}
