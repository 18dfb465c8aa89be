/*
 * Persists per-owner Garage receipts as NBT files under the world's data folder, one file per
 * vehicle named by its UUID. snapshot and updated build entries from a live car. write checks
 * capacity and hands off to writeFile, which encodes the entry and replaces the file atomically.
 * list, get and read decode files back through decodeEntry and reject any file whose stored
 * identity differs from its path. restore turns an entry back into a car entity once canRestore's
 * addon check passes, and the last two helpers look up the recorded chunk and UUID across all
 * server levels.
 */
package io.github.sylavo.automobility.entity;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

/** Durable per-owner Garage receipts, each stored as an NBT file embedding the saved vehicle tag. */
public final class GarageStorage {
    /**
     * MAX_BYTES is 1 << 20, or 1048576 bytes. It limits the file size on read, the NBT read
     * accounter and the encoded tag on write. MAX_RECORDS caps the receipt files kept per owner.
     */
    public static final int MAX_STORED = 32, MAX_RECORDS = 256, MAX_BYTES = 1 << 20;
    public enum State { PARKED, DEPLOYING, DEPLOYED }
    /**
     * id doubles as the file name, x and z are the block coordinates of the origin, and entity
     * holds the saved vehicle tag.
     */
    public record Entry(UUID id, UUID owner, String name, String dimension, int x, int z, State state, CompoundTag entity) {
        public Entry withState(State next) { return new Entry(id, owner, name, dimension, x, z, next, entity); }
    }
    private GarageStorage() {}

    /**
     * Each owner gets its own folder, <world>/data/automobility-garage/<owner UUID>, so per-owner
     * counts and listings only scan that folder.
     */
    private static Path directory(ServerLevel level, UUID owner) {
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("data").resolve("automobility-garage").resolve(owner.toString());
    }
    private static Path path(ServerLevel level, UUID owner, UUID car) { return directory(level, owner).resolve(car + ".nbt"); }

    /**
     * Returns an empty list when the owner's folder is absent. DEPLOYED entries are skipped, and
     * the result is sorted by id text and cannot be modified.
     */
    public static List<Entry> list(ServerLevel level, UUID owner) throws IOException {
        Path directory = directory(level, owner);
        if (!Files.exists(directory)) return List.of();
        List<Path> paths;
        try (Stream<Path> stream = Files.list(directory)) {
            // Taking at most MAX_RECORDS + 1 paths (257) is enough to detect overflow without
            // reading a large folder in full. Files ending in .pending fail the suffix filter and
            // are not read.
            paths = stream.filter(p -> p.getFileName().toString().endsWith(".nbt")).sorted().limit(MAX_RECORDS + 1L).toList();
        }
        if (paths.size() > MAX_RECORDS) throw new IOException("Garage receipt capacity exceeded");
        var entries = new ArrayList<Entry>();
        for (Path path : paths) {
            Entry entry = read(path);
            // One unreadable or mismatched file fails the whole listing rather than being skipped.
            if (!entry.owner().equals(owner) || !path.getFileName().toString().equals(entry.id() + ".nbt")) throw new IOException("Garage receipt identity mismatch");
            if (entry.state() != State.DEPLOYED) entries.add(entry);
        }
        entries.sort(Comparator.comparing(entry -> entry.id().toString()));
        return List.copyOf(entries);
    }

    /**
     * Returns null when no file exists for this car. A file whose stored id or owner differs from
     * the requested one is an error, not a miss.
     */
    public static Entry get(ServerLevel level, UUID owner, UUID car) throws IOException {
        Path path = path(level, owner, car);
        if (!Files.exists(path)) return null;
        Entry entry = read(path);
        if (!entry.id().equals(car) || !entry.owner().equals(owner)) throw new IOException("Garage identity mismatch");
        return entry;
    }

