/*
 * Gives a fixed set of vehicle frame ids their display data (family key, title and colour
 * translation keys, an ARGB swatch and a palette order), and sorts a list of options into display
 * groups. The group method places each option in a bucket. The bucket is the option's family when
 * catalog lookup is on and the frame is known. Otherwise it is an "instance:<uuid>" bucket with an
 * empty title. Groups that have a title are colour groups, and their variants are sorted by
 * palette order. Group.representative later picks which member stands for a group.
 */
package io.github.sylavo.automobility.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/**
 * Client-side display grouping of vehicle choices by frame id.
 * Unknown frame ids fall back to a group holding only their own instance.
 */
public final class GarageVehicleCatalog {
	/**
	 * Family keys are the bucket keys in group, so every variant of one family ends up in the same
	 * group.
	 */
	private static final String STANDARD = "family:automobility:standard";
	private static final String TRACTOR = "family:automobility:tractor";

	private GarageVehicleCatalog() {
	}

	/**
	 * The order field is the variant's position within its family and is the sort key in group.
	 * colorArgb is an opaque ARGB swatch value.
	 */
	public record VariantInfo(String familyKey, String titleKey, String colorKey, int colorArgb, int order) {
	}

	/** A display group. Instances without a known family stay in a group of their own. */
	public record Group<T>(String key, String titleKey, List<T> variants) {
		/**
		 * The variants are copied into an unmodifiable list, so later changes by the caller cannot
		 * alter the group. Rejecting an empty list lets representative call getFirst without a
		 * check.
		 */
		public Group {
			Objects.requireNonNull(key);
			Objects.requireNonNull(titleKey);
			variants = List.copyOf(variants);
			if (variants.isEmpty()) {
				throw new IllegalArgumentException("A vehicle group needs an original choice");
			}
		}

		/**
		 * This is true only for family buckets made by group, because instance buckets get an
		 * empty title key.
		 */
		public boolean colorGroup() {
			return !titleKey.isEmpty();
		}

		/**
		 * The selected option wins, then the remembered option, then the first variant.
		 */
		public T representative(Predicate<T> selected, Predicate<T> remembered) {
			Objects.requireNonNull(selected);
			Objects.requireNonNull(remembered);
			// The two passes let a selected option beat a remembered one even when the remembered
			// option comes earlier in the list.
			for (T option : variants) {
				if (selected.test(option)) return option;
			}
			for (T option : variants) {
				if (remembered.test(option)) return option;
			}
			return variants.getFirst();
		}
	}

	/**
	 * Built once when the class loads. Map.copyOf does not keep insertion order, so any palette
	 * ordering must come from the order field and not from iteration.
	 */
	private static final Map<Identifier, VariantInfo> VARIANTS = palette();

	private static Map<Identifier, VariantInfo> palette() {
		LinkedHashMap<Identifier, VariantInfo> result = new LinkedHashMap<>();
		// Each family numbers its variants from 0 with no repeats. For example, standard_red is 14
		// and red_tractor is 0.
		add(result, "standard_white", STANDARD, "standard", "white", 0, 0xFFF9FFFE);
		add(result, "standard_orange", STANDARD, "standard", "orange", 1, 0xFFF9801D);
		add(result, "standard_magenta", STANDARD, "standard", "magenta", 2, 0xFFc74EBD);
		add(result, "standard_light_blue", STANDARD, "standard", "light_blue", 3, 0xFF3ab3da);
		add(result, "standard_yellow", STANDARD, "standard", "yellow", 4, 0xFFFED83D);
		add(result, "standard_lime", STANDARD, "standard", "lime", 5, 0xFF80c71f);
		add(result, "standard_pink", STANDARD, "standard", "pink", 6, 0xFFf38baa);
		add(result, "standard_gray", STANDARD, "standard", "gray", 7, 0xFF474f52);
		add(result, "standard_light_gray", STANDARD, "standard", "light_gray", 8, 0xFF9d9d97);
		add(result, "standard_cyan", STANDARD, "standard", "cyan", 9, 0xFF169c9c);
		add(result, "standard_purple", STANDARD, "standard", "purple", 10, 0xFF8932b8);
		add(result, "standard_blue", STANDARD, "standard", "blue", 11, 0xFF3c44aa);
		add(result, "standard_brown", STANDARD, "standard", "brown", 12, 0xFF835432);
		add(result, "standard_green", STANDARD, "standard", "green", 13, 0xFF5e7c16);
		add(result, "standard_red", STANDARD, "standard", "red", 14, 0xFFb02e26);
		add(result, "standard_black", STANDARD, "standard", "black", 15, 0xFF1d1d21);
		add(result, "red_tractor", TRACTOR, "tractor", "red", 0, 0xFFb02e26);
		add(result, "yellow_tractor", TRACTOR, "tractor", "yellow", 1, 0xFFFED83D);
		add(result, "green_tractor", TRACTOR, "tractor", "green", 2, 0xFF5e7c16);
		add(result, "blue_tractor", TRACTOR, "tractor", "blue", 3, 0xFF3c44aa);
		return Map.copyOf(result);
	}

