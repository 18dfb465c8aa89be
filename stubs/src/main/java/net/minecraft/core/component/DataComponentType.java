// Stand-in for Minecraft's DataComponentType: a kind of value an item stack may carry; persistent kinds have a codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Null for a transient kind, which is neither saved nor sent. */
    Codec<T> codec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** Accepted for the real builder's shape; stacks cross the wire through their codec. */
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            // The stream codec is ignored in this stub, unlike Minecraft, whose builder keeps it
            // for sending stacks to clients.
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> codec = this.codec;
            return new DataComponentType<>() {
                @Override public Codec<T> codec() { return codec; }

                @Override public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
            };
        }
    }
}
