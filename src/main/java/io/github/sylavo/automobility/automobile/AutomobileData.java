/*
 * Describes the car that an automobile item places and converts it to and from NBT. Both codecs go
 * through the same CompoundTag via write and read, so saved items and network packets carry
 * identical fields. asStack attaches the record to a new automobile item as its data component,
 * and name() picks a translation key from the prefab id or, failing that, the frame id. read gives
 * missing fields defaults, so partial tags still decode.
 */
package io.github.sylavo.automobility.automobile;

import com.mojang.serialization.Codec;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.item.AutomobilityItems;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

/** What an automobile item places: its parts, lights and signal settings, and an optional prefab name. */
public record AutomobileData(Optional<Identifier> prefabName, ResourceKey<AutomobileFrame> frame,
		ResourceKey<AutomobileWheel> wheel, ResourceKey<AutomobileEngine> engine, VehicleLightMode lightMode,
		boolean signalAutoCancel, boolean comfortSignals) {
	/**
	 * Neither codec can fail on a well-formed tag, because read replaces every missing or bad
	 * field with a default.
	 */
	public static final Codec<AutomobileData> CODEC = CompoundTag.CODEC.xmap(AutomobileData::read, AutomobileData::write);
	public static final StreamCodec<ByteBuf, AutomobileData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(AutomobileData::read, AutomobileData::write);

	/** A prefab keeps automatic signal cancelling and comfort signals on. */
	public static AutomobileData prefab(Identifier name, ResourceKey<AutomobileFrame> frame, ResourceKey<AutomobileWheel> wheel,
			ResourceKey<AutomobileEngine> engine, VehicleLightMode lightMode) {
		return new AutomobileData(Optional.of(name), frame, wheel, engine, lightMode, true, true);
	}

	public ItemStack asStack() {
		ItemStack stack = new ItemStack(AutomobilityItems.AUTOMOBILE.require());
		stack.set(AutomobilityItems.AUTOMOBILE_DATA.require(), this);
		return stack;
	}

	/** Prefabs are named "prefab.<namespace>.<path>", other cars after their frame. */
	public Component name() {
		// For a prefab named automobility:mx5 this gives "prefab.automobility.mx5"; without a
		// prefab it uses the frame key's id the same way.
		return prefabName.<Component>map(id -> Component.translatable("prefab." + id.getNamespace() + "." + id.getPath()))
			.orElseGet(() -> Component.translatable("frame." + frame.identifier().getNamespace() + "." + frame.identifier().getPath()));
	}

	private CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		// The prefab entry is written only when a name exists, and read checks contains("prefab")
		// to restore an empty Optional.
		prefabName.ifPresent(id -> tag.putString("prefab", id.toString()));
		tag.putString("frame", frame.identifier().toString());
		tag.putString("wheels", wheel.identifier().toString());
		tag.putString("engine", engine.identifier().toString());
		// The light mode is stored by numeric id and mapped back by fromId, with 0 used when the
		// entry is absent.
		tag.putInt("lightMode", lightMode.id());
		tag.putBoolean("signalAutoCancel", signalAutoCancel);
		tag.putBoolean("comfortSignals", comfortSignals);
		return tag;
	}

	/** Unparsable part ids read as automobility:empty. */
	private static AutomobileData read(CompoundTag tag) {
		// A prefab string that is present but unparsable gives an empty Optional through
		// ofNullable, so name() falls back to the frame. Both booleans default to true, matching
		// prefab().
		return new AutomobileData(tag.contains("prefab") ? Optional.ofNullable(Identifier.tryParse(tag.getStringOr("prefab", ""))) : Optional.empty(),
			ResourceKey.create(AutomobileFrame.REGISTRY, id(tag, "frame")), ResourceKey.create(AutomobileWheel.REGISTRY, id(tag, "wheels")),
			ResourceKey.create(AutomobileEngine.REGISTRY, id(tag, "engine")), VehicleLightMode.fromId(tag.getIntOr("lightMode", 0)),
			tag.getBooleanOr("signalAutoCancel", true), tag.getBooleanOr("comfortSignals", true));
	}

	private static Identifier id(CompoundTag tag, String key) {
		// A missing entry uses the default string, which parses to automobility:empty, so missing
		// and unparsable ids end up as the same key.
		Identifier id = Identifier.tryParse(tag.getStringOr(key, "automobility:empty"));
		return id == null ? Automobility.rl("empty") : id;
	}
}
