// Stand-in for Controlify's Rule: a guide entry shown for a binding while all its facts hold.
package dev.isxander.controlify.api.guide;

import dev.isxander.controlify.api.bind.InputBindingSupplier;
import java.util.List;
import net.minecraft.network.chat.Component;

public record Rule<T>(InputBindingSupplier binding, ActionLocation location, List<Fact<T>> facts, Component text) {
	public static RuleBuilder builder() { return new RuleBuilder(); }
}
