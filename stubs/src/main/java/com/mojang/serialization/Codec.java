// Stand-in for DataFixerUpper's Codec: encodes a value to, and parses it from, any DynamicOps form.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) { return self.encodeStart(ops, from.apply(input)); }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        };
    }

    /**
     * Both directions stop at the first failing element and return only its error; DFU's list
     * codec works through every element and returns an error that keeps the good ones as a partial
     * result.
     */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : s.toList()) {
                        DataResult<A> r = self.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.error().orElseThrow().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    interface Writer<A> { <T> T write(DynamicOps<T> ops, A value); }

    private static <A> Codec<A> number(Function<Number, A> from, Writer<A> to) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success(to.write(ops, input)); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(from); }
        };
    }

    Codec<Integer> INT = number(Number::intValue, new Writer<>() { public <T> T write(DynamicOps<T> o, Integer v) { return o.createInt(v); } });
    Codec<Float> FLOAT = number(Number::floatValue, new Writer<>() { public <T> T write(DynamicOps<T> o, Float v) { return o.createFloat(v); } });
    Codec<Double> DOUBLE = number(Number::doubleValue, new Writer<>() { public <T> T write(DynamicOps<T> o, Double v) { return o.createDouble(v); } });
    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) { return DataResult.success(ops.createString(input)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    };
    Codec<IntStream> INT_STREAM = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, IntStream input) { return DataResult.success(ops.createIntList(input)); }
        @Override public <T> DataResult<IntStream> parse(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
    };
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> input) { return DataResult.success(convert(input, ops)); }
        private <T, U> T convert(Dynamic<U> input, DynamicOps<T> ops) { return input.ops().convertTo(ops, input.value()); }
        @Override public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) { return DataResult.success(new Dynamic<>(ops, input)); }
    };
}
