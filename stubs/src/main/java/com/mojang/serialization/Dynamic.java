// Stand-in for DataFixerUpper's Dynamic: a value together with the ops that read it.
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> ops, T value) {
}
