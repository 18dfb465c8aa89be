/*
 * Freezes and re-checks an engine swap made through the garage. freeze tests a before image, an
 * after image, the incoming engine stack, the refunded engine and per-owner plans against each
 * other, then stamps the same exchange metadata, sealed by a digest, into copies of both images.
 * An owner plan holds one owner's share of the vehicle's root keys and of the item custom data,
 * and only two owner ids are accepted wherever key ownership is tested. read rebuilds the request,
 * input and plans from a journal entry, runs freeze again on the images with the metadata removed,
 * and accepts the entry only if the result matches exactly. Every rejection is an IOException.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;
import io.github.sylavo.automobility.item.AutomobilityItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Schema-2 transaction capsule for engine-changing garage transfers. */
public final class GarageEnginePlan {
	/**
	 * Tag name under which the exchange metadata is stored in both images; freeze refuses images
	 * that already carry it, and base strips it before hashing or re-freezing.
	 */
	public static final String KEY = "engineTransfer";
	private GarageEnginePlan() {}

	/**
	 * Pairs an owner plan with its plan version; a version below 1 or a null plan is refused when
	 * the record is built.
	 */
	public record Versioned(int version, GarageEngineTransferParticipant.OwnerPlan plan) {
		public Versioned { if (version < 1 || plan == null) throw new IllegalArgumentException(); }
	}
	/**
	 * Immutable result of freeze: owners are re-sorted into a read-only TreeMap, and every tag is
	 * copied on the way in and on each accessor call, so callers cannot change the frozen images.
	 */
	public record Frozen(GarageEngineTransferParticipant.Request request,
						 GarageEngineTransferParticipant.Input input,
						 GarageEngineTransferParticipant.Exchange exchange,
						 Map<String, Versioned> owners,
						 CompoundTag before,
						 CompoundTag after,
						 CompoundTag metadata) {
		public Frozen {
			owners = Collections.unmodifiableMap(new TreeMap<>(owners));
			before = before.copy();
			after = after.copy();
			metadata = metadata.copy();
		}

		@Override
		public CompoundTag before() {
			return this.before.copy();
		}

		@Override
		public CompoundTag after() {
			return this.after.copy();
		}

		@Override
		public CompoundTag metadata() {
			return this.metadata.copy();
		}

		/**
		 * Builds one journal owner record per plan, each tagged with capsule version 2 and
		 * wrapping ownerCapsule, in sorted owner order; read compares this map with the stored
		 * entry's owners.
		 */
		public Map<String, GarageTransferJournal.Owner> journalOwners() {
			var out = new TreeMap<String, GarageTransferJournal.Owner>();
			for (var row : this.owners.entrySet()) {
				out.put(row.getKey(), new GarageTransferJournal.Owner(
						2, ownerCapsule(this, row.getKey(), row.getValue())));
			}
			return Map.copyOf(out);
		}
	}

	/**
	 * A missing key and a key holding a non-compound value both end in the same IOException.
	 */
	private static CompoundTag compound(CompoundTag value, String key) throws IOException {
		return value.getCompound(key).orElseThrow(() -> new IOException("Missing engine plan compound: " + key));
	}

	/**
	 * The key set must match the given names exactly, so an extra field is refused just like a
	 * missing one.
	 */
	private static void keys(CompoundTag value, String... names) throws IOException {
		if (!value.keySet().equals(Set.of(names))) throw new IOException("Unknown or missing engine plan fields");
	}

	/**
	 * Accepts only a byte tag of exactly 0 or 1; any other byte value, another tag type or a
	 * missing key is malformed.
	 */
	private static boolean bool(CompoundTag value, String key) throws IOException {
		if (ByteTag.valueOf(false).equals(value.get(key))) return false;
		if (ByteTag.valueOf(true).equals(value.get(key))) return true;
		throw new IOException("Malformed engine plan boolean");
	}

