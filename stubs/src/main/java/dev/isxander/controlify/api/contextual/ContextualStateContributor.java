// Stand-in for Controlify's ContextualStateContributor: adds facts about a context to a sink.
package dev.isxander.controlify.api.contextual;

@FunctionalInterface
public interface ContextualStateContributor {
	void contribute(Object context, ContextualStateSink sink);
}
