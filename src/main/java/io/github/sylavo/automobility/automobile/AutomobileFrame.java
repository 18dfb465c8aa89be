/*
 * Describes car bodies and builds the built-in ones: frame turns a model name and measurements
 * into a frame with its model, wheel base and a row of hitboxes, textured swaps only the texture,
 * and init registers them all. Each of the sixteen standard colours and four tractor colours gets
 * its own texture but reuses one model id. Wheel bases give wheel positions in body pixels to the
 * renderer, and hitboxes give collision boxes in blocks.
 */
package io.github.sylavo.automobility.automobile;

import io.github.sylavo.automobility.Automobility;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.registry.FabricRegistryBuilder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

/**
 * A car body. Weight runs 0..1 and slows acceleration, top speed and handling; width and height
 * are in blocks, model measurements in body pixels (1/16 block).
 */
public record AutomobileFrame(float weight, float width, float height, FrameModel model, List<Hitbox> hitboxes) {
	public static final ResourceKey<Registry<AutomobileFrame>> REGISTRY = ResourceKey.createRegistryKey(Automobility.rl("automobile_frame"));
	/**
	 * Built through frame like the others: 16 px long and 1 block wide, so it gets a single
	 * centred hitbox.
	 */
	public static final AutomobileFrame EMPTY = frame("empty", 0.1f, 1f, 0.5f, 16, WheelBase.basic(6, 6, 6, 1), 4, 8);
	/** The colours of the standard frame. */
	public static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
		"light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

	/**
	 * Identity, not record equality, as for the other parts.
	 */
	public boolean isEmpty() {
		return this == EMPTY;
	}

	/**
	 * Length plays no part here; it only shapes the hitbox row.
	 */
	public EntityDimensions makeBounds() {
		return EntityDimensions.scalable(width, height);
	}

	/** Registers the frame registry and every built-in frame. Colour variants share one model. */
	public static void init() {
		Registry<AutomobileFrame> registry = FabricRegistryBuilder.createSimple(REGISTRY).buildAndRegister();
		register(registry, "empty", EMPTY);
		for (String color : COLORS) {
			// Each colour builds a fresh standard frame and then retextures it to
			// standard_<colour>, keeping the model id frame/standard.
			register(registry, "standard_" + color, textured(frame("standard", 0.6f, 1.5f, 1f, 44, WheelBase.basic(14, 12, 8.5f, 1f), 7, 22), "standard_" + color));
		}
		for (String color : new String[] {"red", "yellow", "green", "blue"}) {
			register(registry, color + "_tractor", textured(frame("tractor", 0.8f, 1.4f, 1.6f, 38, WheelBase.basic(12, 10, 9, 1.2f), 13, 19), color + "_tractor"));
		}
		register(registry, "motorcar", frame("motorcar", 0.75f, 1.5f, 1.6f, 46, WheelBase.basic(16, 15, 8, 1.1f), 11, 23));
		register(registry, "rickshaw", frame("rickshaw", 0.5f, 1.25f, 1.6f, 34, WheelBase.tricycle(13, 10, 7, 1f), 7, 17));
		register(registry, "c_arr", frame("c_arr", 0.45f, 1.25f, 1f, 30, WheelBase.basic(10, 10, 7, 0.9f), 6, 15));
		register(registry, "shopping_cart", frame("shopping_cart", 0.25f, 1f, 1.2f, 22, WheelBase.basic(8, 8, 5, 0.5f), 6, 11));
		register(registry, "pineapple", frame("pineapple", 0.35f, 1f, 1.4f, 20, WheelBase.basic(7, 7, 6, 0.8f), 8, 10));
		register(registry, "defender_90", frame("defender_90", 0.85f, 1.75f, 1.9f, 66, WheelBase.basic(20, 18, 11, 1.25f), 10, 33));
		register(registry, "vw_t3", frame("vw_t3", 0.8f, 1.75f, 2f, 76, WheelBase.basic(24, 22, 11, 1.1f), 12, 38));
		register(registry, "mx5_na", frame("mx5_na", 0.45f, 1.6f, 1.2f, 64, WheelBase.basic(20, 19, 10, 1f), 5, 32));
	}