    /**
     * The size is checked before opening, so an oversized file is never parsed, and the accounter
     * bounds the decoded tag to the same 1048576 bytes. Runtime parse failures are rethrown as
     * IOException, so callers handle one exception type.
     */
    static Entry read(Path path) throws IOException {
        if (Files.size(path) > MAX_BYTES) throw new IOException("Garage receipt too large");
        try (DataInputStream input = new DataInputStream(Files.newInputStream(path))) {
            return decodeEntry(NbtIo.read(input, NbtAccounter.create(MAX_BYTES)));
        } catch (RuntimeException error) {
            throw new IOException("Invalid garage receipt", error);
        }
    }

    /**
     * A new receipt needs fewer than MAX_RECORDS existing .nbt files, while overwriting an
     * existing receipt skips the count. With 256 files present, for example, a new id is refused
     * but rewriting one of the 256 succeeds.
     */
    public static void write(ServerLevel level, Entry entry) throws IOException {
        Files.createDirectories(directory(level, entry.owner()));
        Path destination = path(level, entry.owner(), entry.id());
        if (!Files.exists(destination)) {
            try (Stream<Path> files = Files.list(destination.getParent())) {
                long records = files.filter(p -> p.getFileName().toString().endsWith(".nbt")).limit((long) MAX_RECORDS).count();
                if (records >= MAX_RECORDS) throw new IOException("Garage receipt capacity exceeded");
            }
        }
        writeFile(destination, entry);
    }

