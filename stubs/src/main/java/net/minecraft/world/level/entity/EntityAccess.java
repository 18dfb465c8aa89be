// Stand-in for Minecraft's EntityAccess: what the entity section manager needs from an entity.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface EntityAccess {
    int getId();
    UUID getUUID();
    BlockPos blockPosition();
    boolean shouldBeSaved();
    void setLevelCallback(EntityInLevelCallback callback);
    void setRemoved(Entity.RemovalReason reason);
}
