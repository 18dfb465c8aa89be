/*
 * Builds a grid of buttons, a slider and a text box over the installed config, two columns wide
 * with a fresh row every 24 pixels. Each toggle closes over a reader and a flip action; edits pass
 * through MomentumDrivingModelClient.editSettings, which runs a rebuild callback afterwards so the
 * labels show the new state. The extended-driving button is the exception: it sends a model
 * request rather than editing the config. tick rebuilds the whole screen whenever the installed
 * config instance or the server's model flag differs from what the screen was built on.
 */
package io.github.obredor.momentum.config;

import io.github.obredor.momentum.MomentumDrivingModelClient;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Momentum's advanced settings. Gameplay edits are saved through MomentumDrivingModelClient (on the
 * integrated server's thread when there is one) and synced to players; dashboard edits are only
 * saved. The driving model itself goes through the parking-checked model request.
 */
public final class MomentumConfigScreen extends Screen {
	private final Screen parent;
	/** The config being edited; a reload replaces it, and the screen then rebuilds on the new one. */
	private MomentumConfig config;
	/** The server's driving model the labels show; a model request changes it later. */
	private boolean shownModel;

	private MomentumConfigScreen(Screen parent) {
		super(Component.translatableWithFallback("config.momentum.title", "Momentum settings"));
		this.parent = parent;
	}

	public static Screen create(Screen parent) {
		return new MomentumConfigScreen(parent);
	}

	@Override
	protected void init() {
		config = MomentumConfig.get();
		// Snapshot that tick compares against to notice a model change.
		shownModel = MomentumConfig.gameplay().enabled;
		int left = width / 2 - 155, y = 32;
		// With no flip action, this toggle sends a model request; its state comes from the
		// server-synced gameplay config, not from the edited file.
		Button model = toggle(left, y, "driving_extended", "Extended driving", c -> MomentumConfig.gameplay().enabled, null, false);
		// The button is disabled whenever a model request cannot be made.
		model.active = MomentumDrivingModelClient.canRequest();
		toggle(left + 160, y, "vehicle_presets", "Vehicle presets", c -> c.allowVehiclePresets,
			c -> c.allowVehiclePresets = !c.allowVehiclePresets, true);
		y += 24;
		Component preset = config.drivingPreset == null ? Component.literal("?")
			: Component.translatable("config.momentum.driving_preset." + config.drivingPreset.name().toLowerCase(Locale.ROOT));
		button(left, y, label("preset", "Preset", preset), () -> {
			MomentumConfig.DrivingPreset[] presets = MomentumConfig.DrivingPreset.values();
			// Presets cycle in enum order and wrap around: SPORT goes to TOURING, and an unset
			// preset starts at TOURING.
			MomentumConfig.DrivingPreset next = config.drivingPreset == null ? presets[0]
				: presets[(config.drivingPreset.ordinal() + 1) % presets.length];
			edit(c -> c.applyDrivingPreset(next), true);
		});
		toggle(left + 160, y, "movement", "Movement", c -> c.movement.enabled, c -> c.movement.enabled = !c.movement.enabled, true);
		y += 24;
		toggle(left, y, "cruise", "Cruise control", c -> c.cruise.enabled, c -> c.cruise.enabled = !c.cruise.enabled, true);
		// The slider's 0 to 1 range maps to a scale of 0.25 to 1.0; a scale of 0.5 sits at (0.5 −
		// 0.25) / 0.75 ≈ 0.33.
		addRenderableWidget(new AbstractSliderButton(left + 160, y, 150, 20, Component.empty(),
			(config.movement.forwardPedalScale - 0.25D) / 0.75D) {
			{ updateMessage(); }

			@Override
			protected void updateMessage() {
				setMessage(label("forward_pedal_scale", "Forward brake", Component.literal(Math.round(scale() * 100F) + "%")));
			}

			@Override
			protected void applyValue() {
				float scale = scale();
				// The rebuild is skipped because the slider shows its own value, and rebuilding
				// would recreate it during a drag.
				edit(c -> c.movement.forwardPedalScale = scale, true, false);
			}

			private float scale() {
				return 0.25F + 0.75F * (float) value;
			}
		});
		y += 24;
		EditBox maxTarget = addRenderableWidget(new EditBox(font, left, y, 150, 20,
			Component.translatableWithFallback("config.momentum.max_target_kmh", "Highest cruise target (km/h)")));
		maxTarget.setValue(String.valueOf(Math.round(config.cruise.maxTargetKmh)));
		maxTarget.setResponder(text -> {
			try {
				float kmh = Float.parseFloat(text.trim());
				// Only finite values from the cruise minimum up to 999 are saved: "150" is stored,
				// while "5" with a minimum of 10 is ignored and left in the box.
				if (Float.isFinite(kmh) && kmh >= config.cruise.minActivationKmh && kmh <= 999F)
					edit(c -> c.cruise.maxTargetKmh = kmh, true, false);
			} catch (NumberFormatException ignored) {
				// Partial input is kept in the box until it parses.
			}
		});
		y += 24;
		toggle(left, y, "dashboard", "Dashboard", c -> c.barHud.enabled, c -> c.barHud.enabled = !c.barHud.enabled, false);
		toggle(left + 160, y, "compact_dashboard", "Compact dashboard", c -> c.barHud.compactDashboard,
			c -> c.barHud.compactDashboard = !c.barHud.compactDashboard, false);
		y += 24;
		toggle(left, y, "reverse_release_hint", "Reverse hint", c -> c.barHud.reverseReleaseHint,
			c -> c.barHud.reverseReleaseHint = !c.barHud.reverseReleaseHint, false);
		y += 32;
		button(left, y, Component.translatableWithFallback("config.momentum.reload", "Reload from file"),
			MomentumDrivingModelClient::reloadSettings);
		button(left + 160, y, Component.translatable("gui.done"), this::onClose);
	}

