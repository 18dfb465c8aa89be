// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized form (NBT, JSON...).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<String, T>> getMap(T input);

    default T createByte(byte v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createInt)); }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> list = s.toList();
            int[] out = new int[list.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(list.get(i));
                if (n.isError()) return DataResult.error(() -> "Not an int list: " + input);
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    /** Rewrites {@code input} in another form. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // This default tries map, then string, then number, then list, and gives empty for
        // anything else; in DFU convertTo is abstract, and each ops converts in its own way.
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> values = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> values.put(k, convertTo(out, v)));
            return out.createMap(values);
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)));
        return out.empty();
    }
}
