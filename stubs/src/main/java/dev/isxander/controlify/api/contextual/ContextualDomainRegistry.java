// Stand-in for Controlify's ContextualDomainRegistry: the domains contributors register in.
package dev.isxander.controlify.api.contextual;

public interface ContextualDomainRegistry {
	ContextualDomain inGame();
}
