// Stand-in for Minecraft's LivingEntity: an entity with health that stands off its vehicle when dismounting.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * This is fixed at 20 here; Minecraft reads it from the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override public boolean isPickable() { return isAlive(); }
    @Override public boolean isPushable() { return isAlive(); }

    /** Leaves the vehicle and stands at the place the vehicle offers. */
    @Override public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            Vec3 exit = vehicle.getDismountLocationForPassenger(this);
            snapTo(exit.x, exit.y, exit.z, getYRot(), getXRot());
        }
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", getMaxHealth());
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
    }
}
