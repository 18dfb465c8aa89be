package io.github.sylavo.automobility.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileStats;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.access.VehicleAccessState;
import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.automobile.driving.VehicleCruiseMotorLimit;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingModeSupport;
import io.github.sylavo.automobility.automobile.engine.VehicleEnginePolicy;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.engine.VehicleIgnition;
import io.github.sylavo.automobility.automobile.engine.VehicleIgnitionSoundPolicy;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferAccess;
import io.github.sylavo.automobility.automobile.garage.GarageTransferAccess;
import io.github.sylavo.automobility.automobile.light.AutomaticVehicleLights;
import io.github.sylavo.automobility.automobile.light.Mx5HeadlightDance;
import io.github.sylavo.automobility.automobile.light.Mx5HoodAnimation;
import io.github.sylavo.automobility.automobile.light.Mx5MovingParts;
import io.github.sylavo.automobility.automobile.light.Mx5PopupAnimation;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleDrivingLights;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.automobile.light.VehicleLightPersistence;
import io.github.sylavo.automobility.automobile.light.VehicleLockSignalController;
import io.github.sylavo.automobility.automobile.light.VehicleSignalController;
import io.github.sylavo.automobility.automobile.light.VehicleSignalMode;
import io.github.sylavo.automobility.automobile.light.VehicleSignalPersistence;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightPolicy;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLightSettings;
import io.github.sylavo.automobility.automobile.light.VehicleUnattendedLights;
import io.github.sylavo.automobility.platform.Platform;
import io.github.sylavo.automobility.sound.AutomobilitySounds;
import io.github.sylavo.automobility.util.network.ClientPackets;
import io.github.sylavo.automobility.util.network.CommonPackets;
import io.github.sylavo.automobility.util.network.content.Mx5MovingPartsSync;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A drivable car. The server simulates it from the driver's input, which the driver's client sends
 * on the "automobile_input" channel; its parts, settings and visible state reach clients as synched
 * data, the MX5 moving parts through Mx5MovingPartsSync.
 */
public class AutomobileEntity extends Entity {
	public static final Identifier INPUT_CHANNEL = Automobility.rl("automobile_input");
	/** Input older than this many ticks is dropped, so the driver's client resends at least twice as often. */
	private static final int INPUT_TIMEOUT_TICKS = 20, INPUT_RESEND_TICKS = 10;
	private static final int LOCK_FEEDBACK_TICKS = 10, SEATS = 2;
	private static final float BRAKE = 0.035f, REVERSE_ACCELERATION = 0.01f, BOOST_SPEED = 0.25f;

