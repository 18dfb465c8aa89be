// Stand-in for Controlify's GuideDomainRegistries: the button-guide registries per domain.
package dev.isxander.controlify.api.guide;

public interface GuideDomainRegistries {
	GuideDomainRegistry<InGameCtx> inGame();
}
