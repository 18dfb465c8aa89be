// Stand-in for Minecraft's NbtIo: binary NBT files and streams, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    /** Writes a temporary file beside the target, then moves it into place. */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        Path temp = Files.createTempFile(path.getParent(), path.getFileName() + "-", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) { writeCompressed(tag, out); }
        // Minecraft writes straight to the target path with synced output; the temporary file and
        // atomic move belong to this stub.
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeUnnamedTag(tag, out); }

    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        // Read failures leave as a plain IOException here, whereas Minecraft wraps them in a
        // ReportedNbtException with a crash report.
        return readTag(type, in, accounter);
    }

    static Tag readTag(byte type, DataInput in, NbtAccounter a) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: a.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: a.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: a.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: a.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: a.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: a.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                a.accountBytes(36);
                String s = in.readUTF();
                a.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, a, 1);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(in, a, 4)];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[length(in, a, 8)];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                a.pushDepth();
                byte element = in.readByte();
                int n = length(in, a, 4);
                if (element == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) list.add(ListTag.unwrap(readTag(element, in, a)));
                a.popDepth();
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                a.pushDepth();
                a.accountBytes(48);
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    a.accountBytes(28 + 2L * key.length());
                    if (tags.put(key, readTag(t, in, a)) == null) a.accountBytes(36);
                }
                a.popDepth();
                return new CompoundTag(tags);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter a, int unit) throws IOException {
        a.accountBytes(24);
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        a.accountBytes((long) n * unit);
        return n;
    }
}