	private static final EntityDataAccessor<String> PARTS = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> ACCESS = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.STRING);
	/** Selected light mode, effective mode << 4, ignition << 8, driving mode << 12, capabilities << 16. */
	private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.INT);
	/** Manual signal packed, lock confirmation packed << 4, driving-light flags << 8, drive flags << 12. */
	private static final EntityDataAccessor<Integer> SIGNALS = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.INT);
	/** Settings flags (SETTING_*) and the boost timer << 8. */
	private static final EntityDataAccessor<Integer> SETTINGS = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> IDLE_SECONDS = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> IDLE_MAXIMUM = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> STEERING = SynchedEntityData.defineId(AutomobileEntity.class, EntityDataSerializers.FLOAT);
	private static final int SETTING_AUTO_CANCEL = 1, SETTING_COMFORT = 2, SETTING_LOCK_CONFIRM = 4, SETTING_AUTO_START = 8,
		SETTING_LIGHTS_WITH_ENGINE = 16, SETTING_ALLOW_NEVER = 32;
	private static final int DRIVE_ACCELERATING = 1, DRIVE_BRAKING = 2, DRIVE_DRIFT = 4, DRIVE_BURNOUT = 8, DRIVE_RAW_BRAKE = 16,
		DRIVE_WAITING_REVERSE = 32, DRIVE_COLLIDED = 64;

	public final Input input = new Input();
	private Holder<AutomobileFrame> frame;
	private Holder<AutomobileWheel> wheels;
	private Holder<AutomobileEngine> engine;
	private final AutomobileStats stats = new AutomobileStats();
	private RearAttachmentType<?> rearAttachment = RearAttachmentType.EMPTY;
	private FrontAttachmentType<?> frontAttachment = FrontAttachmentType.EMPTY;
	private VehicleAccessState access = VehicleAccessState.DEFAULT;
	private VehicleDrivingMode drivingMode = VehicleDrivingMode.INHERIT;
	private VehicleEngineSettings engineSettings = VehicleEngineSettings.defaults();
	private final VehicleIgnition ignition = new VehicleIgnition();
	private VehicleLightMode lightMode = VehicleLightMode.OFF;
	private final AutomaticVehicleLights automaticLights = new AutomaticVehicleLights();
	private final VehicleDrivingLights drivingLights = new VehicleDrivingLights();
	private final VehicleSignalController signals = new VehicleSignalController();
	private final VehicleLockSignalController lockSignals = new VehicleLockSignalController();
	private boolean signalAutoCancel = true, comfortSignals = true, lockSignalConfirmation = true;
	private VehicleUnattendedLightSettings unattendedSettings = VehicleUnattendedLightSettings.defaults();
	private final VehicleUnattendedLights unattendedLights = new VehicleUnattendedLights();
	private final Mx5MovingParts mx5 = new Mx5MovingParts();
	private final Mx5HeadlightDance headlightDance = new Mx5HeadlightDance();
	private final Mx5HoodAnimation hoodAnimation = new Mx5HoodAnimation();
	private final Mx5PopupAnimation leftPopup = new Mx5PopupAnimation(), rightPopup = new Mx5PopupAnimation();
	private final ReverseBrakeGuard reverseGuard = new ReverseBrakeGuard();
	private final ResolvedRiderSeats<Entity, AutomobileFrame> riderSeats = new ResolvedRiderSeats<>();
	private final Displacement displacement = new Displacement();
	private final List<HitboxEntity> hitboxes = new ArrayList<>();
	private GarageCarrierMarker carrierMarker = GarageCarrierMarker.LEGACY;
	private CompoundTag opaque = new CompoundTag();

	private float hSpeed, boostSpeed, prevBoostSpeed;
	private int boostTimer, driftTimer, suspensionBounce, prevSuspensionBounce;
	private boolean burningOut, additionalBrake, drifting, localDriver;
	private long time, lastInputTick = Long.MIN_VALUE, lastLockFeedback = Long.MIN_VALUE;
	private Vec3 measuredMovement = Vec3.ZERO;
	/** Client: where the last tick left the car; packets move it between ticks. */
	private Vec3 lastTickPosition;
	/** Values only the server computes; a client reads them from synched data. */
	private VehicleLightMode effectiveLightMode = VehicleLightMode.OFF;
	private int ignitionState, capabilities, manualSignal, lockSignal, drivingLightFlags, driveFlags, maximumIdleSeconds;
	private boolean allowNeverShutdown;

	public AutomobileEntity(Level level) {
		super(Automobility.AUTOMOBILE_ENTITY.require(), level);
		setComponents(part(AutomobileFrame.REGISTRY, null, AutomobileFrame.EMPTY), part(AutomobileWheel.REGISTRY, null, AutomobileWheel.EMPTY),
			part(AutomobileEngine.REGISTRY, null, AutomobileEngine.EMPTY));
		// A client starts from the synched defaults; the server sends only what differs.
		if (level.isClientSide()) for (var key : List.of(ACCESS, STATE, SIGNALS, SETTINGS, IDLE_MAXIMUM, SPEED, STEERING)) onSyncedDataUpdated(key);
	}

	/** Registers the server receiver of the driver's input: entity id, flags byte, steering float. */
	public static void initNetworking() {
		CommonPackets.registerReceiver(INPUT_CHANNEL, (server, player, buf) -> {
			if (buf.readableBytes() != 9) return;
			int id = buf.readInt(), flags = buf.readUnsignedByte();
			float side = buf.readFloat();
			if (flags > 15) return;
			server.execute(() -> {
				if (player.getVehicle() instanceof AutomobileEntity car && car.getId() == id && car.isDriving(player)) {
					car.applyClientInputState((flags & 1) != 0, (flags & 2) != 0, side, (flags & 4) != 0, (flags & 8) != 0);
				}
			});
		});
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(PARTS, "").define(ACCESS, VehicleAccessState.DEFAULT.toJson()).define(STATE, 0).define(SIGNALS, 0)
			.define(SETTINGS, 0).define(IDLE_SECONDS, VehicleEngineSettings.DEFAULT_IDLE_SECONDS).define(IDLE_MAXIMUM, 0)
			.define(SPEED, 0f).define(STEERING, 0f);
	}

	// Parts

	private <T> Holder<T> part(ResourceKey<Registry<T>> registry, Identifier id, T empty) {
		var lookup = registryAccess().lookupOrThrow(registry);
		if (id != null) {
			var found = lookup.get(ResourceKey.create(registry, id));
			if (found.isPresent()) return found.get();
		}
		return lookup.get(ResourceKey.create(registry, Automobility.rl("empty"))).<Holder<T>>map(h -> h).orElseGet(() -> Holder.direct(empty));
	}

	private static String id(Holder<?> holder) {
		return holder.unwrapKey().map(key -> key.identifier().toString()).orElse(Automobility.rl("empty").toString());
	}

	public AutomobileFrame getFrame() {
		return frame.value();
	}

	public AutomobileWheel getWheels() {
		return wheels.value();
	}

	public AutomobileEngine getEngine() {
		return engine.value();
	}

	public GarageService.Components garageComponents() {
		return new GarageService.Components(frame, wheels, engine);
	}

	public void setComponents(Holder<AutomobileFrame> frame, Holder<AutomobileWheel> wheels, Holder<AutomobileEngine> engine) {
		boolean newFrame = this.frame == null || !this.frame.value().equals(frame.value());
		this.frame = frame;
		this.wheels = wheels;
		this.engine = engine;
		stats.from(frame.value(), wheels.value(), engine.value());
		if (newFrame) {
			refreshDimensions();
			removeHitboxes();
			displacement.invalidate();
		}
		if (!level().isClientSide()) entityData.set(PARTS, partsId());
	}

	/** Sets the parts from their ids, in the order partsId writes them; unknown ids read as empty. */
	private void setParts(String frame, String wheels, String engine, String rear, String front) {
		rearAttachment = RearAttachmentType.REGISTRY.getOrDefault(parse(rear));
		frontAttachment = FrontAttachmentType.REGISTRY.getOrDefault(parse(front));
		setComponents(part(AutomobileFrame.REGISTRY, parse(frame), AutomobileFrame.EMPTY),
			part(AutomobileWheel.REGISTRY, parse(wheels), AutomobileWheel.EMPTY), part(AutomobileEngine.REGISTRY, parse(engine), AutomobileEngine.EMPTY));
	}

	private String partsId() {
		return String.join(" ", id(frame), id(wheels), id(engine), rearAttachment.id().toString(), frontAttachment.id().toString());
	}

	/** Sets the engine for a garage engine swap, only while the garage permits that exact engine. */
	public boolean garageStageEngine(Holder<AutomobileEngine> target) {
		var key = target.unwrapKey();
		if (key.isEmpty() || !GarageEngineTransferAccess.permitsComponentChange(this, key.get().identifier())) return false;
		engine = target;
		stats.from(getFrame(), getWheels(), target.value());
		return true;
	}

	/** Stages the engine, then shows it to clients. */
	public boolean garagePublishEngine(Holder<AutomobileEngine> target) {
		if (!garageStageEngine(target)) return false;
		entityData.set(PARTS, partsId());
		return true;
	}

	public RearAttachmentType<?> getRearAttachmentType() {
		return rearAttachment;
	}

	public FrontAttachmentType<?> getFrontAttachmentType() {
		return frontAttachment;
	}

	/** A car without a body can only be looked at: it is neither driven nor tuned. */
	public boolean isDecorative() {
		return getFrame().isEmpty();
	}

	/** The container of a cargo attachment; none on this car. */
	public Container underlyingContainer() {
		return null;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// The entity constructor asks before the frame is set.
		return frame == null ? super.getDimensions(pose) : getFrame().makeBounds();
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	@Override
	public float maxUpStep() {
		return 0.6f;
	}

	// Garage

	public GarageCarrierMarker garageCarrierMarker() {
		return carrierMarker;
	}

	public void garageCarrierMarker(GarageCarrierMarker marker) {
		carrierMarker = marker == null ? GarageCarrierMarker.LEGACY : marker;
	}

	/** Saved keys of the loaded image that this car does not write itself; they are written back unchanged. */
	public CompoundTag garageOpaqueSnapshot() {
		return opaque.copy();
	}

	@Override
	public void load(ValueInput input) {
		if (!GarageTransferAccess.quietLoading(this) && GarageWorldAdmission.reject(input, level())) {
			throw new IllegalStateException("Garage carrier retained instead of loaded");
		}
		GarageTransferRuntime.beforeLoad(this, input);
		try {
			super.load(input);
			opaque = new CompoundTag();
			CompoundTag raw = GarageWorldAdmission.raw(input);
			if (raw != null) {
				TagValueOutput presented = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
				saveWithoutId(presented);
				opaque = GarageOpaqueState.capture(raw, presented.buildResult());
			}
		} catch (RuntimeException error) {
			GarageTransferRuntime.loadFailed(this, input, error);
			throw error;
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		setParts(input.getStringOr("frame", ""), input.getStringOr("wheels", ""), input.getStringOr("engine", ""),
			input.childOrEmpty("rearAttachment").getStringOr("type", ""), input.childOrEmpty("frontAttachment").getStringOr("type", ""));
		setVehicleAccess(input.getString("vehicleAccess").map(json -> {
			try {
				return VehicleAccessState.fromJson(json);
			} catch (RuntimeException error) {
				return VehicleAccessState.QUARANTINED;
			}
		}).orElse(VehicleAccessState.DEFAULT));
		drivingMode = VehicleDrivingMode.fromId(input.getIntOr("vehicleDrivingMode", 0));
		engineSettings = input.getIntOr("vehicleEngineSettingsVersion", 0) == 1
			? new VehicleEngineSettings(input.getBooleanOr("automaticEngineStart", true),
				input.getIntOr("idleEngineShutdownSeconds", VehicleEngineSettings.DEFAULT_IDLE_SECONDS),
				input.getBooleanOr("lightsWithEngine", true)).sanitized()
			: VehicleEngineSettings.defaults();
		mx5.update(hasOpeningHood() && input.getBooleanOr("mx5HoodOpen", false), 0, false);
		lightMode = VehicleLightPersistence.restore(input.getIntOr(VehicleLightPersistence.VERSION_KEY, 0),
			input.getIntOr(VehicleLightPersistence.MODE_KEY, 0));
		signals.restore(VehicleSignalPersistence.restore(input.getIntOr(VehicleSignalPersistence.VERSION_KEY, 0),
			input.getIntOr(VehicleSignalPersistence.MODE_KEY, 0)));
		signalAutoCancel = input.getBooleanOr("vehicleSignalAutoCancel", true);
		comfortSignals = input.getBooleanOr("vehicleComfortSignals", true);
		lockSignalConfirmation = input.getBooleanOr("vehicleLockSignalConfirmation", true);
		unattendedSettings = input.getIntOr("unattendedLightsVersion", 0) == 1
			? new VehicleUnattendedLightSettings(input.getIntOr("unattendedLightSeconds", VehicleUnattendedLightSettings.DEFAULT_SECONDS)).sanitized()
			: VehicleUnattendedLightSettings.defaults();
		MinecraftServer server = level().getServer();
		boolean sameSession = server != null && VehicleEnginePolicy.session(server).equals(input.getStringOr("vehicleSession", ""));
		ignition.restoreUnloaded(input.getIntOr("ignitionState", VehicleIgnition.OFF), input.getLongOr("ignitionStartedAt", -1),
			input.getLongOr("ignitionVacantAt", -1), sameSession);
		if (input.getLong("unattendedLightsVacantAt").isPresent()) {
			unattendedLights.restore(new VehicleUnattendedLights.Saved(input.getLongOr("unattendedLightsVacantAt", -1),
				input.getBooleanOr("unattendedLightsSuppressed", false)), sameSession, lightMode != VehicleLightMode.OFF);
		} else unattendedLights.restoreLegacy();
		sync();
	}

	private static Identifier parse(String id) {
		Identifier parsed = Identifier.tryParse(id);
		return parsed == null ? Automobility.rl("empty") : parsed;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putString("frame", id(frame));
		output.putString("wheels", id(wheels));
		output.putString("engine", id(engine));
		output.child("rearAttachment").putString("type", rearAttachment.id().toString());
		output.child("frontAttachment").putString("type", frontAttachment.id().toString());
		output.putString("vehicleAccess", access.toJson());
		output.putInt("vehicleDrivingMode", drivingMode.id());
		output.putInt("vehicleEngineSettingsVersion", 1);
		output.putBoolean("automaticEngineStart", engineSettings.automaticStart());
		output.putInt("idleEngineShutdownSeconds", engineSettings.idleShutdownSeconds());
		output.putBoolean("lightsWithEngine", engineSettings.lightsWithEngine());
		output.putBoolean("mx5HoodOpen", mx5.hood());
		output.putInt(VehicleLightPersistence.VERSION_KEY, VehicleLightPersistence.SCHEMA_VERSION);
		output.putInt(VehicleLightPersistence.MODE_KEY, lightMode.id());
		output.putInt(VehicleSignalPersistence.VERSION_KEY, VehicleSignalPersistence.SCHEMA_VERSION);
		output.putInt(VehicleSignalPersistence.MODE_KEY, VehicleSignalPersistence.savedMode(signals.mode()));
		output.putBoolean("vehicleSignalAutoCancel", signalAutoCancel);
		output.putBoolean("vehicleComfortSignals", comfortSignals);
		output.putBoolean("vehicleLockSignalConfirmation", lockSignalConfirmation);
		output.putInt("unattendedLightsVersion", 1);
		output.putInt("unattendedLightSeconds", unattendedSettings.seconds());
		MinecraftServer server = level().getServer();
		if (server != null) output.putString("vehicleSession", VehicleEnginePolicy.session(server));
		output.putInt("ignitionState", ignition.state());
		output.putLong("ignitionStartedAt", ignition.startedAt());
		output.putLong("ignitionVacantAt", ignition.vacantAt());
		VehicleUnattendedLights.Saved unattended = unattendedLights.save();
		output.putLong("unattendedLightsVacantAt", unattended.vacantAt());
		output.putBoolean("unattendedLightsSuppressed", unattended.suppressed());
		CompoundTag marker = new CompoundTag();
		carrierMarker.write(marker);
		marker.getCompound(GarageCarrierMarker.KEY).ifPresent(tag -> output.store(GarageCarrierMarker.KEY, CompoundTag.CODEC, tag));
		for (String key : opaque.keySet()) output.store(key, Codec.PASSTHROUGH, new Dynamic<>(NbtOps.INSTANCE, opaque.get(key).copy()));
	}

	// Riding

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		if (player.getVehicle() == this || isDecorative()) return InteractionResult.PASS;
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		if (access.locked() && !access.hasKey(player.getUUID())) return InteractionResult.FAIL;
		Entity first = getFirstPassenger();
		if (getPassengers().size() >= SEATS && first != null && canKickPassengerOut(first, player)) first.stopRiding();
		return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return getPassengers().size() < SEATS && !isDecorative();
	}

	/** Only a non-player may be put out of its seat, and only for someone allowed to drive. */
	protected boolean canKickPassengerOut(Entity passenger, Player incoming) {
		return !(passenger instanceof Player) && access.mayDrive(incoming.getUUID());
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		riderSeats.forget(passenger);
		if (getPassengers().isEmpty()) input.clearInputs();
	}

	/** The first passenger drives, if it is a player the car's access lets drive. */
	public boolean isDriving(Entity entity) {
		return entity instanceof Player player && getFirstPassenger() == player && access.mayDrive(player.getUUID());
	}

	@Override
	public LivingEntity getControllingPassenger() {
		return getFirstPassenger() instanceof Player player && isDriving(player) ? player : null;
	}

	@Override
	public void positionRider(Entity passenger) {
		if (!hasPassenger(passenger)) return;
		int index = riderSeats.index(passenger, getFrame(), true);
		if (index < 0) {
			index = getPassengers().indexOf(passenger);
			riderSeats.capture(passenger, getFrame(), index);
		}
		passenger.setPos(local(seat(index)));
	}

	/** Seat in blocks: x right, y up, z forward. Wide bodies seat two abreast, narrow ones one behind the other. */
	private Vec3 seat(int index) {
		AutomobileFrame body = getFrame();
		double height = body.model().seatHeight() / 16;
		if (body.width() >= 1.5f) return new Vec3((index == 0 ? -1 : 1) * body.width() / 4, height, 0);
		return new Vec3(0, height, index == 0 ? 0 : -body.model().lengthPx() / 48);
	}

	/** The seat the player was placed in, or null when the player does not ride this car. */
	public Vec3 getRenderedCabinSeat(Player player) {
		int index = riderSeats.index(player, getFrame(), hasPassenger(player));
		return index < 0 ? null : seat(index);
	}

	/** A point relative to the car, turned with its yaw, in world coordinates. */
	Vec3 local(Vec3 offset) {
		double yaw = Math.toRadians(-getYRot()), cos = Math.cos(yaw), sin = Math.sin(yaw);
		return new Vec3(getX() + offset.x * cos + offset.z * sin, getY() + offset.y, getZ() + offset.z * cos - offset.x * sin);
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return local(new Vec3(-(getFrame().width() / 2 + 0.5), 0, 0));
	}

	public Vec3 getTailPos() {
		return local(new Vec3(0, 0, -getFrame().model().lengthPx() / 32));
	}

	// Driving input

	/** The driver's client reports its keys; sent when they change and every INPUT_RESEND_TICKS. */
	public void provideClientInput(boolean forward, boolean backward, boolean left, boolean right, boolean drift, boolean horn) {
		boolean changed = input.setDigitalInputs(forward, backward, left, right, drift, horn);
		if (!changed && time % INPUT_RESEND_TICKS != 0) return;
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		buf.writeInt(getId());
		buf.writeByte((input.accelerating ? 1 : 0) | (input.braking ? 2 : 0) | (input.holdingDrift ? 4 : 0));
		buf.writeFloat(input.steering);
		ClientPackets.send(INPUT_CHANNEL, buf);
	}

	/** Server side of the driver's input; false when the input is refused. */
	public boolean applyClientInputState(boolean forward, boolean backward, float side, boolean drift, boolean horn) {
		if (!Float.isFinite(side)) return false;
		input.accelerating = forward;
		input.braking = backward;
		input.steering = Mth.clamp(side, -1f, 1f);
		input.holdingDrift = drift;
		lastInputTick = level().getGameTime();
		reverseGuard.acceptBaseInput(forward, backward, true, hSpeed);
		markDirty();
		return true;
	}

	/** Drops the driver's input once the driver stops sending it. */
	protected void expireStaleClientInput() {
		if (level().isClientSide() || hasFreshAcceptedClientInput()) return;
		if (input.accelerating || input.braking || input.holdingDrift || input.steering != 0) {
			input.clearInputs();
			reverseGuard.interrupt();
			markDirty();
		}
	}

	public boolean hasFreshAcceptedClientInput() {
		return lastInputTick != Long.MIN_VALUE && level().getGameTime() - lastInputTick <= INPUT_TIMEOUT_TICKS
			&& getControllingPassenger() != null;
	}

	/** A second brake pedal (Momentum's brake key); enabled decides whether it may also reverse. */
	public void setAdditionalBrakeInput(boolean held, boolean enabled) {
		additionalBrake = held;
		reverseGuard.acceptAdditionalBrake(held, enabled, hasFreshAcceptedClientInput(), hSpeed);
		markDirty();
	}

	/** Sends the driving state to clients now rather than at the end of the tick. */
	public void markDirty() {
		sync();
	}

	/** On a client the server's report, which alone knows a second pedal; the local driver's own brake key counts at once. */
	public boolean rawBrakePedalHeld() {
		if (!level().isClientSide()) return input.braking || additionalBrake;
		return localDriver && input.braking || (driveFlags & DRIVE_RAW_BRAKE) != 0;
	}

	public boolean waitingForReverseRelease() {
		return level().isClientSide() ? (driveFlags & DRIVE_WAITING_REVERSE) != 0 : reverseGuard.waitingForRelease();
	}

	public boolean burningOut() {
		return burningOut;
	}

	// Motion

	public float getHSpeed() {
		return hSpeed;
	}

	public float getVSpeed() {
		return (float) getDeltaMovement().y;
	}

	/** Signed speed along the heading in blocks per tick, measured from the last tick's movement. */
	public float getEffectiveSpeed() {
		float speed = (float) VehicleDrivingLights.signedSpeed(measuredMovement.x, measuredMovement.z, getYRot());
		return Float.isFinite(speed) ? speed : 0f;
	}

	public double calculateEffectiveSpeed() {
		double signed = VehicleDrivingLights.signedSpeed(measuredMovement.x, measuredMovement.z, getYRot());
		return Double.isFinite(signed) ? Math.abs(signed) : Double.NaN;
	}

	public Vec3 getMeasuredMovement() {
		return measuredMovement;
	}

	public boolean automobileOnGround() {
		return onGround();
	}

	public int getBoostTimer() {
		return boostTimer;
	}

	public float getBoostSpeed(float tickDelta) {
		return Mth.lerp(tickDelta, prevBoostSpeed, boostSpeed);
	}

	public float getAutomobileYaw(float tickDelta) {
		return yRotO + Mth.wrapDegrees(getYRot() - yRotO) * tickDelta;
	}

	public float getSuspensionBounce(float tickDelta) {
		return Mth.lerp(tickDelta, prevSuspensionBounce, suspensionBounce);
	}

	public long getTime() {
		return time;
	}

	public Displacement getDisplacement() {
		return displacement;
	}

	@Override
	public void tick() {
		super.tick();
		time++;
		prevBoostSpeed = boostSpeed;
		prevSuspensionBounce = suspensionBounce;
		if (suspensionBounce > 0) suspensionBounce--;
		expireStaleClientInput();
		if (level().isClientSide()) clientTick();
		else serverTick();
		boostSpeed += ((boostTimer > 0 ? BOOST_SPEED : 0f) - boostSpeed) * 0.5f;
		Vec3 from = !level().isClientSide() ? new Vec3(xo, yo, zo) : lastTickPosition != null ? lastTickPosition : position();
		measuredMovement = position().subtract(from);
		lastTickPosition = position();
		for (HitboxEntity box : hitboxes) box.follow();
	}

	private void serverTick() {
		long now = level().getGameTime();
		boolean driver = getControllingPassenger() != null;
		if (!driver) reverseGuard.sample(false, hSpeed);
		else if (hasFreshAcceptedClientInput()) reverseGuard.sample(true, hSpeed);
		if (ignition.tick(now, isVehicle(), driver && hasFreshAcceptedClientInput(), input.accelerating, input.accelerating,
			!getEngine().isEmpty(), VehicleEnginePolicy.apply(engineSettings))) playIgnition();
		drive(driver);
		updateLights(now);
		signals.tick(driver, signalAutoCancel, input.steering, hSpeed, getYRot());
		lockSignals.tick(lockSignalConfirmation, signals.mode());
		drivingLights.update(driver, engineRunning(), input.accelerating, input.braking || additionalBrake,
			reverseGuard.waitingForRelease(), hSpeed);
		if (hasOpeningHood()) {
			int flags = headlightDance.update(now, true);
			updateMx5(mx5.hood(), flags);
		}
		sync();
	}

	private void drive(boolean driver) {
		Vec3 motion = getDeltaMovement();
		double signed = VehicleDrivingLights.signedSpeed(motion.x, motion.z, getYRot());
		hSpeed = Double.isFinite(signed) ? (float) signed : 0f;
		boolean running = driver && engineRunning();
		float before = hSpeed, comfortable = stats.getComfortableSpeed(), acceleration = stats.getAcceleration();
		burningOut = running && input.accelerating && input.braking && Math.abs(hSpeed) < 0.05f;
		if (burningOut) hSpeed *= 0.8f;
		else if (running && input.accelerating) hSpeed += (comfortable - hSpeed) * acceleration * 0.08f;
		else if (driver && reverseGuard.brakeHeld() && hSpeed > 0.005f) hSpeed = Math.max(0f, hSpeed - BRAKE * (0.5f + stats.getGrip()));
		else if (running && reverseGuard.driveRequested()) hSpeed = Math.max(reverseGuard.speedFloor(), hSpeed - REVERSE_ACCELERATION * (0.5f + acceleration));
		else hSpeed *= onGround() ? 0.96f : 0.995f;
		if (Math.abs(hSpeed) < 0.002f) hSpeed = 0f;
		if (hSpeed > before) hSpeed = VehicleCruiseMotorLimit.constrain(this, before, hSpeed);
		if (boostTimer > 0) {
			boostTimer--;
			if (running) hSpeed = Math.max(hSpeed, Math.min(hSpeed + 0.04f, comfortable + BOOST_SPEED));
		}
		float steering = driver ? input.steering : 0f;
		drifting = driver && input.holdingDrift && steering != 0 && hSpeed > 0.2f && onGround();
		float turn = steering * (3f + 5f * stats.getHandling()) * Math.min(1f, Math.abs(hSpeed) / 0.15f) * Math.signum(hSpeed);
		if (drifting) {
			turn *= 1.4f;
			driftTimer++;
			hSpeed *= 0.99f;
		} else {
			if (driftTimer >= 20) boostTimer = Math.min(driftTimer, 60);
			driftTimer = 0;
		}
		setYRot(getYRot() + turn);
		boolean grounded = onGround();
		double vy = grounded ? -0.08 : (motion.y - 0.08) * 0.98;
		double heading = Math.toRadians(-getYRot());
		setDeltaMovement(Math.sin(heading) * hSpeed, vy, Math.cos(heading) * hSpeed);
		move(MoverType.SELF, getDeltaMovement());
		if (onGround() && !grounded && vy < -0.2) suspensionBounce = 3;
	}

	// Engine

	/** 0 off, 1 starting, 2 running. */
	public int getIgnitionState() {
		return level().isClientSide() ? ignitionState : ignition.state();
	}

	public boolean engineRunning() {
		return getIgnitionState() == VehicleIgnition.RUNNING;
	}

	public void requestIgnition(boolean start) {
		if (!ignition.request(start, level().getGameTime(), !getEngine().isEmpty())) return;
		if (start) playIgnition();
		sync();
	}

	/** The ignition sound for every player nearby, the electric one for an electric engine. */
	private void playIgnition() {
		boolean electric = engine.unwrapKey()
			.map(key -> VehicleIgnitionSoundPolicy.electric(key.identifier().getNamespace(), key.identifier().getPath())).orElse(false);
		level().playSound(null, getX(), getY(), getZ(), (electric ? AutomobilitySounds.IGNITION_ELECTRIC : AutomobilitySounds.IGNITION).require(),
			SoundSource.NEUTRAL, 1f, 1f);
	}

	/** The settings in force: the saved choice limited by the server policy. */
	public VehicleEngineSettings getVehicleEngineSettings() {
		return level().isClientSide() ? engineSettings : VehicleEnginePolicy.apply(engineSettings);
	}

	public void setVehicleEngineSettings(VehicleEngineSettings settings) {
		engineSettings = settings.sanitized();
		sync();
	}

	public int getMaximumEngineIdleSeconds() {
		return level().isClientSide() ? maximumIdleSeconds : VehicleEnginePolicy.maximumIdleSeconds();
	}

	public boolean isManualEngineShutdownAllowed() {
		return level().isClientSide() ? allowNeverShutdown : VehicleEnginePolicy.allowNeverShutdown();
	}

	// Driving mode

	public VehicleDrivingMode getVehicleDrivingMode() {
		return drivingMode;
	}

	public void setVehicleDrivingMode(VehicleDrivingMode mode) {
		drivingMode = mode == null ? VehicleDrivingMode.INHERIT : mode;
		sync();
	}

	/** Bit 1: the server supports driving modes; bit 2: it allows modes other than INHERIT. */
	public int getVehicleDrivingModeCapabilities() {
		return level().isClientSide() ? capabilities : VehicleDrivingModeSupport.capabilities();
	}

	// Lights

	public VehicleLightMode getVehicleLightMode() {
		return lightMode;
	}

	public void setVehicleLightMode(VehicleLightMode mode) {
		lightMode = mode == null ? VehicleLightMode.OFF : mode;
		if (lightMode != VehicleLightMode.AUTO) automaticLights.reset();
		sync();
	}

	/** The driver's choice, which also restarts the unattended-lights timer. */
	public void requestVehicleLightMode(VehicleLightMode mode) {
		setVehicleLightMode(mode);
		unattendedLights.explicitAction(level().getGameTime(), isVehicle(), lightMode != VehicleLightMode.OFF);
		updateLights(level().getGameTime());
		sync();
	}

	/** AUTO follows daylight; lights tied to the engine go dark with it, and unattended lights once suppressed. */
	private void updateLights(long now) {
		boolean suppressed = unattendedLights.tick(now, isVehicle(), lightMode != VehicleLightMode.OFF, getEffectiveUnattendedLightSettings());
		VehicleLightMode effective = lightMode;
		if (lightMode == VehicleLightMode.AUTO) {
			var pos = blockPosition().above();
			effective = automaticLights.sample(now, AutomaticVehicleLights.ambientDaylight(level().getBrightness(LightLayer.SKY, pos), level().getSkyDarken()));
		}
		if (suppressed || engineSettings.lightsWithEngine() && ignition.state() == VehicleIgnition.OFF) effective = VehicleLightMode.OFF;
		effectiveLightMode = effective;
	}

	public VehicleLightMode getEffectiveVehicleLightMode() {
		return effectiveLightMode;
	}

	/** The mode the headlight beams project with; an MX5 headlight dance lights its own lamps. */
	public VehicleLightMode getProjectionLightMode() {
		VehicleLightMode normal = getEffectiveVehicleLightMode();
		if (!hasOpeningHood()) return normal;
		VehicleLightMode left = Mx5HeadlightDance.lightMode(mx5.flags(), true, normal);
		return left.emitsHeadlightBeam() ? left : Mx5HeadlightDance.lightMode(mx5.flags(), false, normal);
	}

	public VehicleUnattendedLightSettings getUnattendedLightSettings() {
		return unattendedSettings;
	}

	public void setUnattendedLightSettings(VehicleUnattendedLightSettings settings) {
		unattendedSettings = settings.sanitized();
	}

	public VehicleUnattendedLightSettings getEffectiveUnattendedLightSettings() {
		return VehicleUnattendedLightPolicy.apply(unattendedSettings);
	}

	public boolean areUnattendedLightsSuppressed() {
		return unattendedLights.suppressed();
	}

	public boolean vehicleBrakeLightsLit() {
		return VehicleDrivingLights.brakeLit(level().isClientSide() ? drivingLightFlags : drivingLights.packed());
	}

	public boolean vehicleReverseLightsLit() {
		return VehicleDrivingLights.reverseLit(level().isClientSide() ? drivingLightFlags : drivingLights.packed());
	}

	// Signals

	private int manualSignalPacked() {
		return level().isClientSide() ? manualSignal : signals.packed();
	}

	private int visibleSignalPacked() {
		return VehicleLockSignalController.visiblePacked(manualSignalPacked(), level().isClientSide() ? lockSignal : lockSignals.packed());
	}

	public void requestVehicleSignal(int request) {
		if (signals.request(request, comfortSignals)) sync();
	}

	public VehicleSignalMode getVehicleSignalMode() {
		return VehicleSignalController.modeFromPacked(manualSignalPacked());
	}

	public boolean vehicleSignalLit() {
		return VehicleSignalController.litFromPacked(manualSignalPacked());
	}

	public VehicleSignalMode getVisibleVehicleSignalMode() {
		return VehicleSignalController.modeFromPacked(visibleSignalPacked());
	}

	public boolean vehicleVisibleSignalLit() {
		return VehicleSignalController.litFromPacked(visibleSignalPacked());
	}

	public boolean isVehicleSignalAutoCancelEnabled() {
		return signalAutoCancel;
	}

	public void setVehicleSignalAutoCancelEnabled(boolean enabled) {
		signalAutoCancel = enabled;
		if (!enabled) signals.resetAutomaticCancellation();
		sync();
	}

	public boolean isVehicleComfortSignalsEnabled() {
		return comfortSignals;
	}

	public void setVehicleComfortSignalsEnabled(boolean enabled) {
		comfortSignals = enabled;
		if (!enabled) signals.cancelComfort();
		sync();
	}

	public boolean isVehicleLockSignalConfirmationEnabled() {
		return lockSignalConfirmation;
	}

	public void setVehicleLockSignalConfirmationEnabled(boolean enabled) {
		lockSignalConfirmation = enabled;
		if (!enabled) lockSignals.clear();
		sync();
	}

	// Access

	public VehicleAccessState getVehicleAccess() {
		return access;
	}

	public void setVehicleAccess(VehicleAccessState state) {
		access = state;
		if (!level().isClientSide()) entityData.set(ACCESS, state.toJson());
	}

	public boolean mayPlayLockFeedback() {
		return lastLockFeedback == Long.MIN_VALUE || level().getGameTime() - lastLockFeedback >= LOCK_FEEDBACK_TICKS;
	}

	/** Flashes the signals (if enabled) and clicks (if the owner chose it) after a lock change. */
	public void confirmVehicleLock(boolean locking) {
		lastLockFeedback = level().getGameTime();
		lockSignals.confirm(locking, lockSignalConfirmation, signals.mode());
		if (access.feedback().click()) {
			level().playSound(null, getX(), getY(), getZ(), AutomobilitySounds.VEHICLE_SIGNAL_TICK.require(), SoundSource.NEUTRAL, 1f, locking ? 0.8f : 1.2f);
		}
		sync();
	}

	// MX5 hood and pop-up headlights

	public boolean hasOpeningHood() {
		return frame != null && frame.unwrapKey().map(key -> key.identifier().equals(Automobility.rl("mx5_na"))).orElse(false);
	}

	public boolean isHoodOpen() {
		return hasOpeningHood() && mx5.hood();
	}

	/** The hood opens only on a stopped car with the engine off. */
	public boolean canOpenHood() {
		return hasOpeningHood() && getIgnitionState() == VehicleIgnition.OFF && VehicleDrivingModeSupport.stationary(this);
	}

	public Mx5MovingParts mx5State() {
		return mx5;
	}

	public boolean applyMx5RemoteState(long epoch, long sequence, boolean hood, int flags, boolean active) {
		return mx5.applyRemote(epoch, sequence, hood, flags, active);
	}

	public void requestHoodState(boolean open) {
		if (hasOpeningHood() && (!open || canOpenHood())) updateMx5(open, mx5.flags());
	}

	public void requestHeadlightDance(ServerPlayer player) {
		if (hasOpeningHood() && isDriving(player) && headlightDance.toggle(level().getGameTime(), true)) {
			updateMx5(mx5.hood(), headlightDance.update(level().getGameTime(), true));
		}
	}

	private void updateMx5(boolean hood, int flags) {
		if (mx5.update(hood, flags, headlightDance.active())) Mx5MovingPartsSync.serverChanged.accept(this);
	}

	public boolean isHeadlightDanceActive() {
		return mx5.showActive();
	}

	public Mx5VisualPose getMx5VisualPose(float tickDelta) {
		return Mx5VisualPose.sample(hoodAnimation, leftPopup, rightPopup, tickDelta, isHoodOpen(), mx5.flags(), getEffectiveVehicleLightMode());
	}

	// Client

	private void clientTick() {
		Minecraft client = Minecraft.getInstance();
		localDriver = client.player != null && isDriving(client.player);
		if (localDriver) {
			var keys = client.options;
			Platform.Controller pad = Platform.get().controller();
			boolean controller = pad.inControllerMode();
			provideClientInput(keys.keyUp.isDown() || controller && pad.accelerating(), keys.keyDown.isDown() || controller && pad.braking(),
				keys.keyLeft.isDown(), keys.keyRight.isDown(), keys.keyJump.isDown() || controller && pad.drifting(), false);
		}
		if (hasOpeningHood()) {
			int duration = mx5.flags() != 0 ? Mx5HeadlightDance.MOTION_TICKS : Mx5PopupAnimation.DURATION_TICKS;
			hoodAnimation.tick(mx5.hood());
			leftPopup.tick(Mx5HeadlightDance.requestedOpen(mx5.flags(), true, effectiveLightMode), duration);
			rightPopup.tick(Mx5HeadlightDance.requestedOpen(mx5.flags(), false, effectiveLightMode), duration);
		}
		if (hitboxes.isEmpty() && level() instanceof ClientLevel clientLevel && getFrame().hitboxes().size() > 1) {
			for (AutomobileFrame.Hitbox box : getFrame().hitboxes()) {
				HitboxEntity entity = new HitboxEntity(this, box);
				entity.follow();
				hitboxes.add(entity);
				clientLevel.addEntity(entity);
			}
		}
		displacement.update(this);
	}

	private void removeHitboxes() {
		if (level() instanceof ClientLevel clientLevel) for (HitboxEntity box : hitboxes) clientLevel.removeEntity(box.getId());
		hitboxes.clear();
	}

	@Override
	public void setRemoved(RemovalReason reason) {
		super.setRemoved(reason);
		if (isRemoved()) removeHitboxes();
	}

	public void clientBeginPositionUpdate(boolean authoritative) {
		if (authoritative) displacement.invalidate();
	}

	public void clientEndPositionUpdate() {}

	/** A hard correction: the car does not glide from where it was. */
	public void clientOnAuthoritativePositionApplied(Vec3 previous) {
		setOldPos();
		lastTickPosition = position();
		displacement.invalidate();
	}

	public void clientOnRelativePositionApplied(Vec3 previous) {
		if (!previous.equals(position())) displacement.invalidate();
	}

	// Synched data

	/** Server only: a client reads these values from the server's synched data. */
	private void sync() {
		if (level().isClientSide()) return;
		entityData.set(STATE, lightMode.id() | effectiveLightMode.id() << 4 | ignition.state() << 8 | drivingMode.id() << 12
			| VehicleDrivingModeSupport.capabilities() << 16);
		int drive = (input.accelerating ? DRIVE_ACCELERATING : 0) | (input.braking ? DRIVE_BRAKING : 0) | (input.holdingDrift ? DRIVE_DRIFT : 0)
			| (burningOut ? DRIVE_BURNOUT : 0) | (rawBrakePedalHeld() ? DRIVE_RAW_BRAKE : 0) | (waitingForReverseRelease() ? DRIVE_WAITING_REVERSE : 0)
			| (horizontalCollision ? DRIVE_COLLIDED : 0);
		entityData.set(SIGNALS, signals.packed() | lockSignals.packed() << 4 | drivingLights.packed() << 8 | drive << 12);
		VehicleEngineSettings engine = getVehicleEngineSettings();
		entityData.set(SETTINGS, (signalAutoCancel ? SETTING_AUTO_CANCEL : 0) | (comfortSignals ? SETTING_COMFORT : 0)
			| (lockSignalConfirmation ? SETTING_LOCK_CONFIRM : 0) | (engine.automaticStart() ? SETTING_AUTO_START : 0)
			| (engine.lightsWithEngine() ? SETTING_LIGHTS_WITH_ENGINE : 0)
			| (VehicleEnginePolicy.allowNeverShutdown() ? SETTING_ALLOW_NEVER : 0) | boostTimer << 8);
		entityData.set(IDLE_SECONDS, engine.idleShutdownSeconds());
		entityData.set(IDLE_MAXIMUM, VehicleEnginePolicy.maximumIdleSeconds());
		entityData.set(SPEED, hSpeed);
		entityData.set(STEERING, input.steering);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		if (!level().isClientSide()) return;
		if (key.equals(PARTS)) {
			String[] ids = entityData.get(PARTS).split(" ");
			if (ids.length != 5) return;
			setParts(ids[0], ids[1], ids[2], ids[3], ids[4]);
		} else if (key.equals(ACCESS)) {
			try {
				access = VehicleAccessState.fromJson(entityData.get(ACCESS));
			} catch (RuntimeException error) {
				access = VehicleAccessState.QUARANTINED;
			}
		} else if (key.equals(STATE)) {
			int state = entityData.get(STATE);
			lightMode = VehicleLightMode.fromId(state & 15);
			effectiveLightMode = VehicleLightMode.fromId(state >> 4 & 15);
			ignitionState = state >> 8 & 3;
			drivingMode = VehicleDrivingMode.fromId(state >> 12 & 15);
			capabilities = state >> 16 & 3;
		} else if (key.equals(SIGNALS)) {
			int state = entityData.get(SIGNALS);
			manualSignal = state & 7;
			lockSignal = state >> 4 & 7;
			drivingLightFlags = state >> 8 & 3;
			driveFlags = state >> 12;
			burningOut = (driveFlags & DRIVE_BURNOUT) != 0;
			horizontalCollision = (driveFlags & DRIVE_COLLIDED) != 0;
			if (!localDriver) {
				input.accelerating = (driveFlags & DRIVE_ACCELERATING) != 0;
				input.braking = (driveFlags & DRIVE_BRAKING) != 0;
				input.holdingDrift = (driveFlags & DRIVE_DRIFT) != 0;
			}
		} else if (key.equals(SETTINGS) || key.equals(IDLE_SECONDS)) {
			int state = entityData.get(SETTINGS);
			signalAutoCancel = (state & SETTING_AUTO_CANCEL) != 0;
			comfortSignals = (state & SETTING_COMFORT) != 0;
			lockSignalConfirmation = (state & SETTING_LOCK_CONFIRM) != 0;
			allowNeverShutdown = (state & SETTING_ALLOW_NEVER) != 0;
			boostTimer = state >> 8;
			engineSettings = new VehicleEngineSettings((state & SETTING_AUTO_START) != 0, entityData.get(IDLE_SECONDS),
				(state & SETTING_LIGHTS_WITH_ENGINE) != 0);
		} else if (key.equals(IDLE_MAXIMUM)) {
			maximumIdleSeconds = entityData.get(IDLE_MAXIMUM);
		} else if (key.equals(SPEED)) {
			hSpeed = entityData.get(SPEED);
		} else if (key.equals(STEERING) && !localDriver) {
			input.steering = entityData.get(STEERING);
		}
	}

	/** The driver's controls. Steering runs from -1 (left) to 1 (right). */
	public static final class Input {
		public boolean accelerating, braking, holdingDrift;
		public float steering;

		public void clearInputs() {
			accelerating = braking = holdingDrift = false;
			steering = 0f;
		}

		/** Returns whether anything changed. The car has no horn. */
		public boolean setDigitalInputs(boolean accelerating, boolean braking, boolean left, boolean right, boolean drift, boolean horn) {
			float steering = (right ? 1f : 0f) - (left ? 1f : 0f);
			boolean changed = this.accelerating != accelerating || this.braking != braking || this.steering != steering
				|| holdingDrift != drift;
			this.accelerating = accelerating;
			this.braking = braking;
			this.steering = steering;
			holdingDrift = drift;
			return changed;
		}
	}

	/**
	 * How the body sits on uneven ground: height offset and tilt from the ground under each wheel.
	 * The ground is sampled again only when the car moves or the terrain under it changes.
	 */
	public static final class Displacement {
		private final AutomobileTerrainRevisions.Sample terrain = new AutomobileTerrainRevisions.Sample();
		private Vec3 sampledAt;
		private float sampledYaw;
		private float vertical, prevVertical, pitch, prevPitch, roll, prevRoll;
		private float targetVertical, targetPitch, targetRoll;

		public void invalidate() {
			terrain.invalidate();
			sampledAt = null;
		}

		void update(AutomobileEntity car) {
			prevVertical = vertical;
			prevPitch = pitch;
			prevRoll = roll;
			var revisions = car.level() instanceof AutomobileTerrainRevisions.Source source ? source.automobility$terrainRevisions() : null;
			double radius = car.getFrame().model().lengthPx() / 32 + 1;
			boolean terrainChanged = terrain.shouldRefresh(revisions, car.getX(), car.getZ(), radius);
			if (terrainChanged || sampledAt == null || !sampledAt.equals(car.position()) || sampledYaw != car.getYRot()) sample(car);
			vertical += (targetVertical - vertical) * 0.5f;
			pitch += (targetPitch - pitch) * 0.5f;
			roll += (targetRoll - roll) * 0.5f;
		}

		private void sample(AutomobileEntity car) {
			sampledAt = car.position();
			sampledYaw = car.getYRot();
			var wheels = car.getFrame().model().wheelBase().wheels();
			if (!car.onGround() || wheels.isEmpty()) {
				targetVertical = targetPitch = targetRoll = 0f;
				return;
			}
			double front = 0, back = 0, left = 0, right = 0, frontZ = 0, backZ = 0, halfTrack = 0;
			int fronts = 0, backs = 0, lefts = 0, rights = 0;
			for (var wheel : wheels) {
				double ground = ground(car, car.local(new Vec3(wheel.right() / 16, 0, wheel.forward() / 16))) - car.getY();
				if (wheel.forward() >= 0) { front += ground; frontZ += wheel.forward() / 16; fronts++; }
				else { back += ground; backZ += wheel.forward() / 16; backs++; }
				if (wheel.right() < 0) { left += ground; lefts++; }
				else if (wheel.right() > 0) { right += ground; rights++; }
				halfTrack = Math.max(halfTrack, Math.abs(wheel.right() / 16));
			}
			front /= Math.max(1, fronts);
			back /= Math.max(1, backs);
			double span = frontZ / Math.max(1, fronts) - backZ / Math.max(1, backs);
			targetVertical = (float) Mth.clamp((front + back) / 2, -0.5, 0.5);
			targetPitch = span > 0 ? (float) -Math.atan2(front - back, span) : 0f;
			targetRoll = lefts > 0 && rights > 0 && halfTrack > 0
				? (float) Math.atan2(left / lefts - right / rights, halfTrack * 2) : 0f;
		}

		/** Top of the blocks within half a block of the wheel's height, or the car's own height. */
		private static double ground(AutomobileEntity car, Vec3 at) {
			AABB column = new AABB(at.x - 0.05, car.getY() - 0.5, at.z - 0.05, at.x + 0.05, car.getY() + 0.5, at.z + 0.05);
			double top = car.getY() - 0.5;
			boolean found = false;
			for (AABB box : car.level().getBlockCollisions(null, column)) {
				top = Math.max(top, box.maxY);
				found = true;
			}
			return found ? Math.min(top, car.getY() + 0.5) : car.getY();
		}

		public float getVerticalOffset(float tickDelta, AutomobileEntity car) {
			return Mth.lerp(tickDelta, prevVertical, vertical);
		}

		/** Tilts the target about the car's own axes, given in world space. */
		public void getAngular(float tickDelta, Quaternionf target) {
			float yaw = (float) Math.toRadians(-sampledYaw);
			target.rotateY(yaw).rotateX(Mth.lerp(tickDelta, prevPitch, pitch)).rotateZ(Mth.lerp(tickDelta, prevRoll, roll)).rotateY(-yaw);
		}
	}
}
