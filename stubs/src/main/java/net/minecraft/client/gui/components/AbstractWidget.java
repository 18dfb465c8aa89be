// Stand-in for Minecraft's AbstractWidget: a positioned, labelled widget that can be active, visible, hovered and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
	private int x, y;
	protected int width, height;
	private Component message;
	protected boolean isHovered;
	public boolean active = true;
	public boolean visible = true;
	protected float alpha = 1.0F;
	private boolean focused;
	private Tooltip tooltip;

	public AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (!visible) return;
		isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
		extractWidgetRenderState(graphics, mouseX, mouseY, delta);
		// Only mouse hover shows the tooltip here, and at once, while the game also shows it for a
		// widget focused by keyboard.
		if (isHovered && tooltip != null) graphics.setTooltipForNextFrame(net.minecraft.client.Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
	}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
		// No click sound plays in this stub, while the game plays the button click sound when a
		// widget takes a left click.
		onClick(event, doubleClick);
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (!active || !visible || event.button() != 0) return false;
		onDrag(event, dx, dy);
		return true;
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {}
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getRight() { return x + width; }
	public int getBottom() { return y + height; }
	public Component getMessage() { return message; }
	public void setMessage(Component message) { this.message = message; }
	public Tooltip getTooltip() { return tooltip; }
	public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
	public boolean isHovered() { return isHovered; }
	public float getAlpha() { return alpha; }
	public boolean isFocused() { return focused; }
	@Override public void setFocused(boolean focused) { this.focused = focused; }
}
