// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu, drawing its slots and sending slot clicks.
package net.minecraft.client.gui.screens.inventory;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
	protected final T menu;
	protected final Component playerInventoryTitle;
	protected int imageWidth;
	protected int imageHeight;
	protected int leftPos;
	protected int topPos;
	protected Slot hoveredSlot;
	protected final Set<Slot> quickCraftSlots = new HashSet<>();

	public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
		super(title);
		this.menu = menu;
		this.playerInventoryTitle = Component.translatable("container.inventory");
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	protected void init() {
		leftPos = (width - imageWidth) / 2;
		topPos = (height - imageHeight) / 2;
	}

	@Override
	public final void tick() {
		if (minecraft.player == null) return;
		if (minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
		else minecraft.player.closeContainer();
	}

	protected void containerTick() {}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		hoveredSlot = null;
		extractSlots(graphics, mouseX, mouseY);
		extractLabels(graphics, mouseX, mouseY);
		extractTooltip(graphics, mouseX, mouseY);
	}

	protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		for (Slot slot : menu.slots) {
			if (!slot.isActive()) continue;
			extractSlot(graphics, slot, mouseX, mouseY);
			if (isHovering(slot, mouseX, mouseY)) hoveredSlot = slot;
		}
	}

	protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
		graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
	}

	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
	}

	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
			graphics.setTooltipForNextFrame(font, hoveredSlot.getItem().getHoverName(), mouseX, mouseY);
		}
	}

	private boolean isHovering(Slot slot, double mouseX, double mouseY) {
		double x = mouseX - leftPos, y = mouseY - topPos;
		return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
	}

	private Slot findSlot(double mouseX, double mouseY) {
		for (Slot slot : menu.slots) if (slot.isActive() && isHovering(slot, mouseX, mouseY)) return slot;
		return null;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Sends only a pickup or a shift quick-move, unlike Minecraft, which also handles dragging
		// over several slots, double-click collecting and middle-click cloning.
		if (super.mouseClicked(event, doubleClick)) return true;
		Slot slot = findSlot(event.x(), event.y());
		boolean outside = event.x() < leftPos || event.y() < topPos || event.x() >= leftPos + imageWidth || event.y() >= topPos + imageHeight;
		if (slot == null && !outside) return false;
		int slotId = slot != null ? slot.index : -999;
		slotClicked(slot, slotId, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
		return true;
	}

	protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
		if (slot != null) slotId = slot.index;
		minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (super.keyPressed(event)) return true;
		if (minecraft.options.keyInventory.matches(event)) {
			onClose();
			return true;
		}
		return checkHotbarKeyPressed(event);
	}

	/** Number keys 1 to 9 swap the hovered slot with that hotbar slot. */
	protected boolean checkHotbarKeyPressed(KeyEvent event) {
		// Tests the fixed keys 1 to 9, unlike Minecraft, which matches the rebindable hotbar key
		// mappings and also the offhand swap key.
		if (hoveredSlot == null || event.key() < 49 || event.key() > 57) return false;
		slotClicked(hoveredSlot, hoveredSlot.index, event.key() - 49, ContainerInput.SWAP);
		return true;
	}

	@Override
	public void onClose() {
		minecraft.player.closeContainer();
		super.onClose();
	}

	@Override
	public void removed() {
		if (minecraft.player != null) menu.removed(minecraft.player);
	}
}
