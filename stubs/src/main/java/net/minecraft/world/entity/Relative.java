// Stand-in for Minecraft's Relative: teleport components taken relative to the current ones.
package net.minecraft.world.entity;

/**
 * Minecraft also has relative delta components and rotate-delta, which are missing here.
 */
public enum Relative { X, Y, Z, Y_ROT, X_ROT }
