// Stand-in for Minecraft's AbstractSliderButton: a 0..1 slider set by clicking, dragging or the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();
	protected abstract void applyValue();

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event.x()); }

	@Override
	protected void onDrag(MouseButtonEvent event, double dx, double dy) { setValueFromMouse(event.x()); }

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The arrow keys always step the value here, but Minecraft first needs a confirm key to
		// enable this.
		if (!event.isLeft() && !event.isRight()) return false;
		setValue(value + (event.isLeft() ? -1.0 : 1.0) / (width - 8));
		return true;
	}

	private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

	protected void setValue(double next) {
		double old = value;
		value = Math.clamp(next, 0.0, 1.0);
		if (old != value) applyValue();
		updateMessage();
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
		int handle = getX() + (int) (value * (width - 8));
		graphics.fill(handle, getY(), handle + 8, getBottom(), active ? 0xFFC0C0C0 : 0xFF606060);
		graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
				active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}
}
