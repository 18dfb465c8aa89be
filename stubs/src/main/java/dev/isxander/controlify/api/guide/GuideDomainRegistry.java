// Stand-in for Controlify's GuideDomainRegistry: the facts of one guide domain (no button guide shows its rules).
package dev.isxander.controlify.api.guide;

import java.util.ArrayList;
import java.util.List;

public final class GuideDomainRegistry<T> {
	public final List<Fact<T>> facts = new ArrayList<>();

	public void registerFact(Fact<T> fact) { facts.add(fact); }
	/**
	 * Drops the rule; Controlify's registry keeps it.
	 */
	public void registerDynamicRule(Rule<T> rule) {}
}