    static void writeFile(Path destination, Entry entry) throws IOException {
        var root = encodeEntry(entry);
        if (root.sizeInBytes() > MAX_BYTES) throw new IOException("Garage snapshot too large");
        // The tag goes to a sibling .pending file, is forced to disk and only then renamed over
        // the destination, so a reader sees either the previous receipt or the complete new one.
        // The .pending name is not matched by the .nbt filters in list and write.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".pending");
        NbtIo.write(root, temporary);
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Only version 1 is accepted. A missing id, owner or state falls back to an empty string,
     * which UUID.fromString or State.valueOf rejects, and a missing entity compound fails
     * orElseThrow. All of these runtime errors become IOException, while name, dimension, x and z
     * fall back to defaults without error.
     */
    static Entry decodeEntry(CompoundTag tag) throws IOException {
        try {
            if (tag.getIntOr("version", 0) != 1) throw new IllegalArgumentException("Unknown garage format");
            return new Entry(UUID.fromString(tag.getStringOr("id", "")), UUID.fromString(tag.getStringOr("owner", "")),
                    tag.getStringOr("name", "Automobile"), tag.getStringOr("dimension", ""), tag.getIntOr("x", 0), tag.getIntOr("z", 0),
                    State.valueOf(tag.getStringOr("state", "")), tag.getCompound("entity").orElseThrow());
        } catch (RuntimeException error) {
            throw new IOException("Invalid Garage receipt image", error);
        }
    }

    /**
     * Writes the same keys that decodeEntry reads, with version 1. The entity tag is copied, so
     * later edits to the entry's tag leave this root unchanged.
     */
    static CompoundTag encodeEntry(Entry entry) {
        var root = new CompoundTag();
        root.putInt("version", 1); root.putString("id", entry.id().toString()); root.putString("owner", entry.owner().toString());
        root.putString("name", entry.name()); root.putString("dimension", entry.dimension()); root.putInt("x", entry.x()); root.putInt("z", entry.z());
        root.putString("state", entry.state().name()); root.put("entity", entry.entity().copy());
        return root;
    }

    /**
     * Serializes the live car into a PARKED entry at its current dimension and block x and z. If
     * save returns false, the snapshot aborts with an IOException.
     */
    public static Entry snapshot(AutomobileEntity car, UUID owner) throws IOException {
        ServerLevel level = (ServerLevel) car.level();
        var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        if (!car.save(output)) throw new IOException("Vehicle refused serialization");
        CompoundTag nbt = output.buildResult();
        // Leave headroom below the receipt limit for the surrounding receipt fields.
        if (nbt.sizeInBytes() > MAX_BYTES - 2048) throw new IOException("Vehicle snapshot too large");
        return new Entry(car.getUUID(), owner, GarageService.displayName(car).getString(), level.dimension().identifier().toString(),
                car.blockPosition().getX(), car.blockPosition().getZ(), State.PARKED, nbt);
    }

    /** Rebuilds a parked entry from the tuned car, keeping stored keys the car did not touch. */
    public static Entry updated(Entry original, CompoundTag before, AutomobileEntity car) throws IOException {
        // The fresh snapshot supplies only the name and the tag. Id, owner, dimension and origin
        // stay from the original entry, and the state is reset to PARKED.
        Entry after = snapshot(car, original.owner());
        return new Entry(original.id(), original.owner(), after.name(), original.dimension(), original.x(), original.z(), State.PARKED,
                preserveOpaque(original.entity(), before, after.entity()));
    }

    /**
     * A three-way merge in which before is the car's tag as loaded and after is its tag after
     * tuning. Keys the car dropped are removed, keys it wrote take after's value, keys present
     * only in original survive, and compounds present in all three merge recursively. Example:
     * original {A:1, X:9}, before {A:1, B:2} and after {A:3} give {A:3, X:9}.
     */
    static CompoundTag preserveOpaque(CompoundTag original, CompoundTag before, CompoundTag after) {
        var merged = original.copy();
        for (String key : before.keySet()) if (!after.contains(key)) merged.remove(key);
        for (String key : after.keySet()) {
            var oldOriginal = original.getCompound(key);
            var oldSnapshot = before.getCompound(key);
            var newSnapshot = after.getCompound(key);
            if (oldOriginal.isPresent() && oldSnapshot.isPresent() && newSnapshot.isPresent()) merged.put(key, preserveOpaque(oldOriginal.get(), oldSnapshot.get(), newSnapshot.get()));
            else merged.put(key, after.get(key).copy());
        }
        return merged;
    }

    /** Entries carrying addon state that needs a qualified transfer cannot be restored. */
    public static boolean canRestore(Entry entry) {
        // A null entry or a null tag also counts as not restorable, and only root keys of the tag
        // are examined.
        return entry != null && entry.entity() != null && !GarageStoredAddonData.requiresQualifiedTransfer(entry.entity().keySet());
    }

    /** Thrown when stored addon state blocks restoration. */
    public static final class IntegrationUnavailableException extends IOException {
        public IntegrationUnavailableException() { super("Stored addon state requires a qualified lossless transfer"); }
    }

    /**
     * Loads the vehicle from a copy of the stored tag, then rejects the result unless it is an
     * AutomobileEntity with the stored id, has no riders, rides nothing and is still owned by the
     * entry's owner. Runtime failures during loading become IOException.
     */
    public static AutomobileEntity restore(ServerLevel level, Entry entry) throws IOException {
        if (!canRestore(entry)) throw new IntegrationUnavailableException();
        try {
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), entry.entity().copy());
            Entity restored = EntityType.loadEntityRecursive(input, level, EntitySpawnReason.LOAD, entity -> entity);
            if (!(restored instanceof AutomobileEntity car) || !car.getUUID().equals(entry.id()) || car.isVehicle() || car.isPassenger()
                    || !car.getVehicleAccess().isOwner(entry.owner())) throw new IOException("Stored vehicle identity/access changed");
            return car;
        } catch (RuntimeException error) {
            throw new IOException("Unable to read stored vehicle", error);
        }
    }

    /**
     * Finds the level whose dimension text matches the entry and reports whether both the chunk
     * and its entities are loaded there, returning false for an unknown dimension. The shift by 4
     * floors block to chunk: x = 37 gives chunk 2 and x = -1 gives chunk -1.
     */
    public static boolean originalChunkLoaded(ServerLevel current, Entry entry) {
        for (ServerLevel level : current.getServer().getAllLevels()) if (level.dimension().identifier().toString().equals(entry.dimension())) {
            return level.hasChunk(entry.x() >> 4, entry.z() >> 4)
                    && level.areEntitiesLoaded(ChunkPos.pack(entry.x() >> 4, entry.z() >> 4));
        }
        return false;
    }

    /**
     * Scans every server level, so a UUID already live in another dimension is still found.
     */
    public static boolean uuidPresent(ServerLevel level, UUID id) {
        for (ServerLevel dimension : level.getServer().getAllLevels()) if (dimension.getEntity(id) != null) return true;
        return false;
    }
}
