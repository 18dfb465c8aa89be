// Stand-in for Minecraft's LevelCallback: how the entity section manager tells its level about entities.
package net.minecraft.world.level.entity;

/**
 * Minecraft's LevelCallback also has onCreated, onTickingStart, onTickingEnd and onSectionChange;
 * this stub keeps three.
 */
public interface LevelCallback<T> {
    void onTrackingStart(T entity);
    void onTrackingEnd(T entity);
    void onDestroyed(T entity);
}
