// Stand-in for Minecraft's RegistryOps: DynamicOps made for a registry lookup (the stand-in's forms need none of it).
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    /**
     * The lookup is ignored and only the base ops are kept, unlike Minecraft's RegistryOps, which
     * keeps the lookup so registry and holder codecs can resolve entries.
     */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate);
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number v) { return delegate.createNumeric(v); }
    @Override public T createString(String v) { return delegate.createString(v); }
    @Override public T createList(Stream<T> v) { return delegate.createList(v); }
    @Override public T createMap(Map<String, T> v) { return delegate.createMap(v); }
    @Override public T createIntList(IntStream v) { return delegate.createIntList(v); }
    @Override public DataResult<Number> getNumberValue(T v) { return delegate.getNumberValue(v); }
    @Override public DataResult<String> getStringValue(T v) { return delegate.getStringValue(v); }
    @Override public DataResult<Stream<T>> getStream(T v) { return delegate.getStream(v); }
    @Override public DataResult<Map<String, T>> getMap(T v) { return delegate.getMap(v); }
    @Override public DataResult<IntStream> getIntStream(T v) { return delegate.getIntStream(v); }
    @Override public <U> U convertTo(DynamicOps<U> out, T input) {
        return delegate.convertTo(out instanceof RegistryOps<U> r ? r.delegate : out, input);
    }
}
