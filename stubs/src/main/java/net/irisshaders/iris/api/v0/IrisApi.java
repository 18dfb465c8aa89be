// Stand-in for Iris's public API: only usable when the console's mod list has Iris.
package net.irisshaders.iris.api.v0;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;

public final class IrisApi {
	private static final IrisApi INSTANCE = new IrisApi();

	private IrisApi() {
	}

	public static IrisApi getInstance() {
		if (!FabricLoader.getInstance().isModLoaded("iris")) throw new NoClassDefFoundError("Iris is not installed");
		return INSTANCE;
	}

	public boolean isShaderPackInUse() {
		return Iris.getCurrentPack().isPresent();
	}

	public boolean isRenderingShadowPass() {
		// Always false; Iris returns true during its shadow pass.
		return false;
	}
}
