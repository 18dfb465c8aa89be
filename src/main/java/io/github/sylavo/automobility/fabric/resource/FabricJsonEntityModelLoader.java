/*
 * Forwards each Fabric resource manager reload to JsonEntityModelLoader's static reload and
 * registers under that loader's ID. The single instance holds no state of its own.
 */
package io.github.sylavo.automobility.fabric.resource;

import io.github.sylavo.automobility.automobile.render.JsonEntityModelLoader;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class FabricJsonEntityModelLoader implements ResourceManagerReloadListener, IdentifiableResourceReloadListener {
    public static final FabricJsonEntityModelLoader INSTANCE = new FabricJsonEntityModelLoader();

    @Override
    public Identifier getFabricId() {
        return JsonEntityModelLoader.ID;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        // Runs every time resources reload, rebuilding the JSON entity models from the new
        // manager.
        JsonEntityModelLoader.reload(resourceManager);
    }
}
