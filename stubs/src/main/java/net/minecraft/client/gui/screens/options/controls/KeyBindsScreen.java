// Stand-in for Minecraft's KeyBindsScreen: lists every key mapping with its key; Done returns to the parent.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Only draws the mappings as text, with no way to click one and rebind its key and no reset
 * button, unlike Minecraft's screen.
 */
public class KeyBindsScreen extends Screen {
	private final Screen lastScreen;
	private final Options options;

	public KeyBindsScreen(Screen lastScreen, Options options) {
		super(Component.translatable("controls.keybinds.title"));
		this.lastScreen = lastScreen;
		this.options = options;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
				.bounds(width / 2 - 75, height - 29, 150, 20).build());
	}

	@Override
	public void onClose() { minecraft.gui.setScreen(lastScreen); }

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
		int y = 24;
		KeyMapping.Category category = null;
		for (KeyMapping mapping : options.keyMappings) {
			if (mapping.getCategory() != category) {
				category = mapping.getCategory();
				graphics.text(font, category.label(), 10, y, 0xFFFFFF55, false);
				y += 10;
			}
			graphics.text(font, Component.translatable(mapping.getName()), 20, y, 0xFFFFFFFF, false);
			graphics.text(font, mapping.getTranslatedKeyMessage(), width - 120, y, 0xFFFFFFFF, false);
			y += 10;
		}
		super.extractRenderState(graphics, mouseX, mouseY, delta);
	}
}
