/*
 * Tags item copies under KEY in custom data with a vehicle UUID and a generation UUID, reads that
 * tag back, and checks that a frame, wheels and engine triple carry one identical token for the
 * selected vehicle. Stacks stamped with one Token.fresh result match each other, while stacks from
 * separate calls differ by generation.
 */
package io.github.sylavo.automobility.screen;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Binds a replicated read-only snapshot to the vehicle entity it authorized. */
public final class GarageReadonlySnapshotBinding {
	public static final String KEY = "automobility:garage_readonly";

	private GarageReadonlySnapshotBinding() {
	}

	public record Token(UUID vehicle, UUID generation) {
		public Token {
			Objects.requireNonNull(vehicle);
			Objects.requireNonNull(generation);
		}

		public static Token fresh(UUID vehicle) {
			return new Token(vehicle, UUID.randomUUID());
		}
	}

	public static ItemStack stamp(ItemStack stack, Token token) {
		Objects.requireNonNull(token);
		if (stack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		// Works on a copy so the caller's stack is unchanged; any existing custom data is copied
		// and kept, with only the KEY entry replaced.
		var result = stack.copy();
		var existing = stack.get(DataComponents.CUSTOM_DATA);
		var root = existing == null ? new CompoundTag() : existing.copyTag();
		var binding = new CompoundTag();
		binding.putString("vehicle", token.vehicle().toString());
		binding.putString("generation", token.generation().toString());
		root.put(KEY, binding);
		result.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
		return result;
	}

	public static Optional<Token> read(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return Optional.empty();
		}
		var data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return Optional.empty();
		}
		var binding = data.copyTag().getCompoundOrEmpty(KEY);
		var vehicle = binding.getStringOr("vehicle", "");
		var generation = binding.getStringOr("generation", "");
		// A canonical UUID string has 36 characters, so other lengths are rejected before parsing;
		// malformed text of that length still throws, and that is caught below.
		if (vehicle.length() != 36 || generation.length() != 36) {
			return Optional.empty();
		}
		try {
			return Optional.of(new Token(UUID.fromString(vehicle), UUID.fromString(generation)));
		} catch (IllegalArgumentException error) {
			return Optional.empty();
		}
	}

	public static boolean matches(UUID selected, ItemStack frame, ItemStack wheels, ItemStack engine) {
		if (selected == null) {
			return false;
		}
		var token = read(frame);
		// Wheels and engine are compared as whole Optionals, so each must carry the frame's
		// vehicle and generation; a missing tag on any stack fails.
		return token.isPresent()
			&& selected.equals(token.get().vehicle())
			&& token.equals(read(wheels))
			&& token.equals(read(engine));
	}
}
