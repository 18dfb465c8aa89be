// Console verbs on the client's screen, keys, HUD, Mod Menu and controller: screen, click, button, type, drag, scroll, close, key, hud, modmenu, controller.
package standin.console;

import com.terraformersmc.modmenu.ModMenu;
import dev.isxander.controlify.Controlify;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

public final class ClientVerbs {
	private ClientVerbs() {}

	public static void register() {
		Console.verb("screen", args -> printScreen());
		Console.verb("click", args -> {
			AbstractWidget widget = widget(args.strip());
			double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
			Screen screen = screen();
			screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
			screen.mouseReleased(new MouseButtonEvent(x, y, 0));
		});
		Console.verb("button", args -> client().gameMode.handleInventoryButtonClick(client().player.containerMenu.containerId, Integer.parseInt(args.strip())));
		Console.verb("type", args -> {
			String[] parts = args.strip().split("\\s+", 2);
			if (!(widget(parts[0]) instanceof EditBox box)) throw new IllegalArgumentException("widget " + parts[0] + " is no text field");
			screen().setFocused(box);
			box.insertText(parts.length > 1 ? parts[1] : "");
		});
		Console.verb("drag", args -> {
			double[] v = numbers(args, 4);
			Screen screen = screen();
			screen.mouseClicked(new MouseButtonEvent(v[0], v[1], 0), false);
			screen.mouseDragged(new MouseButtonEvent(v[0] + v[2], v[1] + v[3], 0), v[2], v[3]);
			screen.mouseReleased(new MouseButtonEvent(v[0] + v[2], v[1] + v[3], 0));
		});
		Console.verb("scroll", args -> {
			double[] v = numbers(args, 3);
			screen().mouseScrolled(v[0], v[1], 0, v[2]);
		});
		Console.verb("close", args -> screen().onClose());
		Console.verb("key", args -> {
			String[] parts = args.strip().split("\\s+");
			KeyMapping mapping = KeyMapping.byName(parts[0]);
			if (mapping == null) throw new IllegalArgumentException("no key mapping " + parts[0]);
			String action = parts.length > 1 ? parts[1] : "click";
			var keyboard = client().keyboardHandler;
			switch (action) {
				case "down" -> keyboard.keyPress(mapping, true);
				case "up" -> keyboard.keyPress(mapping, false);
				case "click" -> {
					for (int i = parts.length > 2 ? Integer.parseInt(parts[2]) : 1; i > 0; i--) {
						keyboard.keyPress(mapping, true);
						keyboard.keyPress(mapping, false);
					}
				}
				default -> throw new IllegalArgumentException("key action " + action);
			}
		});
		Console.verb("modmenu", args -> {
			Minecraft client = client();
			Screen screen = ModMenu.configScreen(args.strip(), client.gui.screen());
			if (screen == null) throw new IllegalArgumentException("mod " + args.strip() + " has no config screen");
			client.gui.setScreen(screen);
		});
		// controller connect | controller <binding id> down|up | controller facts
		Console.verb("controller", args -> {
			String[] parts = args.strip().split("\\s+");
			Controlify controlify = Controlify.instance();
			if (parts[0].equals("connect")) {
				controlify.connectController();
				return;
			}
			if (parts[0].equals("facts")) {
				controlify.inGameFacts().forEach((id, value) -> Console.print("  fact " + id + " = " + value));
				return;
			}
			var controller = controlify.getCurrentController().orElseThrow(() -> new IllegalStateException("no controller connected"));
			Identifier id = Identifier.parse(parts[0]);
			if (!controlify.bindings.containsKey(id)) throw new IllegalArgumentException("no binding " + id);
			switch (parts.length > 1 ? parts[1] : "") {
				case "down" -> controller.press(id);
				case "up" -> controller.release(id);
				default -> throw new IllegalArgumentException("controller <binding> down|up");
			}
		});
		Console.verb("hud", args -> {
			Minecraft client = client();
			GuiGraphicsExtractor graphics = graphics(client, new GuiRenderState());
			client.gui.extractRenderState(graphics, client.getDeltaTracker());
			printDrawn(graphics, List.of());
			// "hud boxes" also lists every box; plain "hud" keeps to texts and the count.
			if (args.strip().equals("boxes")) for (var box : graphics.boxes) Console.print("  " + box.kind() + " " + box.x0() + "," + box.y0() + "-" + box.x1() + "," + box.y1()
				+ String.format(" #%08X", box.color()));
		});
	}

