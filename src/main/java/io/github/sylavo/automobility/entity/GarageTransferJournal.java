/*
 * Stores one transaction entry per vehicle as a checksummed NBT file in a directory, and enforces
 * the order in which an entry may change. An Entry starts as an UNDECIDED intent, gets one fixed
 * decision, then collects owner acknowledgements one at a time until every owner is published,
 * then is checkpointed, then finalized; only after that may a new transaction for the same vehicle
 * start, at the next generation. write re-reads the current file, compares it with the caller's
 * expected preimage and runs validateTransition before any bytes are written. encode and readFile
 * wrap the payload in an envelope that carries a schema number and a SHA-256 hash, and fromPayload
 * rebuilds the Entry through its validating constructor.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Versioned transaction journal, owner capsules, and recovery state machine for Garage moves. */
public final class GarageTransferJournal {
    /**
     * MAX_BYTES (4 MiB) caps each file and each serialized payload; MAX_TOTAL_BYTES caps the
     * summed size of all managed files, pending leftovers included, while MAX_RECORDS counts only
     * ".nbt" files and MAX_FILES (1024) counts both kinds.
     */
    public static final int MAX_BYTES = 4_194_304;
    public static final int MAX_RECORDS = 256;
    public static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    private static final int MAX_FILES = MAX_RECORDS * 4;

    /**
     * The capsule is copied on the way in and again in the accessor, so no caller can mutate the
     * stored tag; version must be at least 1 and the tag must be non-empty and at most 1 MiB.
     */
    public record Owner(int version, CompoundTag capsule) {
        public Owner {
            if (version < 1 || capsule == null || capsule.isEmpty() || capsule.sizeInBytes() > 1_048_576) {
                throw new IllegalArgumentException("Bounded versioned owner capsule required");
            }
            capsule = capsule.copy();
        }
        public CompoundTag capsule() { return capsule.copy(); }
    }

    public record Entry(GarageTransferParticipant.Request request, GarageTransferParticipant.Decision decision,
                        boolean checkpointed, boolean finalized, CompoundTag before, CompoundTag after,
                        Map<String, Owner> owners, Set<String> published) {
        /**
         * Invariants checked on every construction: at most 16 owners with lowercase keys of 1 to
         * 48 characters, published is a subset of the owner keys, an UNDECIDED entry has nothing
         * published and is neither checkpointed nor finalized, checkpointed requires every owner
         * published, and finalized requires checkpointed.
         */
        public Entry {
            Objects.requireNonNull(request);
            Objects.requireNonNull(decision);
            if (before == null || before.isEmpty() || after == null || after.isEmpty()
                    || owners == null || owners.size() > 16 || published == null
                    || !owners.keySet().containsAll(published)
                    || owners.keySet().stream().anyMatch(k -> !k.matches("[a-z0-9_]{1,48}"))
                    || decision == GarageTransferParticipant.Decision.UNDECIDED
                            && (!published.isEmpty() || checkpointed || finalized)
                    || checkpointed && !published.equals(owners.keySet())
                    || finalized && !checkpointed) throw new IllegalArgumentException("Invalid Garage decision state");
            // Defensive copies make equals compare stable snapshots, which write and
            // validateTransition rely on; Map.copyOf and Set.copyOf also reject null elements.
            before = before.copy(); after = after.copy(); owners = Map.copyOf(owners); published = Set.copyOf(published);
        }
        public CompoundTag before() { return before.copy(); }
        public CompoundTag after() { return after.copy(); }

        /**
         * Accepts moving from UNDECIDED to a real decision, or repeating the same decision; any
         * other change, or a move back to UNDECIDED, throws.
         */
        public Entry decide(GarageTransferParticipant.Decision next) {
            if (next == GarageTransferParticipant.Decision.UNDECIDED || decision != GarageTransferParticipant.Decision.UNDECIDED && decision != next) throw new IllegalStateException("Garage decision is immutable");
            return new Entry(request, next, checkpointed, finalized, before, after, owners, published);
        }
        /**
         * Acknowledging an owner that is already published yields an entry equal to this one.
         */
        public Entry acknowledge(String id) {
            if (decision == GarageTransferParticipant.Decision.UNDECIDED || !owners.containsKey(id)) throw new IllegalStateException("Uncommitted owner ACK");
            HashSet<String> all = new HashSet<>(published); all.add(id);
            return new Entry(request, decision, checkpointed, finalized, before, after, owners, all);
        }
        /**
         * The result always has finalized set to false, so calling this on a finalized entry
         * produces a state that validateTransition rejects.
         */
        public Entry checkpoint() {
            if (decision == GarageTransferParticipant.Decision.UNDECIDED || !published.equals(owners.keySet()))
                throw new IllegalStateException("Owners pending");
            return new Entry(request, decision, true, false, before, after, owners, published);
        }
        public Entry finish() {
            if (!checkpointed) throw new IllegalStateException("Vanilla persistence checkpoint required");
            return new Entry(request, decision, true, true, before, after, owners, published);
        }
    }