	/**
	 * Copies every value but the texture, so a colour variant keeps the base model id, wheel base
	 * and the same hitbox list.
	 */
	private static AutomobileFrame textured(AutomobileFrame frame, String texture) {
		FrameModel m = frame.model();
		return new AutomobileFrame(frame.weight(), frame.width(), frame.height(), new FrameModel(
			Automobility.rl("textures/entity/automobile/frame/" + texture + ".png"), m.modelId(),
			m.wheelBase(), m.lengthPx(), m.seatHeight(), m.frontAttachmentPos()), frame.hitboxes());
	}

	private static void register(Registry<AutomobileFrame> registry, String name, AutomobileFrame frame) {
		Registry.register(registry, ResourceKey.create(REGISTRY, Automobility.rl(name)), frame);
	}

	/** Hitboxes are laid end to end along the body, each as wide as the frame. */
	private static AutomobileFrame frame(String model, float weight, float width, float height, float lengthPx,
			WheelBase wheels, float seatHeight, float frontAttachmentPos) {
		float length = lengthPx / 16f;
		// Enough boxes that frame-width squares cover the length, e.g. the standard frame is 44 px
		// = 2.75 blocks at width 1.5, so ceil(1.83) = 2 boxes; a zero length would give 0, hence
		// the floor of one.
		int count = Math.max(1, (int) Math.ceil(length / width));
		List<Hitbox> boxes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// The first and last box sit flush with the ends and the rest are spread evenly
			// between: 2.75 blocks at width 1.5 gives centres -0.625 and 0.625, and vw_t3 (4.75 by
			// 1.75, 3 boxes) gives -1.5, 0 and 1.5. A single box is centred, which also avoids
			// dividing by zero.
			float z = count == 1 ? 0 : -length / 2 + width / 2 + i * (length - width) / (count - 1);
			// Boxes stand on the ground, with their origin at half the frame height.
			boxes.add(new Hitbox(new Vec3(0, height / 2, z), width, height));
		}
		// The hitbox list is stored as an unmodifiable copy.
		return new AutomobileFrame(weight, width, height, new FrameModel(
			Automobility.rl("textures/entity/automobile/frame/" + model + ".png"), Automobility.rl("frame/" + model),
			wheels, lengthPx, seatHeight, frontAttachmentPos), List.copyOf(boxes));
	}

	public record FrameModel(Identifier texture, Identifier modelId, WheelBase wheelBase, float lengthPx,
			float seatHeight, float frontAttachmentPos) {}

	/** Wheel positions in body pixels: forward of the centre and right of the middle line. */
	public record WheelBase(List<WheelPos> wheels) {
		public int wheelCount() {
			return wheels.size();
		}

		/**
		 * Four wheels: a steering pair at +forward and a rear pair at -back, each pair at
		 * -separation and +separation across the middle line.
		 */
		static WheelBase basic(float forward, float back, float separation, float scale) {
			return new WheelBase(List.of(
				new WheelPos(forward, -separation, scale, true), new WheelPos(forward, separation, scale, true),
				new WheelPos(-back, -separation, scale, false), new WheelPos(-back, separation, scale, false)));
		}

		/**
		 * Three wheels: one steering front wheel on the middle line and a rear pair placed as in
		 * basic.
		 */
		static WheelBase tricycle(float forward, float back, float separation, float scale) {
			return new WheelBase(List.of(new WheelPos(forward, 0, scale, true),
				new WheelPos(-back, -separation, scale, false), new WheelPos(-back, separation, scale, false)));
		}
	}

	public record WheelPos(float forward, float right, float scale, boolean front) {}

	/** A box centred on origin, relative to the car and turned with its yaw; width is its square footprint. */
	public record Hitbox(Vec3 origin, float width, float height) {
		/**
		 * A one-block cube resting on the ground at the car's centre.
		 */
		public static final Hitbox DEFAULT = new Hitbox(new Vec3(0, 0.5, 0), 1f, 1f);
	}
}
