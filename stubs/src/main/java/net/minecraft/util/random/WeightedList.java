// Stand-in for Minecraft's WeightedList: weighted values, one picked at random in proportion to its weight.
package net.minecraft.util.random;

import java.util.List;

import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
	private final List<Weighted<E>> items;
	private final int totalWeight;

	public WeightedList(List<Weighted<E>> items) {
		this.items = List.copyOf(items);
		this.totalWeight = items.stream().mapToInt(Weighted::weight).sum();
	}

	public E getRandomOrThrow(RandomSource random) {
		if (totalWeight <= 0) throw new IllegalStateException("Weighted list has no positive weights");
		int pick = random.nextInt(totalWeight);
		for (Weighted<E> item : items) {
			if ((pick -= item.weight()) < 0) return item.value();
		}
		throw new IllegalStateException();
	}
}
