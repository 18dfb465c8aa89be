/*
 * Keeps at most one automobile under update during the handling of a single position packet. After
 * the thread check, capture records the target, its position and whether the update is
 * authoritative, then calls clientBeginPositionUpdate. At return, finish clears that state, calls
 * clientEndPositionUpdate, and reports the earlier position through either the authoritative or
 * the relative callback. The three fields are the only state shared between each capture and
 * finish pair.
 */
package io.github.sylavo.automobility.mixin;

import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.AutomobilePositionUpdatePolicy;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets every entity-positioning packet (move deltas, teleports, and entity position synchronization)
 * with one capture/finish pair, so an automobile is told where it was before the packet moved it.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
	/**
	 * Null, together with the two fields below it set to null and false, means no packet is in
	 * progress.
	 */
	@Unique private AutomobileEntity automobility$positionTarget;
	@Unique private Vec3 automobility$previousPosition;
	@Unique private boolean automobility$authoritativePosition;

	@Unique
	private void automobility$capturePosition(
			Entity entity,
			boolean authoritative
	) {
		// If an earlier capture was never finished, its update is ended here, so begin and end
		// calls stay paired.
		if (automobility$positionTarget != null) automobility$positionTarget.clientEndPositionUpdate();
		automobility$positionTarget = null;
		automobility$previousPosition = null;
		automobility$authoritativePosition = false;
		// Any other entity, including null, leaves the state cleared.
		if (entity instanceof AutomobileEntity automobile) {
			automobility$positionTarget = automobile;
			automobility$previousPosition = automobile.position();
			automobility$authoritativePosition = authoritative;
			automobile.clientBeginPositionUpdate(authoritative);
		}
	}

	@Unique
	private void automobility$finishPosition(Entity currentEntity) {
		// State is copied to locals and cleared before any callback runs, so the listener is idle
		// whatever the callbacks do.
		AutomobileEntity automobile = automobility$positionTarget;
		Vec3 previousPosition = automobility$previousPosition;
		boolean authoritative = automobility$authoritativePosition;
		automobility$positionTarget = null;
		automobility$previousPosition = null;
		automobility$authoritativePosition = false;
		// The end call balances the begin call even when no position callback follows.
		if (automobile != null) automobile.clientEndPositionUpdate();
		// If the packet's id now resolves to a different entity or to none, the old position is
		// not reported.
		if (automobile == null || previousPosition == null || currentEntity != automobile) return;
		if (authoritative) automobile.clientOnAuthoritativePositionApplied(previousPosition);
		else automobile.clientOnRelativePositionApplied(previousPosition);
	}

	@Inject(
			method = "handleTeleportEntity",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V",
					shift = At.Shift.AFTER
			)
	)
	private void automobility$captureAutomobileBeforeTeleport(
			ClientboundTeleportEntityPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		// Teleports are always treated as authoritative.
		automobility$capturePosition(self.getLevel().getEntity(packet.id()), true);
	}

	@Inject(method = "handleTeleportEntity", at = @At("RETURN"))
	private void automobility$refreshAutomobileAfterTeleport(
			ClientboundTeleportEntityPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		automobility$finishPosition(self.getLevel().getEntity(packet.id()));
	}

	@Inject(
			method = "handleEntityPositionSync",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V",
					shift = At.Shift.AFTER
			)
	)
	private void automobility$captureAutomobileBeforePositionSync(
			ClientboundEntityPositionSyncPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		Entity entity = self.getLevel().getEntity(packet.id());
		// Entities that are not automobiles keep false, which capture ignores anyway.
		boolean hardCorrection = false;
		if (entity instanceof AutomobileEntity automobile) {
			Vec3 target = packet.position().endPosition();
			VecDeltaCodec codec = automobile.getPositionCodec();
			// A sync counts as a hard correction if the encoded deltas exceed what relative
			// encoding carries, if the level is not ticking the automobile, or if the jump is
			// longer than 64 blocks. For example, a move from x 0 to x 70 at the same height gives
			// a squared distance of 4900, which is above 4096, so it is authoritative.
			hardCorrection = AutomobilePositionUpdatePolicy.exceedsRelativeEncoding(
					codec.encodeX(target),
					codec.encodeY(target),
					codec.encodeZ(target)
			) || !self.getLevel().isTickingEntity(automobile)
					|| automobile.position().distanceToSqr(target) > 64.0D * 64.0D;
		}
		automobility$capturePosition(entity, hardCorrection);
	}

	@Inject(method = "handleEntityPositionSync", at = @At("RETURN"))
	private void automobility$refreshAutomobileAfterPositionSync(
			ClientboundEntityPositionSyncPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		automobility$finishPosition(self.getLevel().getEntity(packet.id()));
	}

	@Inject(
			method = "handleMoveEntity",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V",
					shift = At.Shift.AFTER
			)
	)
	private void automobility$captureAutomobileBeforeRelativeMove(
			ClientboundMoveEntityPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		// A rotation-only move packet carries no position, so null is captured. That clears the
		// state and ends any leftover update.
		automobility$capturePosition(
				packet.hasPosition() ? packet.getEntity(self.getLevel()) : null,
				false
		);
	}

	@Inject(method = "handleMoveEntity", at = @At("RETURN"))
	private void automobility$refreshAutomobileAfterRelativeMove(
			ClientboundMoveEntityPacket packet,
			CallbackInfo ignoredInfo
	) {
		ClientPacketListener self = (ClientPacketListener) (Object) this;
		// For rotation-only packets nothing was captured, so finish only clears the already idle
		// state.
		automobility$finishPosition(packet.getEntity(self.getLevel()));
	}
}
