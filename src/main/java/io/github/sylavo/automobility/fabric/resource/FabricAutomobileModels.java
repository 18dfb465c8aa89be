/*
 * Exposes the shared automobile model reloader to Fabric's resource reload system under
 * RELOADER_ID, through a single shared instance.
 */
package io.github.sylavo.automobility.fabric.resource;

import io.github.sylavo.automobility.automobile.render.AutomobileModels;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;

public class FabricAutomobileModels extends AutomobileModels implements IdentifiableResourceReloadListener {
    public static final FabricAutomobileModels INSTANCE = new FabricAutomobileModels();

    @Override
    public Identifier getFabricId() {
        return RELOADER_ID;
    }
}
