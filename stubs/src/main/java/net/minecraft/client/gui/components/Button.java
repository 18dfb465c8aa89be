// Stand-in for Minecraft's Button: a labelled button running its OnPress, built with Button.builder.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
	public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
	protected final OnPress onPress;

	/**
	 * The narration argument is dropped in this stub, while Minecraft's Button keeps it to build
	 * the text the narrator reads.
	 */
	protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
		super(x, y, width, height, message);
		this.onPress = onPress;
	}

	public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

	@Override
	public void onPress() { onPress.onPress(this); }

	@FunctionalInterface
	public interface OnPress {
		void onPress(Button button);
	}

	@FunctionalInterface
	public interface CreateNarration {
		MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
	}

	public static final class Builder {
		private final Component message;
		private final OnPress onPress;
		private Tooltip tooltip;
		private int x, y, width = 150, height = 20;

		Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
		public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
		public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
		public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

		public Button build() {
			Button button = new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
			button.setTooltip(tooltip);
			return button;
		}
	}
}
