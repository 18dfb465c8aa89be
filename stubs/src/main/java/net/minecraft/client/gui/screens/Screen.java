// Stand-in for Minecraft's Screen: a titled screen holding widgets, routing mouse and key input to them, drawing them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();
	private GuiEventListener focused;
	private boolean dragging;

	protected Screen(Component title) { this.title = title; }

	public Component getTitle() { return title; }

	/** Sizes the screen and rebuilds its widgets, as opening or resizing it does. */
	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		setFocused(null);
		init();
	}

	protected void init() {}

	protected void rebuildWidgets() {
		clearWidgets();
		init();
	}

	public void added() {}
	public void removed() {}
	public void tick() {}
	public boolean isPauseScreen() { return true; }
	public boolean isInGameUi() { return false; }
	public boolean shouldCloseOnEsc() { return true; }

	public void onClose() { minecraft.gui.setScreen(null); }

	protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	protected void clearWidgets() {
		children.clear();
		renderables.clear();
		focused = null;
	}

	public List<? extends GuiEventListener> children() { return children; }

	public GuiEventListener getFocused() { return focused; }

	public void setFocused(GuiEventListener listener) {
		if (focused != null) focused.setFocused(false);
		focused = listener;
		if (listener != null) listener.setFocused(true);
	}

	protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

	@Override public void setFocused(boolean focused) {}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		extractBackground(graphics, mouseX, mouseY, delta);
		for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, delta);
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (GuiEventListener child : List.copyOf(children)) {
			if (child.mouseClicked(event, doubleClick)) {
				setFocused(child);
				if (event.button() == 0) dragging = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		dragging = false;
		return focused != null && focused.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		for (GuiEventListener child : List.copyOf(children)) {
			if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.isEscape() && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		// This stub has no Tab or arrow-key focus moving, while the game moves focus between
		// widgets with them when the focused widget does not take the key.
		return focused != null && focused.keyPressed(event);
	}
}
