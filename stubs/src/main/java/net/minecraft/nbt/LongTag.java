// Stand-in for Minecraft's LongTag: one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public LongTag copy() { return this; }
    @Override public int sizeInBytes() { return 16; }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
