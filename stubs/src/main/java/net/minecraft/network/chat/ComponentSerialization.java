// Stand-in for Minecraft's ComponentSerialization: components over the network.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    /**
     * Writes its own layout rather than the NBT form Minecraft sends: a translation argument that
     * is not a Component crosses as its String.valueOf text, and only colour and four emphasis
     * flags of the style survive.
     */
    private static void write(RegistryFriendlyByteBuf buf, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeBoolean(true);
            buf.writeUtf(t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) buf.writeUtf(t.getFallback());
            buf.writeVarInt(t.getArgs().length);
            for (Object arg : t.getArgs()) {
                if (arg instanceof Component a) {
                    buf.writeBoolean(true);
                    write(buf, a);
                } else {
                    buf.writeBoolean(false);
                    buf.writeUtf(String.valueOf(arg));
                }
            }
        } else {
            buf.writeBoolean(false);
            buf.writeUtf(c.getContents().resolve());
        }
        Style s = c.getStyle();
        buf.writeBoolean(s.color() != null);
        if (s.color() != null) buf.writeInt(s.color());
        buf.writeByte((s.bold() ? 1 : 0) | (s.italic() ? 2 : 0) | (s.underlined() ? 4 : 0) | (s.strikethrough() ? 8 : 0));
        buf.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(buf, sibling);
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        ComponentContents contents;
        if (buf.readBoolean()) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
            contents = new TranslatableContents(key, fallback, args);
        } else {
            contents = new PlainTextContents(buf.readUtf());
        }
        Integer color = buf.readBoolean() ? buf.readInt() : null;
        int flags = buf.readByte();
        MutableComponent c = new MutableComponent(contents)
                .setStyle(new Style(color, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0));
        for (int i = buf.readVarInt(); i > 0; i--) c.append(read(buf));
        return c;
    }
}
