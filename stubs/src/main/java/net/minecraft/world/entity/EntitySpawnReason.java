// Stand-in for Minecraft's EntitySpawnReason: why an entity is being created.
package net.minecraft.world.entity;

/**
 * Only LOAD exists here; Minecraft defines many more spawn reasons.
 */
public enum EntitySpawnReason { LOAD }
