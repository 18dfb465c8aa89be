// Stand-in for Controlify's ContextualStateSink: receives facts.
package dev.isxander.controlify.api.contextual;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ContextualStateSink {
	void contributeFact(Identifier id, boolean value);
}
