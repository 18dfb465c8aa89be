// Stand-in for Minecraft's ValueOutput: typed writes into saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putString(String key, String value);
    void putIntArray(String key, int[] value);
    ValueOutput child(String key);
    ValueOutputList childrenList(String key);
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    interface ValueOutputList {
        ValueOutput addChild();
        void discardLast();
    }

    interface TypedOutputList<T> {
        void add(T value);
    }
}
