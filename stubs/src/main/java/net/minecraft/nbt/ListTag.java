// Stand-in for Minecraft's ListTag: an ordered list of tags (mixed types are wrapped on write).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }

    private byte elementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return -1;
        }
        return type;
    }

    @Override public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type < 0 ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // In a mixed list this wraps any one-entry compound; Minecraft wraps a compound only
            // when its single key is "", so the written bytes can differ.
            if (type < 0 && !(t instanceof CompoundTag && ((CompoundTag) t).size() != 1)) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                t = wrap;
            }
            t.write(out);
        }
    }

    static Tag unwrap(Tag t) {
        return t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t;
    }

    @Override public int sizeInBytes() {
        int size = 36 + 4 * list.size();
        for (Tag t : list) size += t.sizeInBytes();
        return size;
    }

    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, java.util.Objects.requireNonNull(t)); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Tag t : list) b.append(b.length() > 1 ? "," : "").append(t);
        return b.append(']').toString();
    }
}
