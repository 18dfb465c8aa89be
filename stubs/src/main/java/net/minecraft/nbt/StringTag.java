// Stand-in for Minecraft's StringTag: one string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public StringTag {
        java.util.Objects.requireNonNull(value);
    }
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public StringTag copy() { return this; }
    @Override public int sizeInBytes() { return 36 + 2 * value.length(); }
    @Override public Optional<String> asString() { return Optional.of(value); }
    /**
     * Always uses double quotes, unlike Minecraft, which picks single quotes when the text holds a
     * double quote.
     */
    @Override public String toString() { return quote(value); }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