	private Button toggle(int x, int y, String key, String name, Function<MomentumConfig, Boolean> value,
			Consumer<MomentumConfig> flip, boolean gameplay) {
		// The label shows the value when the button is built; the rebuild after an edit refreshes
		// it.
		Component state = Component.translatable(value.apply(config) ? "options.on" : "options.off");
		return button(x, y, label(key, name, state), flip == null
			? () -> MomentumDrivingModelClient.request(!MomentumConfig.gameplay().enabled)
			: () -> edit(flip, gameplay));
	}

	private Button button(int x, int y, Component message, Runnable action) {
		return addRenderableWidget(Button.builder(message, ignored -> action.run()).bounds(x, y, 150, 20).build());
	}

	private static Component label(String key, String name, Component value) {
		return Component.translatableWithFallback("config.momentum." + key, name + ": %s", value);
	}

	/** Applies the edit to the current config and saves it; the labels are rebuilt once saved. */
	private void edit(Consumer<MomentumConfig> change, boolean gameplay) {
		edit(change, gameplay, true);
	}

	/** Applies the edit and saves it; widgets that show their own value skip the rebuild. */
	private void edit(Consumer<MomentumConfig> change, boolean gameplay, boolean rebuild) {
		// Captured now, so the change lands on the instance this screen was built on, even if a
		// reload replaces the field before the edit runs.
		MomentumConfig edited = config;
		MomentumDrivingModelClient.editSettings(edited, () -> change.accept(edited), gameplay,
			rebuild ? this::rebuildWidgets : null);
	}

	/**
	 * Also rebuilds when a model request changes the server's flag, so the extended-driving label
	 * never stays stale.
	 */
	@Override
	public void tick() {
		// A reload installs a new config instance; follow it instead of editing a stale copy.
		if (config != MomentumConfig.get() || shownModel != MomentumConfig.gameplay().enabled) rebuildWidgets();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
	}

	@Override
	public void onClose() {
		// Closing returns to the screen that opened this one.
		minecraft.gui.setScreen(parent);
	}
}
