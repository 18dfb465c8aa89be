// Stand-in for Minecraft's ByteArrayTag: an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public int sizeInBytes() { return 24 + data.length; }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints only the length here, unlike Minecraft's SNBT form, which lists every byte.
     */
    @Override public String toString() { return "[B;" + data.length + " bytes]"; }
}