	/** Raw owner-field fragment for persisted owner capsules. */
	public static CompoundTag writeOwnerPlan(GarageEngineTransferParticipant.OwnerPlan plan) {
		// Field names here must stay in step with the exact key list checked by readOwnerPlan.
		var out = new CompoundTag();
		out.put("beforeCar", plan.beforeCarOwner());
		out.put("afterCar", plan.afterCarOwner());
		out.put("incomingItem", plan.incomingItemOwner());
		out.put("returnedItem", plan.returnedItemOwner());
		out.putBoolean("singleton", plan.returnedSingleton());
		out.put("private", plan.privateState());
		return out;
	}

	public static GarageEngineTransferParticipant.OwnerPlan readOwnerPlan(CompoundTag raw) throws IOException {
		keys(raw, "beforeCar", "afterCar", "incomingItem", "returnedItem", "singleton", "private");
		// The OwnerPlan constructor may refuse its parts with IllegalArgumentException, which is
		// turned into an IOException.
		try {
			return new GarageEngineTransferParticipant.OwnerPlan(compound(raw, "beforeCar"), compound(raw, "afterCar"),
					compound(raw, "incomingItem"), compound(raw, "returnedItem"), bool(raw, "singleton"), compound(raw, "private"));
		} catch (IllegalArgumentException error) {
			throw new IOException("Invalid engine owner plan", error);
		}
	}

	private static boolean carKey(String owner, String key) throws IOException {
		// The two owner key spaces do not overlap (fuel keys start with AutoFuel or equal
		// AutoTrip, the other owner's keys start with powerworks:), so each root key has at most
		// one owner.
		return switch (owner) {
			case "pumps_and_pistons" -> key.startsWith("AutoFuel") || key.equals("AutoTrip");
			case "powerworks" -> key.startsWith("powerworks:");
			default -> throw new IOException("Unqualified engine owner: " + owner);
		};
	}

	private static boolean itemKey(String owner, String key) throws IOException {
		return switch (owner) {
			// The fuel owner claims no item data, so its item fragments must always be empty.
			case "pumps_and_pistons" -> false;
			case "powerworks" -> key.equals("powerworks:traction_battery");
			default -> throw new IOException("Unqualified engine owner: " + owner);
		};
	}

	/** Root-key projection owned by one owner; unknown owners are refused. */
	public static CompoundTag projectCar(String owner, CompoundTag raw) throws IOException {
		// Called with an empty key only to throw on an unknown owner, even when raw has no keys.
		carKey(owner, "");
		var out = new CompoundTag();
		for (var key : raw.keySet()) if (carKey(owner, key)) out.put(key, raw.get(key).copy());
		return out;
	}

	/** Custom-data fragment of a stack owned by one owner. */
	public static CompoundTag projectItem(String owner, ItemStack stack) throws IOException {
		itemKey(owner, "");
		// A stack with no custom data yields an empty fragment, which equals an empty
		// incomingItemOwner plan.
		var data = stack.get(DataComponents.CUSTOM_DATA);
		var out = new CompoundTag();
		if (data == null) return out;
		var raw = data.copyTag();
		for (var key : raw.keySet()) if (itemKey(owner, key)) out.put(key, raw.get(key).copy());
		return out;
	}

	/**
	 * Each key of a car fragment must belong to the named owner; one foreign key refuses the whole
	 * plan.
	 */
	private static void ownedCar(String id, CompoundTag raw) throws IOException {
		for (var key : raw.keySet()) if (!carKey(id, key)) throw new IOException("Foreign root key in engine owner plan: " + id + "/" + key);
	}

	private static void ownedItem(String id, CompoundTag raw) throws IOException {
		for (var key : raw.keySet()) if (!itemKey(id, key)) throw new IOException("Foreign item key in engine owner plan: " + id + "/" + key);
	}

