/*
 * Gives client lighting code read access to a BufferBuilder's private build state and a way to
 * close its last vertex, through accessors and an invoker that Mixin generates.
 */
package io.github.sylavo.automobility.client.lighting.direct.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * remap = false makes Mixin use the field and method names exactly as written, with no mapping
 * lookup.
 */
@Mixin(value = BufferBuilder.class, remap = false)
public interface DirectBufferAccess {
    @Accessor("building")
    boolean automobility$directBuilding();

    @Accessor("format")
    VertexFormat automobility$directFormat();

    @Accessor("primitiveTopology")
    PrimitiveTopology automobility$directTopology();

    @Accessor("vertices")
    int automobility$directVertices();

    @Invoker("endLastVertex")
    void automobility$directFinishVertex();
}
