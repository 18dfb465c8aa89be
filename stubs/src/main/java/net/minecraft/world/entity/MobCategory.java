// Stand-in for Minecraft's MobCategory: spawn grouping of an entity type.
package net.minecraft.world.entity;

/**
 * Only MISC exists here; Minecraft defines several more categories.
 */
public enum MobCategory { MISC }
