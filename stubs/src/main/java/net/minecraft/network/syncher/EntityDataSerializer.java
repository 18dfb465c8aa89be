// Stand-in for Minecraft's EntityDataSerializer: how one kind of synched entity value crosses the network.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super ByteBuf, T> codec();

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super ByteBuf, T> codec) {
        return () -> codec;
    }
}