    /**
     * Lets callers read and compare-and-write entries without depending on the file-based class;
     * repository() delegates both calls to this journal.
     */
    public interface Repository { Entry read(UUID vehicle) throws IOException; void write(Entry expected, Entry next) throws IOException; }
    private final Path directory;
    public GarageTransferJournal(Path directory) { this.directory = directory.toAbsolutePath().normalize(); }
    public Path directory() { return directory; }
    /**
     * Each vehicle maps to exactly one file named by its UUID string plus ".nbt".
     */
    private Path path(UUID vehicle) { return directory.resolve(vehicle + ".nbt"); }

    /**
     * Returns null when the vehicle has no file; otherwise the stored vehicle must match the file
     * name, so a file copied under another name cannot load.
     */
    public Entry read(UUID vehicle) throws IOException {
        Path target = path(vehicle);
        if (!Files.exists(target)) return null;
        Entry value = readFile(target);
        if (!value.request().vehicle().equals(vehicle)) throw new IOException("Journal filename identity mismatch");
        return value;
    }

    /**
     * Sizes and counts are summed over every managed file, pending leftovers included, before any
     * file is parsed, so an oversized directory fails without reading content; Math.addExact
     * throws on long overflow.
     */
    public List<Entry> load() throws IOException {
        if (!Files.exists(directory)) return List.of();
        List<Path> files = managedFiles();
        long bytes = 0; int records = 0;
        for (Path file : files) {
            bytes = Math.addExact(bytes, Files.size(file));
            if (file.getFileName().toString().endsWith(".nbt")) records++;
        }
        if (records > MAX_RECORDS || bytes > MAX_TOTAL_BYTES) throw new IOException("Garage journal capacity exceeded, including retained pending files");
        ArrayList<Entry> entries = new ArrayList<>();
        // Pending files count toward the limits above but are never parsed.
        for (Path file : files) {
            if (!file.getFileName().toString().endsWith(".nbt")) continue;
            Entry entry = readFile(file);
            if (!file.getFileName().toString().equals(entry.request().vehicle() + ".nbt")) throw new IOException("Journal identity mismatch");
            entries.add(entry);
        }
        return List.copyOf(entries);
    }

