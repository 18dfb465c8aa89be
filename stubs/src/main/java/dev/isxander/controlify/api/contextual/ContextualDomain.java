// Stand-in for Controlify's ContextualDomain: collects facts from its contributors for a context.
package dev.isxander.controlify.api.contextual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class ContextualDomain {
	private final List<ContextualStateContributor> contributors = new ArrayList<>();

	public void registerContributor(ContextualStateContributor contributor) { contributors.add(contributor); }

	/** Every fact the contributors give for the context. */
	public Map<Identifier, Boolean> facts(Object context) {
		Map<Identifier, Boolean> facts = new LinkedHashMap<>();
		for (ContextualStateContributor contributor : contributors) contributor.contribute(context, facts::put);
		return facts;
	}
}
