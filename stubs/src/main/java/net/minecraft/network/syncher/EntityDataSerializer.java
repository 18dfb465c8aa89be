// Stand-in for Minecraft's EntityDataSerializer: the kind of one synched entity value (values cross the in-process link as objects).
package net.minecraft.network.syncher;

/**
 * Empty here; Minecraft's serializers also provide a stream codec and a copy method.
 */
public interface EntityDataSerializer<T> {
}
