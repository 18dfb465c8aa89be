// Stand-in for Controlify's RuleBuilder: builds a guide rule; the first fact fixes the context type.
package dev.isxander.controlify.api.guide;

import dev.isxander.controlify.api.bind.InputBindingSupplier;
import net.minecraft.network.chat.Component;

/**
 * Ignores every argument; Controlify's builder records them into the rule.
 */
public class RuleBuilder {
	public RuleBuilder binding(InputBindingSupplier binding) { return this; }
	public RuleBuilder where(ActionLocation location) { return this; }
	public <T> StrictRuleBuilder<T> when(Fact<T> fact) { return new StrictRuleBuilder<>(); }

	public static final class StrictRuleBuilder<T> {
		public StrictRuleBuilder<T> when(Fact<T> fact) { return this; }
		public StrictRuleBuilder<T> then(Component text) { return this; }
		public Rule<T> build() { return new Rule<>(); }
	}
}