    /**
     * Sorting gives a deterministic order, and the limit of MAX_FILES + 1 keeps one extra entry so
     * that an overfull directory is detected without collecting the whole listing; symlinks and
     * directories are rejected because links are not followed.
     */
    private List<Path> managedFiles() throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> files = stream.filter(p -> {
                String n = p.getFileName().toString(); return n.endsWith(".nbt") || n.contains(".nbt.pending-");
            }).sorted().limit(MAX_FILES + 1L).toList();
            if (files.size() > MAX_FILES) throw new IOException("Too many retained Garage journal files");
            for (Path file : files) if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Non-regular Garage journal input");
            return files;
        }
    }

    public Repository repository() {
        return new Repository() {
            @Override
            public Entry read(UUID id) throws IOException { return GarageTransferJournal.this.read(id); }
            @Override
            public void write(Entry expected, Entry next) throws IOException { GarageTransferJournal.this.write(expected, next); }
        };
    }

    /**
     * Compare-and-write: the current file must equal expected (null when no file exists), so two
     * writers starting from the same preimage cannot both succeed unless they write equal entries.
     */
    public void write(Entry expected, Entry next) throws IOException {
        Entry current = read(next.request().vehicle());
        if (!Objects.equals(current, expected)) throw new IOException("Stale Garage journal preimage");
        validateTransition(expected, next);
        Files.createDirectories(directory);
        Path target = path(next.request().vehicle()); byte[] bytes = encode(next);
        // count starts at 1 only when the target is new, because a replaced file is already
        // counted in the listing.
        long total = bytes.length; int count = Files.exists(target) ? 0 : 1;
        List<Path> files = managedFiles();
        for (Path file : files) {
            total = Math.addExact(total, Files.size(file));
            if (file.getFileName().toString().endsWith(".nbt")) count++;
        }
        // files.size() >= MAX_FILES reserves room for the pending file: with 1023 managed files
        // the pending one makes 1024, which managedFiles still accepts, while 1024 existing files
        // are refused here.
        if (count > MAX_RECORDS || files.size() >= MAX_FILES || total > MAX_TOTAL_BYTES)
            throw new IOException("Garage journal capacity exceeded, including retained pending files");
        // A random suffix keeps concurrent writes and leftover pending files from colliding, and
        // CREATE_NEW fails rather than overwrite one.
        Path pending = directory.resolve(target.getFileName() + ".pending-" + UUID.randomUUID());
        try {
            try (OutputStream output = Files.newOutputStream(pending, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                output.write(bytes);
            }
            // Forcing content and metadata to disk before the rename means the target never points
            // at data that has not been flushed.
            try (FileChannel channel = FileChannel.open(pending, StandardOpenOption.WRITE)) { channel.force(true); }
            // The atomic rename replaces the old file in one step, so a reader sees either the old
            // entry or the new one.
            Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Reading the file back confirms the stored bytes decode to exactly next.
            if (!next.equals(read(next.request().vehicle()))) throw new IOException("Garage journal readback mismatch");
        } catch (IOException error) {
            // If the target already holds next, the write counts as done despite the error (for
            // example a failure after the rename); a failed confirmation read is attached as
            // suppressed. A pending file left by a failed write stays in the directory and counts
            // against the limits.
            try { if (next.equals(read(next.request().vehicle()))) return; } catch (IOException uncertain) { error.addSuppressed(uncertain); }
            throw error;
        }
    }

    /**
     * Returns normally only for one legal step; every other change throws IOException.
     */
    public static void validateTransition(Entry previous, Entry next) throws IOException {
        // A vehicle's first file must be generation 1 and UNDECIDED.
        if (previous == null) {
            if (next.request().generation() != 1L || next.decision() != GarageTransferParticipant.Decision.UNDECIDED) throw new IOException("First Garage intent required");
            return;
        }
        // A new transaction may replace only a finalized one for the same vehicle, at exactly the
        // next generation: a finalized generation 3 admits only generation 4, and Long.MAX_VALUE
        // can never be followed.
        if (!previous.request().transaction().equals(next.request().transaction())) {
            if (!previous.finalized() || previous.request().generation() == Long.MAX_VALUE || next.request().generation() != previous.request().generation() + 1L
                    || next.decision() != GarageTransferParticipant.Decision.UNDECIDED || !previous.request().vehicle().equals(next.request().vehicle()))
                throw new IOException("Previous transaction unresolved");
            return;
        }
        // Within one transaction the request, before, after and owners are fixed, published only
        // grows, a set decision never changes, a checkpoint is never undone, and a finalized entry
        // may only be rewritten identically.
        if (!previous.request().equals(next.request()) || !previous.before().equals(next.before())
                || !previous.after().equals(next.after()) || !previous.owners().equals(next.owners())
                || !next.published().containsAll(previous.published()) || previous.decision() != GarageTransferParticipant.Decision.UNDECIDED && next.decision() != previous.decision()
                || previous.checkpointed() && !next.checkpointed() || previous.finalized() && !next.equals(previous))
            throw new IOException("Garage immutable decision/preimage changed");
        // An identical rewrite is accepted as a no-op step.
        if (previous.equals(next)) return;
        // The decision step, which can only leave UNDECIDED here, must not also publish,
        // checkpoint or finalize.
        if (previous.decision() != next.decision()) {
            if (!previous.published().equals(next.published()) || next.checkpointed() || next.finalized())
                throw new IOException("Decision cannot imply publication/checkpoint"); return;
        }
        // Exactly one owner per write: going from {a} to {a, b} passes, while {a} to {a, b, c}
        // fails.
        if (!previous.published().equals(next.published())) {
            if (next.decision() == GarageTransferParticipant.Decision.UNDECIDED || next.published().size() != previous.published().size() + 1
                    || next.checkpointed() != previous.checkpointed() || next.finalized() != previous.finalized())
                throw new IOException("One explicit owner ACK required"); return;
        }
        // Checkpointing, which can only go from false to true here, must be written before
        // finalization in a separate write.
        if (previous.checkpointed() != next.checkpointed()) {
            if (next.finalized()) throw new IOException("Checkpoint and finalization are separate durable steps"); return;
        }
        // Reaching here means the decision, published set and checkpoint are unchanged, so
        // finalized must be the field that flips, and only on an already checkpointed entry.
        if (previous.finalized() == next.finalized()) throw new IOException("Invalid Garage phase transition");
        if (!previous.checkpointed()) throw new IOException("Prior durable checkpoint required");
    }

    /**
     * Lowercase hex SHA-256; every Java platform must provide that algorithm, so the checked
     * exception is turned into an unchecked one.
     */
    private static String hash(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
    /**
     * The size estimate is checked before serializing and the real byte count after, so neither a
     * large tag nor its encoding exceeds MAX_BYTES.
     */
    private static byte[] nbtBytes(CompoundTag value) throws IOException {
        if (value.sizeInBytes() > MAX_BYTES) throw new IOException("Garage payload too large");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) { NbtIo.write(value, out); }
        if (bytes.size() > MAX_BYTES) throw new IOException("Garage payload too large");
        return bytes.toByteArray();
    }
    /**
     * Two layers: the payload is serialized and hashed, then stored as a byte array next to its
     * hash in a schema-1 envelope that is serialized again.
     */
    static byte[] encode(Entry entry) throws IOException {
        CompoundTag raw = payload(entry); byte[] bytes = nbtBytes(raw);
        CompoundTag envelope = new CompoundTag();
        envelope.putInt("schema", 1); envelope.putByteArray("payload", bytes); envelope.putString("sha256", hash(bytes));
        return nbtBytes(envelope);
    }
    /**
     * The file size is checked before reading and NbtAccounter caps decoding at MAX_BYTES;
     * trailing bytes, extra or missing keys, wrong tag types and hash mismatches are all rejected,
     * and runtime exceptions from parsing or Entry validation become IOException.
     */
    static Entry readFile(Path path) throws IOException {
        if (Files.size(path) > MAX_BYTES) throw new IOException("Garage journal too large");
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            CompoundTag envelope = NbtIo.read(in, NbtAccounter.create(MAX_BYTES));
            if (in.read() != -1 || envelope.getIntOr("schema", 0) != 1 || !envelope.keySet().equals(Set.of("schema", "payload", "sha256"))) throw new IOException("Unknown Garage journal envelope");
            requireType(envelope, "schema", Tag.TAG_INT); requireType(envelope, "sha256", Tag.TAG_STRING);
            byte[] bytes = envelope.getByteArray("payload").orElseThrow(() -> new IOException("Missing Garage payload"));
            if (!hash(bytes).equals(envelope.getStringOr("sha256", ""))) throw new IOException("Garage payload hash mismatch");
            try (DataInputStream payload = new DataInputStream(new ByteArrayInputStream(bytes))) {
                CompoundTag value = NbtIo.read(payload, NbtAccounter.create(MAX_BYTES));
                if (payload.read() != -1) throw new IOException("Trailing Garage payload");
                return fromPayload(value);
            }
        } catch (RuntimeException error) { throw new IOException("Malformed Garage transaction", error); }
    }
    /**
     * The published set is stored as a flag on each owner row rather than as a separate list.
     */
    private static CompoundTag payload(Entry entry) {
        GarageTransferParticipant.Request r = entry.request(); CompoundTag out = new CompoundTag();
        out.putInt("schema", 1); out.putString("transaction", r.transaction().toString()); out.putLong("generation", r.generation());
        out.putString("operation", r.operation().name()); out.putString("actor", r.actor().toString()); out.putString("vehicle", r.vehicle().toString());
        out.putString("dimension", r.dimension()); out.putString("beforeEngine", r.beforeEngine()); out.putString("afterEngine", r.afterEngine());
        out.putString("decision", entry.decision().name()); out.putBoolean("checkpointed", entry.checkpointed()); out.putBoolean("finalized", entry.finalized());
        out.put("before", entry.before()); out.put("after", entry.after());
        CompoundTag owners = new CompoundTag();
        for (Map.Entry<String, Owner> item : entry.owners().entrySet()) {
            CompoundTag value = new CompoundTag(); value.putInt("version", item.getValue().version());
            value.put("capsule", item.getValue().capsule()); value.putBoolean("published", entry.published().contains(item.getKey()));
            owners.put(item.getKey(), value);
        }
        out.put("owners", owners); return out;
    }
    /**
     * Only a byte tag holding exactly 0 or 1 is accepted; a missing key, another number or another
     * tag type fails.
     */
    private static boolean strictBoolean(CompoundTag value, String key) throws IOException {
        Tag tag = value.get(key);
        if (ByteTag.valueOf(false).equals(tag)) return false;
        if (ByteTag.valueOf(true).equals(tag)) return true;
        throw new IOException("Malformed Garage boolean: " + key);
    }
    private static void requireType(CompoundTag value, String key, int type) throws IOException {
        Tag tag = value.get(key);
        if (tag == null || tag.getId() != type) throw new IOException("Malformed Garage field: " + key);
    }
    /**
     * The exact key set and tag types are checked before any value is used; bad UUID or enum text
     * makes UUID.fromString or valueOf throw, which readFile wraps.
     */
    private static Entry fromPayload(CompoundTag value) throws IOException {
        if (value.getIntOr("schema", 0) != 1 || !value.keySet().equals(Set.of("schema", "transaction", "generation", "operation",
                "actor", "vehicle", "dimension", "beforeEngine", "afterEngine", "decision", "checkpointed", "finalized", "before", "after", "owners")))
            throw new IOException("Unknown Garage transaction schema");
        requireType(value, "schema", Tag.TAG_INT); requireType(value, "generation", Tag.TAG_LONG);
        for (String key : List.of("transaction", "operation", "actor", "vehicle", "dimension", "beforeEngine", "afterEngine", "decision"))
            requireType(value, key, Tag.TAG_STRING);
        boolean checkpointed = strictBoolean(value, "checkpointed"), finalized = strictBoolean(value, "finalized");
        GarageTransferParticipant.Request request = new GarageTransferParticipant.Request(UUID.fromString(value.getStringOr("transaction", "")), value.getLongOr("generation", -1L),
                GarageTransferParticipant.Operation.valueOf(value.getStringOr("operation", "")), UUID.fromString(value.getStringOr("actor", "")),
                UUID.fromString(value.getStringOr("vehicle", "")), value.getStringOr("dimension", ""), value.getStringOr("beforeEngine", ""), value.getStringOr("afterEngine", ""));
        // Owners and published are rebuilt from the per-owner rows, and the Owner and Entry
        // constructors enforce their rules again, so stored fields that break them fail to load.
        TreeMap<String, Owner> owners = new TreeMap<>(); HashSet<String> published = new HashSet<>();
        CompoundTag raw = value.getCompound("owners").orElseThrow(() -> new IOException("Missing owner capsules"));
        for (String id : raw.keySet()) {
            CompoundTag row = raw.getCompound(id).orElseThrow(() -> new IOException("Malformed owner capsule"));
            if (!row.keySet().equals(Set.of("version", "capsule", "published"))) throw new IOException("Unknown Garage owner metadata");
            requireType(row, "version", Tag.TAG_INT);
            owners.put(id, new Owner(row.getIntOr("version", 0), row.getCompound("capsule").orElseThrow())); if (strictBoolean(row, "published")) published.add(id);
        }
        return new Entry(request, GarageTransferParticipant.Decision.valueOf(value.getStringOr("decision", "")), checkpointed, finalized,
                value.getCompound("before").orElseThrow(), value.getCompound("after").orElseThrow(), owners, published);
    }
}
