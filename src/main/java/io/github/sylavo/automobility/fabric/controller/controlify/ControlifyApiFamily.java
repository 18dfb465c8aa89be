/*
 * Classifies the Controlify classes visible to a class loader as LEGACY, MODERN or UNSUPPORTED. It
 * does this reflectively, checking that specific classes exist and that named methods have exact
 * parameter and return types. detect first checks a shared core of binding methods. It then
 * returns MODERN if PreInitContext has contextualDomains, or LEGACY if it has guideRegistries,
 * after validating that branch's extra classes and methods.
 */
package io.github.sylavo.automobility.fabric.controller.controlify;

/**
 * Detects which known Controlify API family is present by checking class and method signatures
 * reflectively; anything that does not match is reported as unsupported.
 */
public enum ControlifyApiFamily {
	LEGACY,
	MODERN,
	UNSUPPORTED;

	/**
	 * Package prefix that sdk prepends to every relative class name.
	 */
	private static final String ROOT = "dev.isxander.controlify.";

	/**
	 * Every probe loads with initialize=false, so detection runs no static initializers.
	 */
	public static ControlifyApiFamily detect(ClassLoader loader) {
		try {
			Class<?> preInit = sdk(loader, "api.entrypoint.PreInitContext");
			Class<?> bindings = sdk(loader, "api.bind.ControlifyBindApi");
			Class<?> supplier = sdk(loader, "api.bind.InputBindingSupplier");
			Class<?> controller = sdk(loader, "controller.ControllerEntity");
			Class<?> binding = sdk(loader, "api.bind.InputBinding");
			Class<?> builder = sdk(loader, "api.bind.InputBindingBuilder");
			// The Minecraft Identifier class serves as a parameter type in several of the checks
			// below.
			Class<?> id = Class.forName("net.minecraft.resources.Identifier", false, loader);
			requireReturn(preInit, "bindings", bindings);
			requireReturn(bindings, "registerBinding", supplier,
				sdk(loader, "api.bind.ControlifyBindApi$RegistryCallback"));
			requireReturn(bindings, "registerBindContext", void.class, sdk(loader, "bindings.BindContext"));
			requireReturn(supplier, "on", binding, controller);
			requireReturn(binding, "justPressed", boolean.class);
			requireReturn(binding, "digitalNow", boolean.class);
			requireReturn(builder, "radialCandidate", builder, id);

			// The contextual branch is tried first, so an API that exposes both contextualDomains
			// and guideRegistries is reported as MODERN.
			if (hasMethod(preInit, "contextualDomains")) {
				Class<?> domains = sdk(loader, "api.contextual.ContextualDomainRegistry");
				Class<?> domain = sdk(loader, "api.contextual.ContextualDomain");
				requireReturn(preInit, "contextualDomains", domains);
				requireReturn(domains, "inGame", domain);
				requireReturn(domain, "registerContributor", void.class,
					sdk(loader, "api.contextual.ContextualStateContributor"));
				requireReturn(sdk(loader, "api.contextual.ContextualStateSink"), "contributeFact",
					void.class, id, boolean.class);
				// The modern API also needs the boolean overload of radialCandidate, in addition
				// to the Identifier overload checked earlier.
				requireReturn(builder, "radialCandidate", builder, boolean.class);
				// Loaded only to prove the class exists; a ClassNotFoundException here falls
				// through to UNSUPPORTED.
				sdk(loader, "api.contextual.InGameContext");
				return MODERN;
			}

			if (hasMethod(preInit, "guideRegistries")) {
				requireReturn(preInit, "guideRegistries", sdk(loader, "api.guide.GuideDomainRegistries"));
				Class<?> icon = sdk(loader, "api.bind.RadialIcon");
				// RadialIcon must be an interface; a class with that name means an incompatible
				// API.
				if (!icon.isInterface()) return UNSUPPORTED;
				requireReturn(bindings, "registerRadialIcon", void.class, id, icon);
				for (String name : new String[] {"Fact", "FactProvider", "InGameCtx", "Rule", "RuleBuilder", "ActionLocation"}) {
					sdk(loader, "api.guide." + name);
				}
				return LEGACY;
			}
		} catch (ReflectiveOperationException | LinkageError ignored) {
			// Any mismatch means "not supported".
		}
		// Reached when neither contextualDomains nor guideRegistries exists, or when any check
		// threw.
		return UNSUPPORTED;
	}

	private static Class<?> sdk(ClassLoader loader, String name)
		throws ClassNotFoundException {
		return Class.forName(ROOT + name, false, loader);
	}

	/**
	 * Looks only for a public method with no parameters, inherited ones included, because
	 * getMethod is called without parameter types.
	 */
	private static boolean hasMethod(Class<?> owner, String name) {
		try {
			owner.getMethod(name);
			return true;
		} catch (NoSuchMethodException absent) {
			return false;
		}
	}

	/**
	 * Requires a public method with exactly these parameter types whose return type is identical
	 * to result. A different return type raises the same exception type as a missing method, so
	 * detect handles both the same way.
	 */
	private static void requireReturn(
		Class<?> owner, String name, Class<?> result, Class<?>... parameters
	) throws NoSuchMethodException {
		if (owner.getMethod(name, parameters).getReturnType() != result) {
			throw new NoSuchMethodException(owner.getName() + "." + name + " return type changed");
		}
	}

	/** Instantiates the given adapter class through its public no-argument constructor. */
	public static <T> T createLegacyAdapter(String className, ClassLoader loader, Class<T> contract) {
		// Unlike detect, this loads with initialize=true and wraps reflective failures in
		// IllegalStateException. A class that does not implement contract fails in cast with a
		// ClassCastException, which this catch does not handle.
		try {
			return contract.cast(Class.forName(className, true, loader)
				.getConstructor().newInstance());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Failed to create recognized legacy Controlify adapter " + className, failure);
		}
	}
}
