// Stand-in for Minecraft's ProgressListener: reports progress of long tasks such as saving (the project passes none).
package net.minecraft.util;

/**
 * Minecraft's has progress methods.
 */
public interface ProgressListener {
}
