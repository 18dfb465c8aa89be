// Stand-in for Controlify's Fact: a named condition on a guide context.
package dev.isxander.controlify.api.guide;

import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public record Fact<T>(Identifier id, Predicate<T> condition) {
	public static <T> Fact<T> of(Identifier id, Predicate<T> condition) { return new Fact<>(id, condition); }

	public boolean test(T context) { return condition.test(context); }
}
