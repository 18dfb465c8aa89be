/*
 * Wraps a vanilla Button positioned from a GarageUiLayout.Box, adding a fixed style and a selected
 * flag that only affect drawing. A content renderer, once set, replaces the default look entirely;
 * otherwise drawing goes through GarageUiDraw.button with the button's current bounds, hover,
 * focus, active state and alpha.
 */
package io.github.sylavo.automobility.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Button shell whose visual state can be overridden without changing the vanilla Button flow. */
public final class GarageUiButton extends Button {
	public enum Style { PRIMARY, SECONDARY, QUIET, TAB, RAIL }

	@FunctionalInterface
	public interface ContentRenderer {
		void draw(GuiGraphicsExtractor graphics, GarageUiButton button, int mouseX, int mouseY, float delta);
	}

	private final Style style;
	private boolean selected;
	private ContentRenderer contentRenderer;

	public GarageUiButton(GarageUiLayout.Box bounds, Component message, OnPress onPress, Style style) {
		super(bounds.x(), bounds.y(), bounds.width(), bounds.height(), message, onPress, DEFAULT_NARRATION);
		this.style = style;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setContentRenderer(ContentRenderer renderer) {
		this.contentRenderer = renderer;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (contentRenderer != null) {
			contentRenderer.draw(graphics, this, mouseX, mouseY, delta);
			return;
		}
		// Bounds are read at draw time, so the box follows any later change to the button's
		// position or size.
		GarageUiDraw.button(graphics, Minecraft.getInstance().font,
			new GarageUiLayout.Box(getX(), getY(), getWidth(), getHeight()),
			getMessage(), style, active, isHovered(), isFocused(), selected, getAlpha());
	}
}