	/** Replace only qualifying old fields with their exact after capsules. */
	public static CompoundTag mergeCar(CompoundTag original, ItemStack incoming, Map<String, Versioned> plans) throws IOException {
		// Starts from a copy of the original; each owner's keys are removed and replaced by its
		// after fragment, while keys no owner claims stay untouched.
		var out = original.copy();
		// Owners are visited in sorted order. Each preimage check projects the unmodified original
		// rather than the growing result, so with disjoint key spaces the order does not change
		// the outcome.
		for (var row : new TreeMap<>(plans).entrySet()) {
			var owner = row.getKey();
			var plan = row.getValue().plan();
			ownedCar(owner, plan.beforeCarOwner());
			ownedCar(owner, plan.afterCarOwner());
			ownedItem(owner, plan.incomingItemOwner());
			ownedItem(owner, plan.returnedItemOwner());
			// The plan's before fragments must equal what the real vehicle and the real incoming
			// stack hold right now, or the plan was made from other state.
			if (!projectCar(owner, original).equals(plan.beforeCarOwner())
					|| !projectItem(owner, incoming).equals(plan.incomingItemOwner())) {
				throw new IOException("Owner plan preimage differs from actual engine source");
			}
			// Example: original {engine, AutoFuel:5, AutoTrip:x} with fuel-owner after fragment
			// {AutoFuel:0} becomes {engine, AutoFuel:0}; AutoTrip is dropped because it is owned
			// but not in the after fragment.
			for (var key : new HashSet<>(out.keySet())) if (carKey(owner, key)) out.remove(key);
			for (var key : plan.afterCarOwner().keySet()) out.put(key, plan.afterCarOwner().get(key).copy());
		}
		return out;
	}

	/** Merge return fragments into a canonical single-item base. */
	public static ItemStack mergeReturned(ItemStack canonical, Map<String, Versioned> plans) throws IOException {
		// The refund base must be exactly one item; the fragments are layered onto a copy of it.
		if (canonical.isEmpty() || canonical.getCount() != 1) throw new IOException("Singleton canonical engine return required");
		var out = canonical.copy();
		var custom = out.get(DataComponents.CUSTOM_DATA);
		var data = custom == null ? new CompoundTag() : custom.copyTag();
		var singleton = false;
		for (var row : new TreeMap<>(plans).entrySet()) {
			ownedItem(row.getKey(), row.getValue().plan().returnedItemOwner());
			// If any owner asks for a singleton return, the refund gets a maximum stack size of 1.
			singleton |= row.getValue().plan().returnedSingleton();
			var fragment = row.getValue().plan().returnedItemOwner();
			for (var key : fragment.keySet()) {
				// A key already in the base data, or added by an earlier owner, is refused instead
				// of overwritten.
				if (data.contains(key)) throw new IOException("Overlapping engine item owner fragments");
				data.put(key, fragment.get(key).copy());
			}
		}
		// Custom data is set only when non-empty, so a base without data and with empty fragments
		// keeps no custom data component.
		if (!data.isEmpty()) out.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		if (singleton) out.set(DataComponents.MAX_STACK_SIZE, 1);
		return out;
	}

	/**
	 * Tells whether the physical incoming stack is the canonical engine item once count, owned
	 * custom data and a tolerated stack-size cap are ignored; an empty stack on either side is
	 * false.
	 */
	public static boolean canonicalInput(ItemStack actual, ItemStack canonical, Set<String> qualifiedOwners) throws IOException {
		if (actual.isEmpty() || canonical.isEmpty()) return false;
		var stripped = actual.copy();
		stripped.setCount(1);
		var custom = stripped.get(DataComponents.CUSTOM_DATA);
		if (custom != null) {
			// Each custom data key must be claimed by some qualified owner; one unclaimed key
			// makes the input noncanonical. An unknown owner id in the set throws instead.
			for (var key : custom.copyTag().keySet()) {
				boolean owned = false;
				for (var owner : qualifiedOwners) if (itemKey(owner, key)) {
					owned = true;
					break;
				}
				if (!owned) return false;
			}
			stripped.remove(DataComponents.CUSTOM_DATA);
		}
		var max = stripped.get(DataComponents.MAX_STACK_SIZE);
		var canonicalMax = canonical.get(DataComponents.MAX_STACK_SIZE);
		// A differing stack-size cap is tolerated only when the battery owner is qualified, the
		// actual cap is 1 and the canonical stack has a cap. In that case the canonical cap is
		// copied in, so the final comparison ignores it.
		if (!Objects.equals(max, canonicalMax)) {
			if (!qualifiedOwners.contains("powerworks") || !Objects.equals(max, 1) || canonicalMax == null) return false;
			stripped.set(DataComponents.MAX_STACK_SIZE, canonicalMax);
		}
		return ItemStack.isSameItemSameComponents(stripped, canonical);
	}

