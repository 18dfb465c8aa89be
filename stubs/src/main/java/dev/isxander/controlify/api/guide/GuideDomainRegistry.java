// Stand-in for Controlify's GuideDomainRegistry: the facts and rules of one guide domain.
package dev.isxander.controlify.api.guide;

import java.util.ArrayList;
import java.util.List;

public final class GuideDomainRegistry<T> {
	public final List<Fact<T>> facts = new ArrayList<>();
	public final List<Rule<T>> rules = new ArrayList<>();

	public void registerFact(Fact<T> fact) { facts.add(fact); }
	public void registerDynamicRule(Rule<T> rule) { rules.add(rule); }
}