	private static Minecraft client() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) throw new IllegalStateException("the client is not running");
		return client;
	}

	private static Screen screen() {
		Screen screen = client().gui.screen();
		if (screen == null) throw new IllegalStateException("no screen is open");
		return screen;
	}

	private static List<AbstractWidget> widgets(Screen screen) {
		return screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.visible).map(c -> (AbstractWidget) c).toList();
	}

	private static AbstractWidget widget(String index) {
		List<AbstractWidget> widgets = widgets(screen());
		int i = Integer.parseInt(index);
		if (i < 0 || i >= widgets.size()) throw new IllegalArgumentException("no widget " + i + " (" + widgets.size() + " shown)");
		return widgets.get(i);
	}

	private static double[] numbers(String args, int count) {
		String[] parts = args.strip().split("\\s+");
		if (parts.length != count) throw new IllegalArgumentException("expected " + count + " numbers");
		double[] values = new double[count];
		for (int i = 0; i < count; i++) values[i] = Double.parseDouble(parts[i]);
		return values;
	}

	private static GuiGraphicsExtractor graphics(Minecraft client, GuiRenderState state) {
		return new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), state);
	}

	/** The open screen: its title, each shown widget (index, label, active), then what it drew. */
	private static void printScreen() {
		Minecraft client = client();
		Screen screen = client.gui.screen();
		if (screen == null) {
			Console.print("screen: none");
			return;
		}
		GuiRenderState state = new GuiRenderState();
		GuiGraphicsExtractor graphics = graphics(client, state);
		screen.extractRenderState(graphics, -1, -1, client.getDeltaTracker().getGameTimeDeltaPartialTick(false));
		Console.print("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
		List<AbstractWidget> widgets = widgets(screen);
		for (int i = 0; i < widgets.size(); i++) {
			AbstractWidget w = widgets.get(i);
			String label = w instanceof EditBox box ? "[" + box.getValue() + "]" : w.getMessage().getString();
			Console.print("  widget " + i + ": \"" + label + "\"" + (w.active ? "" : " (inactive)")
				+ (w.getTooltip() != null ? " tooltip \"" + w.getTooltip().message().getString().replace("\n", " | ") + "\"" : ""));
		}
		printDrawn(graphics, widgets);
		if (pictures == null) pictures = SpecialGuiElementRegistry.createRenderers(new SpecialGuiElementRegistry.Context(client));
		state.preparePicturesInPicture(pictures, (int) client.getWindow().getGuiScale());
		for (String line : state.drawn()) Console.print("  picture " + line);
	}

	/** The GUI renderer's picture-in-picture renderers, made once. */
	private static List<PictureInPictureRenderer<?>> pictures;

	/** Texts (less the labels the listed widgets drew on themselves), items and the box count. */
	private static void printDrawn(GuiGraphicsExtractor graphics, List<AbstractWidget> widgets) {
		for (var text : graphics.texts) {
			boolean label = widgets.stream().anyMatch(w -> w.getMessage().getString().equals(text.text()) && text.x() >= w.getX()
				&& text.x() < w.getX() + w.getWidth() && text.y() >= w.getY() && text.y() < w.getY() + w.getHeight());
			if (!text.text().isBlank() && !label) Console.print("  " + text.kind() + " @" + text.x() + "," + text.y() + ": " + text.text().replace("\n", " | "));
		}
		for (var item : graphics.items) Console.print("  item @" + item.x() + "," + item.y() + ": " + item.item());
		Console.print("  boxes: " + graphics.boxes.size());
	}
}
