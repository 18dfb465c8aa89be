// Stand-in for Minecraft's ValueInput: typed reads from saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.stream.Stream;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
    ValueInput childOrEmpty(String key);
    Optional<ValueInputList> childrenList(String key);
    ValueInputList childrenListOrEmpty(String key);
    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    Optional<Long> getLong(String key);
    float getFloatOr(String key, float fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);

    interface ValueInputList extends Iterable<ValueInput> {
        Stream<ValueInput> stream();
    }

    interface TypedInputList<T> extends Iterable<T> {
        Stream<T> stream();
    }
}
