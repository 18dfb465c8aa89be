// Stand-in for Controlify's PreInitContext: the registries handed to entrypoints before init.
package dev.isxander.controlify.api.entrypoint;

import dev.isxander.controlify.api.bind.ControlifyBindApi;
import dev.isxander.controlify.api.contextual.ContextualDomainRegistry;
import dev.isxander.controlify.api.guide.GuideDomainRegistries;

public interface PreInitContext {
	ControlifyBindApi bindings();
	ContextualDomainRegistry contextualDomains();
	GuideDomainRegistries guideRegistries();
}
