/*
 * Defines a pickable box entity tied to one car and to one of that car's frame hitboxes, and it is
 * never written to disk. The constructor stores both and then recomputes its size from the hitbox.
 * follow() has to be called whenever the car moves to keep the box at its place. Player
 * interaction with the box is passed straight to the car.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileFrame;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * One frame hitbox of a car, made by the car on the client: a pickable box that follows the
 * car, hands interaction to it and is never saved.
 */
public class HitboxEntity extends Entity {
	private final AutomobileEntity automobile;
	private final AutomobileFrame.Hitbox hitbox;

	public HitboxEntity(AutomobileEntity automobile, AutomobileFrame.Hitbox hitbox) {
		super(Automobility.HITBOX_ENTITY.require(), automobile.level());
		this.automobile = automobile;
		this.hitbox = hitbox;
		// The size is worked out once during the super constructor while hitbox is still null,
		// which gives the entity type's default. This call replaces that default with the hitbox
		// size.
		refreshDimensions();
	}

	public AutomobileEntity automobile() {
		return automobile;
	}

	/** Moves the box to its origin turned by the car's yaw; the origin is the box centre. */
	public void follow() {
		Vec3 at = automobile.local(hitbox.origin());
		// The current position is first recorded as the old position, so the last position and the
		// new one stay one move apart.
		setOldPos();
		// setPos takes the bottom of the box, so half the height is subtracted from the centre.
		// For example, a box of height 1 centred at y=65 ends up with its base at y=64.5.
		setPos(at.x, at.y - hitbox.height() / 2D, at.z);
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// The entity constructor asks before the hitbox is set.
		return hitbox == null ? super.getDimensions(pose) : EntityDimensions.scalable(hitbox.width(), hitbox.height());
	}

	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		return automobile.interact(player, hand);
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {}
}
