// Stand-in for Controlify's RuleBuilder: builds a guide rule; the first fact fixes the context type.
package dev.isxander.controlify.api.guide;

import dev.isxander.controlify.api.bind.InputBindingSupplier;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class RuleBuilder {
	InputBindingSupplier binding;
	ActionLocation location = ActionLocation.LEFT;

	public RuleBuilder binding(InputBindingSupplier binding) { this.binding = binding; return this; }
	public RuleBuilder where(ActionLocation location) { this.location = location; return this; }
	public <T> StrictRuleBuilder<T> when(Fact<T> fact) { return new StrictRuleBuilder<T>(this).when(fact); }

	public static final class StrictRuleBuilder<T> {
		private final RuleBuilder base;
		private final List<Fact<T>> facts = new ArrayList<>();
		private Component text;

		StrictRuleBuilder(RuleBuilder base) { this.base = base; }

		public StrictRuleBuilder<T> when(Fact<T> fact) { facts.add(fact); return this; }
		public StrictRuleBuilder<T> then(Component text) { this.text = text; return this; }

		public Rule<T> build() { return new Rule<>(base.binding, base.location, List.copyOf(facts), text); }
	}
}