	/**
	 * Builds the id "automobility:<frame>" and the keys "garage.automobility.picker.<title>" and
	 * "color.minecraft.<color>". For example, red_tractor gives garage.automobility.picker.tractor
	 * and color.minecraft.red. Adding the same frame again would replace the earlier entry.
	 */
	private static void add(Map<Identifier, VariantInfo> target, String frame, String family,
			String title, String color, int order, int argb) {
		target.put(
				Identifier.parse("automobility:" + frame),
				new VariantInfo(family, "garage.automobility.picker." + title,
						"color.minecraft." + color, argb, order));
	}

	/**
	 * A null id and an unknown id both give an empty result.
	 */
	public static Optional<VariantInfo> describe(Identifier frameId) {
		return frameId == null ? Optional.empty() : Optional.ofNullable(VARIANTS.get(frameId));
	}

	/**
	 * Groups known variants by family, keeping groups in first-seen order; variants
	 * of a known family are sorted by palette order. Representatives are chosen
	 * separately by the caller.
	 */
	public static <T> List<Group<T>> group(List<T> options,
			Function<T, Identifier> frameId,
			Function<T, UUID> identity,
			boolean catalog) {
		Objects.requireNonNull(options);
		Objects.requireNonNull(frameId);
		Objects.requireNonNull(identity);
		// buckets and titles share keys, and both keep first-seen order, so groups come out in the
		// order their first option appeared.
		LinkedHashMap<String, List<T>> buckets = new LinkedHashMap<>();
		LinkedHashMap<String, String> titles = new LinkedHashMap<>();
		HashSet<UUID> identities = new HashSet<>();
		for (T option : options) {
			// Each identity must be non-null and unique. A repeated UUID throws, because UUIDs
			// name the instance buckets and break ties when sorting.
			UUID uuid = Objects.requireNonNull(identity.apply(option));
			if (!identities.add(uuid)) {
				throw new IllegalArgumentException("Duplicate vehicle selection UUID");
			}
			// When catalog is false, every option gets its own instance group whatever its frame
			// is.
			Optional<VariantInfo> info = catalog
					? describe(frameId.apply(option))
					: Optional.empty();
			String key = info.map(VariantInfo::familyKey).orElse("instance:" + uuid);
			buckets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(option);
			// The first option in a bucket sets its title. Every palette entry of one family
			// shares the same title key.
			titles.putIfAbsent(key, info.map(VariantInfo::titleKey).orElse(""));
		}
		ArrayList<Group<T>> result = new ArrayList<>();
		for (var entry : buckets.entrySet()) {
			// Only titled (family) buckets are sorted, and the sort looks up each frame again.
			// orElseThrow depends on frameId giving the same known id as in the first pass. For
			// example, yellow_tractor (1) and red_tractor (0) sort as red then yellow, and equal
			// orders fall back to the UUID string.
			if (!titles.get(entry.getKey()).isEmpty()) {
				entry.getValue().sort(Comparator
						.comparingInt((T o) -> describe(frameId.apply(o))
								.orElseThrow().order())
						.thenComparing(o -> identity.apply(o).toString()));
			}
			result.add(new Group<>(entry.getKey(), titles.get(entry.getKey()), entry.getValue()));
		}
		return List.copyOf(result);
	}
}
