// Stand-in for Minecraft's NumericTag: common view of the number tags.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();
    default float floatValue() { return box().floatValue(); }
    @Override default Optional<Number> asNumber() { return Optional.of(box()); }
}
