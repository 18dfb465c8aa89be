// Stand-in for Controlify's ControlifyBindApi: registers bindings, bind contexts and radial icons.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import net.minecraft.resources.Identifier;

public interface ControlifyBindApi {
	InputBindingSupplier registerBinding(RegistryCallback callback);
	void registerBindContext(BindContext context);
	void registerRadialIcon(Identifier id, RadialIcon icon);

	@FunctionalInterface
	interface RegistryCallback {
		InputBindingBuilder buildBinding(InputBindingBuilder builder);
	}
}
