// Stand-in for Minecraft's MoverType: what caused an entity's move.
package net.minecraft.world.entity;

/**
 * Only SELF exists here; Minecraft also has player, piston and shulker movers.
 */
public enum MoverType { SELF }
