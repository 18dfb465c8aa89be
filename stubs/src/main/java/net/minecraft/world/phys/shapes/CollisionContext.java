// Stand-in for Minecraft's CollisionContext: who a collision shape is asked for (no shape here depends on it).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
    /**
     * entity is ignored and EMPTY returned, while Minecraft builds an entity-specific context.
     */
    static CollisionContext of(Entity entity) { return EMPTY; }
}
