/*
 * Registers the OBJ model loader with Fabric's reload system under its ID.
 */
package io.github.sylavo.automobility.fabric.resource;

import io.github.sylavo.automobility.automobile.render.obj.ObjLoader;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;

public class FabricObjLoader extends ObjLoader implements IdentifiableResourceReloadListener {
    public static final FabricObjLoader INSTANCE = new FabricObjLoader();

    static {
        // INSTANCE is assigned before this block runs, so code reading ObjLoader.INSTANCE gets
        // this Fabric listener once this class is initialized.
        ObjLoader.INSTANCE = INSTANCE;
    }

    @Override
    public Identifier getFabricId() {
        return ID;
    }
}
