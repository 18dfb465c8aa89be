// Stand-in for Minecraft's AbstractButton: a widget pressed by a click or the Enter/Space key.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
	public AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress();

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!active || !visible || !(event.isConfirmation() || event.key() == 32)) return false;
		onPress();
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		extractContents(graphics, mouseX, mouseY, delta);
	}

	/** Draws the button box and its centred label. */
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Drawn as flat filled boxes in this stub, while the game draws the button's sprite behind
		// the label.
		graphics.fill(getX(), getY(), getRight(), getBottom(), active ? (isHovered ? 0xFF808080 : 0xFF6F6F6F) : 0xFF2F2F2F);
		graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
				active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}
}