	/**
	 * Encodes with the optional codec, so an empty stack also yields a tag; the result is cast to
	 * a compound tag.
	 */
	public static CompoundTag stack(HolderLookup.Provider registries, ItemStack stack) {
		return (CompoundTag) ItemStack.OPTIONAL_CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
				.getOrThrow();
	}

	/**
	 * Any codec failure, whether a parse error or a missing registry entry, becomes an
	 * IOException.
	 */
	private static ItemStack stack(HolderLookup.Provider registries, Tag raw) throws IOException {
		try {
			return ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), raw).getOrThrow();
		} catch (RuntimeException error) {
			throw new IOException("Engine item codec refused", error);
		}
	}

	private static CompoundTag request(GarageEngineTransferParticipant.Request request) {
		// Flattens the transaction fields into strings and a long so the digest input has a stable
		// tag form.
		var r = request.transaction();
		var raw = new CompoundTag();
		raw.putString("transaction", r.transaction().toString());
		raw.putLong("generation", r.generation());
		raw.putString("operation", r.operation().name());
		raw.putString("actor", r.actor().toString());
		raw.putString("vehicle", r.vehicle().toString());
		raw.putString("dimension", r.dimension());
		raw.putString("beforeEngine", r.beforeEngine());
		raw.putString("afterEngine", r.afterEngine());
		return raw;
	}

	private static CompoundTag plans(Map<String, Versioned> owners) {
		var out = new CompoundTag();
		for (var row : owners.entrySet()) {
			var child = new CompoundTag();
			child.putInt("version", row.getValue().version());
			child.put("plan", writeOwnerPlan(row.getValue().plan()));
			out.put(row.getKey(), child);
		}
		return out;
	}

	private static CompoundTag base(CompoundTag value) {
		var copy = value.copy();
		copy.remove(KEY);
		return copy;
	}

	/**
	 * The digest covers the request, both images without the metadata key, the metadata minus its
	 * own digest field, and every owner plan. Changing any of them after freezing makes read
	 * produce a different digest.
	 */
	private static String digest(GarageEngineTransferParticipant.Request request, CompoundTag before, CompoundTag after,
								 CompoundTag metadata, Map<String, Versioned> owners) throws IOException {
		var context = new CompoundTag();
		context.put("request", request(request));
		context.put("before", base(before));
		context.put("after", base(after));
		var clean = metadata.copy();
		clean.remove("digest");
		context.put("exchange", clean);
		context.put("owners", plans(owners));
		return GarageCanonicalNbt.digest(context);
	}

	private static void verifyInventory(HolderLookup.Provider registries,
										GarageEngineTransferParticipant.Input input,
										ItemStack returned,
										CompoundTag before,
										CompoundTag after) throws IOException {
		// The before image must hold a full 36-slot inventory, and sourceSlot must index into it.
		var original = GarageInventoryExchange.afterInventory(before).getListOrEmpty("slots");
		if (original.size() != 36) throw new IOException("Missing complete engine source inventory");
		var slots = new ArrayList<ItemStack>();
		for (var tag : original) slots.add(stack(registries, tag));
		// The stored tag at the source slot must equal the freshly encoded incoming stack, so the
		// frozen input is what actually sits there.
		if (!original.get(input.sourceSlot()).equals(stack(registries, input.actualIncomingSource())))
			throw new IOException("Physical engine source slot differs from frozen input");
		// Replays the engine exchange on the decoded slots. The re-encoded result must equal the
		// after image's inventory, so items are neither created nor lost.
		var exchange = GarageBatchPlan.planEngineAtSlot(slots, input.sourceSlot(), input.actualIncomingSource(), returned);
		if (!exchange.ready()) throw new IOException("Frozen engine inventory exchange no longer fits");
		var actual = new CompoundTag();
		var list = new ListTag();
		for (var slot : exchange.after()) list.add(stack(registries, slot));
		actual.put("slots", list);
		if (!actual.equals(GarageInventoryExchange.afterInventory(after)))
			throw new IOException("Frozen engine inventory afterimage does not conserve items");
	}

	/**
	 * Copies Pos, Rotation and Motion when present. A two-float Rotation is rewritten with yaw
	 * reduced modulo 360, keeping the sign of the dividend, e.g. 370 becomes 10 and -370 becomes
	 * -10.
	 */
	public static CompoundTag pose(CompoundTag raw) {
		var result = new CompoundTag();
		for (var key : List.of("Pos", "Rotation", "Motion")) if (raw.contains(key)) result.put(key, raw.get(key).copy());
		var rotation = raw.getListOrEmpty("Rotation");
		if (rotation.size() == 2 && rotation.get(0) instanceof FloatTag yaw && rotation.get(1) instanceof FloatTag pitch) {
			var y = yaw.floatValue() % 360f;
			var canonical = new ListTag();
			// Since -0f == 0f is true, a yaw of -360 (giving -0.0) is written as positive 0.0.
			canonical.add(FloatTag.valueOf(y == 0f ? 0f : y));
			canonical.add(FloatTag.valueOf(pitch.floatValue()));
			result.put("Rotation", canonical);
		}
		return result;
	}

	/**
	 * The six built-in engine ids are always allowed; the electric engine is allowed only when the
	 * battery owner takes part.
	 */
	public static boolean supportedEngine(String id, Set<String> owners) {
		return Set.of("automobility:stone", "automobility:iron", "automobility:copper", "automobility:gold",
				"automobility:diamond", "automobility:creative").contains(id)
				|| (id.equals("powerworks:electric") && owners.contains("powerworks"));
	}

	/** Validates the transfer images and freezes them together with the exchange metadata. */
	public static Frozen freeze(HolderLookup.Provider registries,
								GarageEngineTransferParticipant.Request request,
								GarageEngineTransferParticipant.Input input,
								CompoundTag before,
								CompoundTag after,
								Map<String, Versioned> owners,
								ItemStack returned) throws IOException {
		// Images that already carry metadata are refused; read strips it with base before calling
		// freeze again.
		if (before.contains(KEY) || after.contains(KEY)) throw new IOException("Engine transfer metadata already present");
		if (!supportedEngine(request.transaction().beforeEngine(), owners.keySet())
				|| !supportedEngine(request.transaction().afterEngine(), owners.keySet()))
			throw new IOException("Engine outside qualified policy");
		GarageInventoryExchange.validate(request.transaction(), before, after);
		// Rotation, if present, must be two finite floats with pitch in [-90, 90] on both images.
		for (var image : List.of(before, after)) {
			var root = compound(image, "entity");
			if (root.contains("Rotation")) {
				var r = root.getListOrEmpty("Rotation");
				if (r.size() != 2 || !(r.get(0) instanceof FloatTag yaw) || !(r.get(1) instanceof FloatTag pitch)
						|| !Float.isFinite(yaw.floatValue()) || !Float.isFinite(pitch.floatValue())
						|| pitch.floatValue() < -90f || pitch.floatValue() > 90f)
					throw new IOException("Engine pose would be changed by entity load");
			}
		}
		// The before entity must equal the frozen input root, and each image's engine string must
		// match the request; a missing engine reads as empty and fails.
		if (!compound(before, "entity").equals(input.beforeCarRoot())
				|| !compound(before, "entity").getStringOr("engine", "").equals(request.transaction().beforeEngine())
				|| !compound(after, "entity").getStringOr("engine", "").equals(request.transaction().afterEngine()))
			throw new IOException("Engine source/Core component images differ");
		boolean active = request.origin() == GarageEngineTransferParticipant.Origin.ACTIVE;
		var beforeCarrier = GarageCarrierAdmission.Carrier.read(before);
		var afterCarrier = GarageCarrierAdmission.Carrier.read(after);
		var tx = request.transaction();
		var expectedMarker = new GarageCarrierMarker(tx.generation(), tx.transaction(),
				active ? GarageCarrierMarker.Kind.ACTIVE : GarageCarrierMarker.Kind.STORED);
		// Both carriers must describe the requested vehicle, dimension and kind. The before
		// marker's generation must be lower than the request's, and the after marker must be
		// exactly the new marker for this transaction and kind. Each descriptor marker must equal
		// the marker read from its raw entity.
		if (!beforeCarrier.vehicle().equals(tx.vehicle()) || !afterCarrier.vehicle().equals(tx.vehicle())
				|| !beforeCarrier.dimension().equals(tx.dimension()) || !afterCarrier.dimension().equals(tx.dimension())
				|| beforeCarrier.active() != active || afterCarrier.active() != active
				|| beforeCarrier.marker().generation() >= tx.generation()
				|| !afterCarrier.marker().equals(expectedMarker)
				|| !java.util.Objects.equals(GarageWorldAdmission.uuid(compound(before, "entity")), tx.vehicle())
				|| !java.util.Objects.equals(GarageWorldAdmission.uuid(compound(after, "entity")), tx.vehicle())
				|| !(active ? GarageCarrierMarker.read(compound(before, "entity")) : GarageCarrierMarker.readStored(compound(before, "entity")))
						.orElseThrow(() -> new IOException("Malformed before raw marker")).equals(beforeCarrier.marker())
				|| !GarageCarrierMarker.read(compound(after, "entity")).orElseThrow(() -> new IOException("Malformed after raw marker")).equals(afterCarrier.marker()))
			throw new IOException("Engine carrier descriptor/request/raw mismatch");
		// For a stored vehicle, each image's receipt must be a parked entry for this vehicle,
		// actor and dimension whose entity equals that image's entity.
		if (!active) for (var image : List.of(before, after)) {
			var receipt = GarageStorage.decodeEntry(compound(image, "receipt"));
			if (!receipt.id().equals(tx.vehicle()) || !receipt.owner().equals(tx.actor())
					|| !receipt.dimension().equals(tx.dimension()) || receipt.state() != GarageStorage.State.PARKED
					|| !receipt.entity().equals(compound(image, "entity")))
				throw new IOException("Stored engine receipt differs from carrier image");
		}
		if (active) {
			if (before.contains("receipt") != after.contains("receipt"))
				throw new IOException("Active engine swap cannot add or remove Garage receipt");
			// When a receipt exists, the after receipt must keep the deployed receipt's identity,
			// name and position and change only its entity to the after entity.
			if (before.contains("receipt")) {
				var old = GarageStorage.decodeEntry(compound(before, "receipt"));
				var replacement = GarageStorage.decodeEntry(compound(after, "receipt"));
				if (!old.id().equals(tx.vehicle()) || !old.owner().equals(tx.actor())
						|| !old.dimension().equals(tx.dimension()) || old.state() != GarageStorage.State.DEPLOYED)
					throw new IOException("Active engine receipt identity changed");
				var expectedReplacement = new GarageStorage.Entry(old.id(), old.owner(), old.name(), old.dimension(),
						old.x(), old.z(), old.state(), compound(after, "entity"));
				if (!expectedReplacement.equals(replacement))
					throw new IOException("Active engine receipt does not preserve historical metadata and exact target");
			}
		}
		// A missing active flag defaults to the opposite kind, so it fails unless present and
		// matching.
		if (before.getBooleanOr("active", !active) != active || after.getBooleanOr("active", !active) != active)
			throw new IOException("Engine swap cannot change carrier kind");
		var engines = registries.lookupOrThrow(AutomobileEngine.REGISTRY);
		var oldId = Identifier.tryParse(request.transaction().beforeEngine());
		var newId = Identifier.tryParse(request.transaction().afterEngine());
		// Ids must parse and print back identically, so a non-normalised spelling of a valid id is
		// refused.
		if (oldId == null || newId == null || !oldId.toString().equals(request.transaction().beforeEngine())
				|| !newId.toString().equals(request.transaction().afterEngine()))
			throw new IOException("Invalid engine identifiers");
		var oldKey = ResourceKey.create(AutomobileEngine.REGISTRY, oldId);
		var newKey = ResourceKey.create(AutomobileEngine.REGISTRY, newId);
		// Both engines must resolve in the registry to a definition that is not empty.
		if (engines.get(oldKey).filter(h -> !h.value().isEmpty()).isEmpty() || engines.get(newKey).filter(h -> !h.value().isEmpty()).isEmpty())
			throw new IOException("Missing engine definition");
		var factory = AutomobilityItems.AUTOMOBILE_ENGINE.require();
		// The refund base must be exactly the factory stack of the old engine, and the incoming
		// stack must reduce to the factory stack of the new engine.
		if (!ItemStack.matches(factory.createStack(oldKey), input.canonicalReturnedBase())
				|| !canonicalInput(input.actualIncomingSource(), factory.createStack(newKey), owners.keySet()))
			throw new IOException("Noncanonical or unsupported physical engine source");
		var original = compound(before, "entity");
		var target = compound(after, "entity");
		// Each fuel or battery root key on the original vehicle requires its owner to take part,
		// otherwise its state would be carried over without a plan.
		for (var key : original.keySet()) if ((key.startsWith("AutoFuel") || key.equals("AutoTrip"))
				&& !owners.containsKey("pumps_and_pistons")) throw new IOException("Missing fuel owner");
			else if (key.startsWith("powerworks:") && !owners.containsKey("powerworks")) throw new IOException("Missing battery/access owner");
		var custom = input.actualIncomingSource().get(DataComponents.CUSTOM_DATA);
		// The incoming stack may carry only the traction battery key, and only with the battery
		// owner present.
		if (custom != null) for (var key : custom.copyTag().keySet())
			if (!key.equals("powerworks:traction_battery") || !owners.containsKey("powerworks"))
				throw new IOException("Unqualified source item data");
		// Expected afterimage: owner merge, then the new engine id, then the after marker. The
		// after entity must equal it exactly, so no other field may change.
		var expected = mergeCar(original, input.actualIncomingSource(), owners);
		expected.putString("engine", request.transaction().afterEngine());
		GarageCarrierMarker.read(after).orElseThrow(() -> new IOException("Missing engine after marker")).write(expected);
		if (!expected.equals(target)) throw new IOException("Engine afterimage changes unrelated vehicle state");
		// The refund must equal the base plus the owners' return fragments, including count and
		// components.
		var exactReturn = mergeReturned(input.canonicalReturnedBase(), owners);
		if (!ItemStack.matches(exactReturn, returned)) throw new IOException("Engine refund differs from merged owner fragments");
		verifyInventory(registries, input, returned, before, after);

		var metadata = new CompoundTag();
		metadata.putInt("schema", 2);
		metadata.putString("origin", request.origin().name());
		metadata.putInt("sourceSlot", input.sourceSlot());
		metadata.put("source", stack(registries, input.actualIncomingSource()));
		metadata.put("returnedBase", stack(registries, input.canonicalReturnedBase()));
		metadata.put("returned", stack(registries, returned));
		var versions = new CompoundTag();
		for (var row : owners.entrySet()) versions.putInt(row.getKey(), row.getValue().version());
		metadata.put("ownerVersions", versions);
		// The digest is computed before the digest field exists; digest also removes that field,
		// so read's recomputation on the stored metadata matches.
		var hash = digest(request, before, after, metadata, owners);
		metadata.putString("digest", hash);
		var beforeCopy = before.copy();
		var afterCopy = after.copy();
		// Both images get separate copies of the same metadata; read requires the two stored
		// copies to be equal.
		beforeCopy.put(KEY, metadata.copy());
		afterCopy.put(KEY, metadata.copy());
		var frozen = new Frozen(request, input, new GarageEngineTransferParticipant.Exchange(
				input.actualIncomingSource(), returned, hash), owners, beforeCopy, afterCopy, metadata);
		// An undecided journal entry is built from the frozen pieces and encoded. The encoding is
		// not kept; the call runs the journal encoder on the complete entry before the plan is
		// returned.
		var max = new GarageTransferJournal.Entry(request.transaction(), GarageTransferParticipant.Decision.UNDECIDED,
				false, false, beforeCopy, afterCopy, frozen.journalOwners(), Set.of());
		GarageTransferJournal.encode(max);
		return frozen;
	}

	/**
	 * Self-contained owner capsule: schema, owner id, plan version, raw plan and the full exchange
	 * metadata, which read checks against the entry's metadata.
	 */
	public static CompoundTag ownerCapsule(Frozen frozen, String id, Versioned plan) {
		var raw = new CompoundTag();
		raw.putInt("schema", 2);
		raw.putString("owner", id);
		raw.putInt("planVersion", plan.version());
		raw.put("plan", writeOwnerPlan(plan.plan()));
		raw.put("exchange", frozen.metadata());
		return raw;
	}

	public static Frozen read(HolderLookup.Provider registries, GarageTransferJournal.Entry entry) throws IOException {
		// Both images must hold the metadata and the two copies must be identical.
		var metadata = compound(entry.before(), KEY);
		if (!metadata.equals(compound(entry.after(), KEY))) throw new IOException("Engine exchange contexts differ");
		keys(metadata, "schema", "origin", "sourceSlot", "source", "returnedBase", "returned", "ownerVersions", "digest");
		// Type checks come before the getters, since getIntOr and getStringOr would give defaults
		// for mistyped tags.
		if (!(metadata.get("schema") instanceof IntTag) || metadata.getIntOr("schema", 0) != 2
				|| !(metadata.get("sourceSlot") instanceof IntTag)
				|| !(metadata.get("origin") instanceof StringTag)
				|| !(metadata.get("digest") instanceof StringTag)) throw new IOException("Malformed engine exchange context");
		try {
			// An unknown origin name makes valueOf throw IllegalArgumentException, which the outer
			// catch reports as a malformed request.
			var request = new GarageEngineTransferParticipant.Request(entry.request(),
					GarageEngineTransferParticipant.Origin.valueOf(metadata.getStringOr("origin", "")));
			var input = new GarageEngineTransferParticipant.Input(compound(entry.before(), "entity"),
					stack(registries, metadata.get("source")), stack(registries, metadata.get("returnedBase")), metadata.getIntOr("sourceSlot", -1));
			var versions = compound(metadata, "ownerVersions");
			// The owner ids in the metadata's version table must match the journal's owner records
			// exactly.
			if (!versions.keySet().equals(entry.owners().keySet())) throw new IOException("Frozen engine owner set changed");
			var owners = new TreeMap<String, Versioned>();
			for (var row : entry.owners().entrySet()) {
				var raw = row.getValue().capsule();
				keys(raw, "schema", "owner", "planVersion", "plan", "exchange");
				// Each capsule must be version 2, name its own key as owner, carry the plan
				// version recorded in the metadata and embed identical exchange metadata.
				if (row.getValue().version() != 2
						|| !(raw.get("schema") instanceof IntTag) || raw.getIntOr("schema", 0) != 2
						|| !(raw.get("owner") instanceof StringTag) || !row.getKey().equals(raw.getStringOr("owner", ""))
						|| !(raw.get("planVersion") instanceof IntTag) || !(versions.get(row.getKey()) instanceof IntTag)
						|| raw.getIntOr("planVersion", 0) != versions.getIntOr(row.getKey(), -1)
						|| !metadata.equals(compound(raw, "exchange"))) throw new IOException("Frozen engine owner envelope differs");
				owners.put(row.getKey(), new Versioned(raw.getIntOr("planVersion", 0), readOwnerPlan(compound(raw, "plan"))));
			}
			// Re-freezes on the images with the metadata stripped; freeze repeats every check and
			// rebuilds the digest and capsules.
			var expected = freeze(registries, request, input, base(entry.before()), base(entry.after()), owners, stack(registries, metadata.get("returned")));
			// Any difference between the rebuilt and stored metadata (including the digest) or
			// owner capsules refuses the entry.
			if (!expected.metadata().equals(metadata) || !expected.journalOwners().equals(entry.owners()))
				throw new IOException("Engine plan digest or capsule mismatch");
			return expected;
		} catch (IllegalArgumentException error) {
			throw new IOException("Malformed engine transfer request", error);
		}
	}
}
