/*
 * Skid sound that plays while the automobile reports an arcade drift, pitched by horizontal speed,
 * muted when airborne and placed at the tail.
 */
package io.github.obredor.momentum.sound;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.sound.AutomobileSoundInstance;
import io.github.sylavo.automobility.sound.AutomobilitySounds;
import io.github.obredor.momentum.accessor.SteeringDebugAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public class ArcadeDriftSkidSound extends AutomobileSoundInstance {
    private final SteeringDebugAccessor accessor;

    public ArcadeDriftSkidSound(AutomobileEntity automobile) {
        super(AutomobilitySounds.SKID.require(), Minecraft.getInstance(), automobile);
        // Throws ClassCastException here if the entity does not implement SteeringDebugAccessor.
        this.accessor = (SteeringDebugAccessor) automobile;
    }

    @Override
    protected boolean canPlay(AutomobileEntity automobile) {
        return accessor.momentum$isArcadeDriftActive();
    }

    /**
     * Ranges 0.7 to 1.2; speed 0.25 gives 0.7 + 0.5 * 0.5 = 0.95.
     */
    @Override
    protected float getPitch(AutomobileEntity automobile) {
        // Pitch rises with horizontal speed, reaching its maximum at a speed of 0.5
        return 0.7F + 0.5F * Math.min(automobile.getHSpeed() / 0.5F, 1.0F);
    }

    @Override
    protected float getVolume(AutomobileEntity automobile) {
        // Airborne gives zero volume, silencing the skid even while canPlay still reports a drift.
        return automobile.automobileOnGround() ? 1.0F : 0.0F;
    }

    @Override
    protected Vec3 getPosition(AutomobileEntity automobile) {
        return automobile.getTailPos();
    }
}
