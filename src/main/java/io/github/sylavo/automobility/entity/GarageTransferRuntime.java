/*
 * Runs journaled Garage transfers of automobile carriers: storing a live car as a parked receipt,
 * deploying a receipt into the world, retuning stored wheels, and swapping engines on active or
 * stored cars. Each transfer must end fully committed or fully rolled back across world entities,
 * receipts, player inventory and registered owner participants. Per-server State holds the
 * journal, the latest entry per vehicle, a carrier admission tracker and a raw-entity quarantine,
 * and entity load hooks consult it to admit, fence or quarantine protected carriers. Public
 * operations validate their input, build before/after images and owner capsules, and hand a Work
 * or EngineWork to GarageTransferCoordinator, which writes the journal. Unfinished entries are
 * retried from tick, and players whose inventory is part of an unfinished transfer are held or
 * disconnected. initialize and owner registration must come before start, and operations run on
 * the server thread.
 */
package io.github.sylavo.automobility.entity;

import com.mojang.serialization.Codec;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferAccess;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.sylavo.automobility.automobile.garage.GarageTransferAccess;
import io.github.sylavo.automobility.automobile.garage.GarageTransferParticipant;
import io.github.sylavo.automobility.item.AutomobilityItems;
import io.github.sylavo.automobility.mixin.GarageLevelStorageAccess;
import io.github.sylavo.automobility.mixin.GarageManagerStorageAccess;
import io.github.sylavo.automobility.mixin.GarageRegionStorageAccess;
import io.github.sylavo.automobility.screen.GarageStoredMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Singleton authority installed into GarageTransferAccess; all mutable data sits in static maps
 * keyed by server, so several servers in one JVM keep separate state.
 */
public final class GarageTransferRuntime implements GarageTransferAccess.Authority {
    private static final GarageTransferRuntime INSTANCE = new GarageTransferRuntime();
    /**
     * Keyed by server identity; filled by start and cleared by stop, so lookups before start or
     * after stop return null, and callers treat that as blocked or INTEGRATION.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    /**
     * Fixed by initialize; every required-owner set starts from these ids, so each of them must
     * register before available() or enginesAvailable() can be true.
     */
    private static Set<String> loadedOwners = Set.of();
    /**
     * Per-thread stack of open scopes; only the top entry is consulted, and scopes must close in
     * reverse order of opening.
     */
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Actors whose inventory is part of an unfinished transfer, rebuilt whole by
     * refreshPlayerFences; a concurrent map lets login paths read it without extra locking.
     */
    private static final Map<MinecraftServer, Set<UUID>> PLAYER_FENCES = new ConcurrentHashMap<>();

    /**
     * A server with no fence set yet, such as one that has not started, reports no pending actors.
     */
    public static boolean actorPending(MinecraftServer server, UUID actor) {
        return PLAYER_FENCES.getOrDefault(server, Set.of()).contains(actor);
    }

    /**
     * Rebuilds the fence set from the latest entry of every vehicle, so an actor with two
     * unfinished vehicles stays fenced until both finalize.
     */
    private static void refreshPlayerFences(State state) {
        HashSet<UUID> actors = new HashSet<>();
        // Only entries whose before image records an inventory exchange fence their actor; a plain
        // store or deploy never does.
        for (GarageTransferJournal.Entry entry : state.latest.values()) if (!entry.finalized() && GarageInventoryExchange.present(entry.before())) actors.add(entry.request().actor());
        // An immutable copy replaces the previous set in one step, so readers never see a partly
        // built set.
        PLAYER_FENCES.put(state.server, Set.copyOf(actors));
    }
    /**
     * A fenced player held at login with a wall-clock and a tick deadline; passing either one ends
     * the wait.
     */
    private record AwaitingInventory(ServerPlayer player, long deadlineNanos, int deadlineTick) { }
    /**
     * Keyed by player instance, so a reconnecting player gets a fresh entry and the stale one is
     * dropped by resumeInventoryAdmissions.
     */
    private static final Map<ServerPlayer, AwaitingInventory> AWAITING_INVENTORY = new IdentityHashMap<>();
    /**
     * Set once by initialize; registration checks it so owners cannot register before the
     * authority exists.
     */
    private static boolean installed;
    /**
     * Sorted by id, so inspect and prepare visit owners in the same order every time.
     */
    private static final Map<String, GarageTransferParticipant> QUALIFIED = new TreeMap<>();

    private GarageTransferRuntime() {}

    /**
     * Per-server transfer state built in start; its constructor replays the journal and scans the
     * quarantine before any world data loads, so the first load hook already knows every tracked
     * and ambiguous vehicle.
     */
    private static final class State {
        final MinecraftServer server;
        /**
         * The journal persists transfer entries; admission tracks which carrier images of each
         * vehicle may exist and which vehicles are on hold.
         */
        final GarageTransferJournal journal;final GarageCarrierAdmission admission = new GarageCarrierAdmission();
        final GarageRawQuarantine quarantine;
        final java.nio.file.Path quarantineDirectory;
        /**
         * Latest journal entry per vehicle; a later entry for the same vehicle replaces the
         * earlier one.
         */
        final Map<UUID, GarageTransferJournal.Entry> latest = new HashMap<>();
        /**
         * Vehicles whose quarantined data could not be tied to a known image; membership blocks
         * loading, storing and deploying, and nothing here removes a vehicle once added.
         */
        final Set<UUID> ambiguous = new HashSet<>();
        /**
         * Entity storages seen during retention or checkpoints, held by identity so stop can
         * report each one closed.
         */
        final Set<Object> storages = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * failure latches and stops new transfers and recovery; nextRecovery is the tick of the
         * next recovery pass; inTransfer marks a running transfer so reentrant operations and tick
         * refuse to act.
         */
        boolean failure; String failureDetail = ""; long nextRecovery; boolean inTransfer;
        State(MinecraftServer server) throws IOException {
            this.server = server; java.nio.file.Path data=server.getWorldPath(LevelResource.ROOT).resolve("data");
            var jdirectory=data.resolve("automobility-garage-transactions"); var qdirectory=data.resolve("automobility-garage-quarantine");
            this.journal = new GarageTransferJournal(jdirectory); quarantineDirectory=qdirectory; this.quarantine = new GarageRawQuarantine(qdirectory);
            // The admission tracker must observe every journal entry in order, while latest keeps
            // only the last entry for each vehicle.
            for (GarageTransferJournal.Entry entry : journal.load()) { admission.observe(entry); latest.put(entry.request().vehicle(), entry); }
            // Quarantine scan: more than 1024 files, any entry that is not a regular file (links
            // are not followed), more than 256 .nbt records, or over 64 MiB in total aborts start.
            // Listing stops at 1025 so an oversized directory is detected without reading all of
            // it. File sizes are summed for every file, not only .nbt ones, and the byte limit is
            // checked after the loop. A record whose raw entity GarageRetainedInput cannot match
            // marks its vehicle ambiguous.
            if (Files.exists(quarantineDirectory)) { try(Stream<java.nio.file.Path> files=Files.list(quarantineDirectory)){ java.util.List<java.nio.file.Path> records=files.limit(1025).toList(); long bytes=0; int count=0; if(records.size()>1024) throw new IOException("Garage quarantine file capacity exceeded"); for(java.nio.file.Path p:records){ if(!Files.isRegularFile(p,java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("Nonregular Garage quarantine input"); bytes=Math.addExact(bytes,Files.size(p)); if(!p.getFileName().toString().endsWith(".nbt")) continue; if(++count>256) throw new IOException("Garage quarantine record capacity exceeded"); var retained=GarageRawQuarantine.read(p); UUID id=UUID.fromString(retained.getStringOr("vehicle","")); if(GarageRetainedInput.ambiguous(retained.getCompound("raw").orElseThrow(),id,retained.getStringOr("dimension",""))) ambiguous.add(id); } if(bytes>64L*1024*1024) throw new IOException("Garage quarantine byte capacity exceeded including pending files"); } }
        }
        /**
         * Journal callback for each durable entry; admission sees it first, so an entry it rejects
         * never reaches latest. An IOException latches failure and reaches the coordinator as an
         * unchecked error.
         */
        void observe(GarageTransferJournal.Entry entry) {
            try { admission.observe(entry); latest.put(entry.request().vehicle(), entry); refreshPlayerFences(this); } catch (IOException error) {failure=true; failureDetail=error.toString(); throw new IllegalStateException(error);}
        }
    }
    /**
     * Marks that the current thread is acting on one car for the Garage: a quiet load of a journal
     * image, a mutation (adding or discarding the carrier), or a placement probe. Hooks compare
     * the top scope with the car to allow steps they would otherwise refuse.
     */
    private static final class Scope implements AutoCloseable {
        final AutomobileEntity car; final GarageTransferParticipant.Request request; final CompoundTag expected;
        final boolean quiet; final boolean mutation; final boolean probe;
        Scope(AutomobileEntity car, GarageTransferParticipant.Request request, CompoundTag expected, boolean quiet, boolean mutation, boolean probe) {
            // expected is copied so later edits to the caller's tag cannot change what beforeLoad
            // accepts; pushing in the constructor lets try-with-resources bound the scope.
            this.car=car; this.request=request; this.expected=expected==null?null:expected.copy(); this.quiet=quiet; this.mutation=mutation; this.probe=probe; SCOPES.get().push(this);
        }
        /**
         * Closing anything but the top scope throws; once the stack is empty the thread-local
         * value is removed.
         */
        public void close() { if (SCOPES.get().peek() != this) throw new IllegalStateException("Garage scope order"); SCOPES.get().pop(); if (SCOPES.get().isEmpty()) SCOPES.remove(); }
    }
    private static Scope scope() { return SCOPES.get().peek(); }

    /** Installs the Garage transfer authority once. */
    public static void initialize(Set<String> knownLoadedOwners) {
        // Later calls return early, so the owner set passed first stays in force.
        if (installed) return;
        loadedOwners=Set.copyOf(knownLoadedOwners); GarageTransferAccess.install(INSTANCE); GarageEngineTransferAccess.install(GarageTransferRuntime::enginePermit); installed=true;
    }

    /** Registers a structurally qualified owner while still before Garage/world initialization. */
    public static boolean registerQualified(GarageTransferParticipant owner) {
        // Registration is open only after initialize and before any server has started; the owner
        // must be among the loaded ids, speak API and capsule version 1, and not be registered
        // already.
        if (!installed || !STATES.isEmpty() || owner == null || !loadedOwners.contains(owner.id()) || owner.apiVersion() != 1 || owner.capsuleVersion() != 1 || QUALIFIED.containsKey(owner.id())) return false;
        // The owner is recorded here only after GarageTransferAccess accepts it, so both
        // registries hold the same owners.
        if (!GarageTransferAccess.register(owner)) return false; QUALIFIED.put(owner.id(), owner); return true;
    }

    public static void start(MinecraftServer server) {
        // Registration is sealed before the journal is read, so the owner set cannot change once
        // entries rely on it.
        if (!installed) throw new IllegalStateException("Garage authority not installed"); GarageTransferAccess.sealRegistration();
        // Fences are computed before world load, so a player logging in is checked against them
        // from the start.
        try { var state=new State(server); STATES.put(server,state); refreshPlayerFences(state); }
        catch (IOException error) { throw new IllegalStateException("Garage journal could not be admitted before world load; original data retained", error); }
    }

    public static void stop(MinecraftServer server) {
        // Only held players of this server are dropped; other servers in the same JVM keep theirs.
        AWAITING_INVENTORY.keySet().removeIf(player -> player.level().getServer() == server);
        // Each storage recorded during the run is reported closed to GarageFailedOrigins.
        PLAYER_FENCES.remove(server); var state=STATES.remove(server); if (state != null) for (Object storage:state.storages) GarageFailedOrigins.closed(storage);
    }

    private static State state(MinecraftServer server) { return STATES.get(server); }
    /**
     * Dimension id string used in requests, images and receipts.
     */
    private static String dimension(ServerLevel level) { return level.dimension().identifier().toString(); }
    private static void serverThread(MinecraftServer server) { if (!server.isSameThread()) throw new IllegalStateException("Garage operation must use server thread"); }

    /**
     * True when the top scope covers this exact car on its own server thread and grants what is
     * asked: a quiet request needs a quiet scope and a mutation request needs a mutation scope;
     * asking for neither only needs the scope.
     */
    private static boolean special(AutomobileEntity car, boolean quiet, boolean mutation) {
        var scope=scope();
        return scope != null && scope.car == car && car.level() instanceof ServerLevel level
                && level.getServer().isSameThread() && (!quiet || scope.quiet) && (!mutation || scope.mutation);
    }

    public static AutoCloseable probe(AutomobileEntity car) {
        // A car already registered in its level under its UUID is refused as a probe; while the
        // probe scope is open, blocked(car) reports true.
        if (car.level() instanceof ServerLevel level) { serverThread(level.getServer()); if (level.getEntity(car.getUUID()) == car) throw new IllegalStateException("World entity cannot be a placement probe"); return new Scope(car,null,null,true,false,true); }
        // Client-side cars get a no-op handle.
        return () -> {};
    }

    @Override public boolean blocked(MinecraftServer server, UUID vehicle) {
        // Missing state counts as blocked, as do a latched failure and an ambiguous vehicle,
        // before the tracker is asked.
        var state=state(server); return state==null || state.failure || state.ambiguous.contains(vehicle) || state.admission.blocked(vehicle);
    }
    @Override public boolean blocked(AutomobileEntity car) {
        // An open probe scope for this car blocks it outright; otherwise the tracker decides from
        // the car's UUID, dimension and carrier marker. Client-side cars are never blocked.
        if (car.level() instanceof ServerLevel level) { var scope=scope(); if (scope!=null&&scope.car==car&&scope.probe) return true; var state=state(level.getServer()); return state==null || state.failure || state.ambiguous.contains(car.getUUID()) || state.admission.blocked(car,car.getUUID(),dimension(level),car.garageCarrierMarker()); }
        return false;
    }
    @Override public boolean quietLoading(MinecraftServer server, UUID vehicle) {
        // A quiet scope counts only on the same server and thread and for the same vehicle; a
        // probe has no request, so its car's UUID is compared instead.
        var scope=scope(); return scope != null && scope.quiet && scope.car.level() instanceof ServerLevel level && level.getServer() == server && server.isSameThread() && (scope.request == null ? scope.car.getUUID().equals(vehicle) : scope.request.vehicle().equals(vehicle));
    }
    /**
     * Same test for a specific car instance, needing a quiet scope but not a mutation scope.
     */
    @Override public boolean quietLoading(AutomobileEntity car) { return special(car,true,false); }

    public static boolean mayRemove(AutomobileEntity car, Entity.RemovalReason reason) {
        // Removals that do not destroy the entity always pass; destroying a blocked carrier needs
        // a mutation scope for it, as opened by checkpoint when it discards the car.
        return !reason.shouldDestroy() || !GarageTransferAccess.blocked(car) || special(car,false,true);
    }

    public static void unload(AutomobileEntity car) {
        // Reports to admission that this car left the world; client-side cars and stopped servers
        // are ignored.
        if (car.level() instanceof ServerLevel level) { var state=state(level.getServer()); if (state != null) state.admission.unload(car,car.getUUID()); }
    }

    public static void retentionFailed(MinecraftServer server, Object storage, Throwable error) {
        // Latches failure and records the storage, so every later blocked check fails and stop
        // reports the storage.
        var state=state(server); if (state != null) { state.storages.add(storage); state.failure=true; state.failureDetail=error.toString(); }
        LoggerFactory.getLogger("AutomobilityGarage").error("Garage recovery stop: affected entity chunk NOT SAVED; original disk input retained", error);
        // The server is halted, which ends the run with failure already latched.
        server.halt(false);
    }

    /**
     * Checks an incoming raw entity before it becomes a world entity; true means its raw was
     * quarantined and the caller must drop it. Missing state throws a RetentionFailure instead.
     */
    static boolean rejectIncoming(ServerLevel level, UUID id, CompoundTag raw, GarageWorldAdmission.Origin origin) {
        var state=state(level.getServer()); if (state==null) throw new GarageWorldAdmission.RetentionFailure(new IOException("Garage admission not initialized"));
        var marker=GarageCarrierMarker.read(raw).orElse(null);
        boolean missingOwner=false;
        // For a tracked vehicle an unavailable owner refuses the raw, since the owner's data could
        // not be checked.
        if (state.admission.tracked(id)) try { requiredOwnersReady(level,raw,state.latest.get(id)); } catch (IOException unavailable) { missingOwner=true; }
        if (missingOwner || state.failure || state.ambiguous.contains(id) || !state.admission.allowsRaw(id,dimension(level),marker)) {
            // The quarantined copy is flagged ambiguous when the refusal is not a known stale
            // copy: missing owner, latched failure, already ambiguous vehicle, a dimension other
            // than the latest request's (an untracked vehicle compares against the empty string
            // and is always flagged), or a marker ambiguous() cannot place.
            retain(state,level,id,raw,origin,"PENDING_OR_STALE_CARRIER",missingOwner||state.failure||state.ambiguous.contains(id)||!dimension(level).equals(state.latest.containsKey(id)?state.latest.get(id).request().dimension():"")||ambiguous(state,id,marker)); return true;
        } return false;
    }

    private static boolean ambiguous(State state, UUID id, GarageCarrierMarker marker) {
        // A raw copy without a marker, or a vehicle with no journal entry, can never be placed.
        var latest=state.latest.get(id); if (marker==null || latest==null) return true;
        var before=GarageCarrierMarker.read(latest.before()).orElse(null); var after=GarageCarrierMarker.read(latest.after()).orElse(null);
        // A marker older than the latest before image is a known superseded copy, e.g. generation
        // 3 against a before marker of generation 5; malformed journal markers count as ambiguous.
        if (before==null||after==null) return true; if (marker.generation()<before.generation()) return false;
        // A marker at or above that generation is placed only when it equals the before or the
        // after marker exactly.
        return !marker.equals(before)&&!marker.equals(after);
    }

    private static void retain(State state, ServerLevel level, UUID id, CompoundTag raw, GarageWorldAdmission.Origin origin, String reason, boolean ambiguous) {
        // Builds a self-describing record: schema number, a copy of the processed entity and the
        // ambiguity flag.
        var retained=new CompoundTag(); retained.putInt("runtimeSchema",1); retained.put("processedEntity",raw.copy()); retained.putBoolean("ambiguous",ambiguous);
        // With an origin the source chunk and a copy of the whole original disk chunk are kept and
        // the storage recorded; without one the record is marked as created directly.
        if (origin != null) { state.storages.add(origin.storage); retained.putInt("sourceChunkX",origin.chunk.x()); retained.putInt("sourceChunkZ",origin.chunk.z()); retained.put("originalDiskChunk",origin.original.copy()); } else retained.putString("source","DIRECT_FACTORY");
        // The latest transaction and generation known for the vehicle are stored so the record can
        // be matched to the journal later.
        var current=state.latest.get(id); if (current!=null) { retained.putString("observedTransaction",current.request().transaction().toString()); retained.putLong("observedGeneration",current.request().generation()); }
        // The vehicle joins the ambiguous set only after the record is written; a failed write
        // surfaces as RetentionFailure.
        try { state.quarantine.retain(id,dimension(level),retained,reason); if (ambiguous) state.ambiguous.add(id); } catch (IOException error) { throw new GarageWorldAdmission.RetentionFailure(error); }
    }

    /**
     * Load hook run before an automobile reads saved data on the server; it decides whether this
     * entity may exist at all.
     */
    public static void beforeLoad(AutomobileEntity car, ValueInput input) {
        if (!(car.level() instanceof ServerLevel level)) return; serverThread(level.getServer());
        var raw=GarageWorldAdmission.raw(input); var state=state(level.getServer());
        // Without the original raw input nothing can be quarantined, so the load is refused when
        // it looks protected (a carrier marker key, or a tracked or ambiguous UUID) or state is
        // missing; otherwise the ordinary load proceeds.
        if (raw==null) { var id=input.read("UUID",UUIDUtil.CODEC).orElse(null); if (input.read("automobility:garage_carrier",Codec.PASSTHROUGH).isPresent() || state==null || id!=null && (state.admission.tracked(id) || state.ambiguous.contains(id))) throw new GarageWorldAdmission.RetentionFailure(new IOException("Protected load requires original raw input")); return; }
        // An unreadable UUID is only fatal for a raw that carries a carrier marker.
        var id=GarageWorldAdmission.uuid(raw); if (id==null) { if (raw.contains("automobility:garage_carrier")) throw new GarageWorldAdmission.RetentionFailure(new IOException("Protected carrier UUID is invalid")); return; }
        var marker=GarageCarrierMarker.read(raw).orElse(null);
        // Inside materialize's quiet scope the raw must equal the expected image, with the
        // requested UUID and a marker present; any difference throws instead of quarantining.
        var scope=scope(); if (scope!=null&&scope.car==car&&scope.quiet&&scope.request!=null) { if (id.equals(scope.request.vehicle())&&scope.expected!=null&&scope.expected.equals(raw)&&marker!=null){car.setUUID(id); car.garageCarrierMarker(marker); return;} throw new IllegalStateException("Garage quiet load identity/raw changed"); }
        boolean missingOwner=false;
        // For a tracked vehicle an unavailable owner refuses the load, as in rejectIncoming.
        if (state!=null&&state.admission.tracked(id)) try { requiredOwnersReady(level,raw,state.latest.get(id)); } catch (IOException unavailable) { missingOwner=true; }
        // Admission needs no latch, no ambiguity, ready owners and the tracker's consent; UUID and
        // marker are then set from raw and the entity is bound to its admission.
        if (!missingOwner && state!=null&&!state.failure&&!state.ambiguous.contains(id)&&state.admission.admit(car,id,dimension(level),marker)) { car.setUUID(id); car.garageCarrierMarker(marker); GarageWorldAdmission.bound(car); return; }
        if (state==null) throw new GarageWorldAdmission.RetentionFailure(new IOException("Garage admission not initialized"));
        // A refused load is always quarantined as ambiguous, and then the load aborts.
        retain(state,level,id,raw,GarageWorldAdmission.current(),"ENTITY_ADMISSION_REFUSED",true); throw new IllegalStateException("Garage carrier is fenced or a duplicate; complete raw retained");
    }

    public static void loadFailed(AutomobileEntity car, ValueInput input, Throwable error) {
        // Quiet loads are skipped because materialize converts their errors itself.
        if (!(car.level() instanceof ServerLevel level) || special(car,true,false)) return;
        var state=state(level.getServer()); if (state==null||!state.admission.tracked(car.getUUID())) return;
        // A tracked vehicle whose load failed has its raw quarantined as ambiguous when available,
        // and its admission is released through unload.
        var raw=GarageWorldAdmission.raw(input); if (raw!=null) retain(state,level,car.getUUID(),raw,GarageWorldAdmission.current(),"PROTECTED_LOAD_FAILED",true); unload(car);
    }

    /**
     * Required owner ids: every loaded owner, fixed owner ids implied by owner-prefixed raw keys,
     * and every owner the journal entry used; a sorted set keeps iteration stable.
     */
    private static Set<String> required(CompoundTag raw, GarageTransferJournal.Entry journal) {
        TreeSet<String> ids=new TreeSet<>(loadedOwners);
        for (String key:raw.keySet()) { if (key.startsWith("AutoFuel")||key.equals("AutoTrip")) ids.add("pumps_and_pistons"); if (key.startsWith("powerworks:")) ids.add("powerworks"); }
        if (journal!=null) ids.addAll(journal.owners().keySet()); return ids;
    }

    private static void requiredOwnersReady(ServerLevel level, CompoundTag raw, GarageTransferJournal.Entry entry) throws IOException {
        // For an engine swap the owner set is recomputed from the frozen plan's incoming item and
        // must equal the set frozen in the journal; other operations only need every required
        // owner qualified.
        if (entry != null && entry.request().operation() == GarageTransferParticipant.Operation.ENGINE_SWAP) {
            var frozen=GarageEnginePlan.read(level.registryAccess(),entry);
            var selected=engineOwners(raw,entry,frozen.input().actualIncomingSource());
            if (!selected.keySet().equals(frozen.owners().keySet())) throw new IOException("Engine admission owner set changed");
            return;
        }
        owners(raw,entry);
    }

    private static Map<String,GarageTransferParticipant> owners(CompoundTag raw, GarageTransferJournal.Entry journal) throws IOException {
        // Every required id must map to a registered owner still at API and capsule version 1; the
        // first missing one throws and names its id.
        var all=QUALIFIED; var selected=new TreeMap<String,GarageTransferParticipant>(); for (String id:required(raw,journal)) { var owner=all.get(id); if (owner==null||owner.apiVersion()!=1||owner.capsuleVersion()!=1) throw new IOException("Qualified Garage owner unavailable: "+id); selected.put(id,owner); } return selected;
    }

    /** True once installed and every loaded owner has registered as qualified. */
    public static boolean available() { return installed && QUALIFIED.keySet().containsAll(loadedOwners); }
    /**
     * Storing also needs a complete component set from the car.
     */
    public static boolean canStore(GarageService.Components parts) { return available() && parts != null && parts.complete(); }

    public static boolean canDeploy(ServerLevel level, GarageStorage.Entry receipt) {
        // Deploying is refused while the vehicle is on hold, ambiguous or under a latched failure.
        if (receipt == null || !available()) return false; var state=state(level.getServer());
        if (state == null || state.failure || state.ambiguous.contains(receipt.id()) || state.admission.pending(receipt.id())) return false;
        // The receipt must descend from the latest journal entry, as judged by
        // GarageReceiptLineage.
        if (!GarageReceiptLineage.accepts(state.latest.get(receipt.id()),receipt)) return false;
        // Any missing owner for the receipt's raw makes the receipt undeployable instead of
        // throwing.
        try { owners(receipt.entity(),state.latest.get(receipt.id())); return true; }
        catch (IOException error){ return false; }
    }

    /** Only untracked receipts without a carrier marker qualify. */
    public static boolean canLegacyStoredTune(ServerLevel level, GarageStorage.Entry receipt) {
        // Also refuses a latched failure or ambiguous vehicle, and needs GarageStorage to be able
        // to restore the receipt.
        var state=state(level.getServer()); return receipt!=null&&state!=null&&!state.failure&&!state.ambiguous.contains(receipt.id())&&!state.admission.tracked(receipt.id())&&!receipt.entity().contains("automobility:garage_carrier")&&GarageStorage.canRestore(receipt);
    }

    /** Requires a finalized previous transaction, a deployable receipt with accepted lineage, and no pending actor. */
    public static boolean canStoredWheelTune(ServerLevel level, GarageStorage.Entry receipt) {
        // A vehicle with no journal history never qualifies, because previous must exist and be
        // finalized; the owner must not be fenced.
        var state=state(level.getServer()); var previous=state==null||receipt==null?null:state.latest.get(receipt.id());
        return previous!=null&&previous.finalized()&&canDeploy(level,receipt)&&GarageReceiptLineage.accepts(previous,receipt)&&!actorPending(level.getServer(),receipt.owner());
    }

    public static GarageService.Status tuneStoredWheels(ServerPlayer actor, GarageStorage.Entry stored, GarageService.Batch batch, GarageBatchPlan inventory) throws IOException {
        var level=actor.level(); serverThread(level.getServer()); var state=state(level.getServer());
        // Missing state, a running transfer or failed eligibility yields INTEGRATION before any
        // request details are checked.
        if (state==null||state.inTransfer||!canStoredWheelTune(level,stored)) return GarageService.Status.INTEGRATION;
        // PROTECTED covers a foreign owner, another dimension, a receipt not PARKED, or a live
        // entity already using the vehicle's UUID.
        if(!stored.owner().equals(actor.getUUID())||!dimension(level).equals(stored.dimension())||stored.state()!=GarageStorage.State.PARKED||GarageStorage.uuidPresent(level,stored.id())) return GarageService.Status.PROTECTED;
        // STALE means the stored receipt or the player's inventory changed since the batch was
        // planned, or the cursor holds an item.
        if(!stored.equals(GarageStorage.get(level,actor.getUUID(),stored.id()))) return GarageService.Status.STALE;
        if(!GaragePlayerExchange.cursorEmpty(actor)||!inventory.ready()||!inventory.matches(actor.getInventory())) return GarageService.Status.STALE;
        var original=GarageStoredMetadata.read(stored.entity()); var current=original==null?null:original.resolve(level.registryAccess()); var replacement=batch.replacement();
        // Only the wheel may differ: frame and engine must resolve unchanged, and the batch must
        // be READY with a replacement.
        if(batch.status()!=GarageService.Status.READY||current==null||replacement==null||!current.frame().equals(replacement.frame())||!current.engine().equals(replacement.engine())) return GarageService.Status.INTEGRATION;
        // An unchanged wheel returns NO_CHANGES before any journal work; the receipt's chunk must
        // be loaded with its entity storage ready.
        if(current.wheel().equals(replacement.wheel())) return GarageService.Status.NO_CHANGES; if(!storageReady(level,chunk(stored.entity()))) return GarageService.Status.UNLOADED;
        // Generation is one past the latest entry, e.g. latest generation 4 gives 5; a first
        // transfer uses 1, and addExact throws rather than wrapping.
        var previous=state.latest.get(stored.id()); long generation=previous==null?1L:Math.addExact(previous.request().generation(),1L);
        var beforeMarker=GarageCarrierMarker.readStored(stored.entity()).orElseThrow(()->new IOException("Invalid stored marker"));
        // The stored marker must be the one admission resolved as inactive for this vehicle;
        // otherwise recovery must act first.
        if(!state.admission.resolvedMatches(stored.id(),dimension(level),beforeMarker,false)) return GarageService.Status.RECOVERY_REQUIRED;
        // Before and after engine are the same string because only wheels change.
        UUID tx=UUID.randomUUID(); String engine=stored.entity().getStringOr("engine",""); var request=new GarageTransferParticipant.Request(tx,generation,GarageTransferParticipant.Operation.STORED_TUNE,actor.getUUID(),stored.id(),dimension(level),engine,engine);
        // Owners inspect the stored raw now; prepare must later reproduce these capsules exactly.
        var selected=owners(stored.entity(),previous); var capsules=inspect(level,request,stored.entity(),selected);
        var afterRaw=stored.entity().copy(); afterRaw.putString("wheels",replacement.wheel().unwrapKey().orElseThrow().identifier().toString());
        // The new STORED marker carries this generation and transaction, so loads can tell the new
        // receipt from the old.
        var afterMarker=new GarageCarrierMarker(generation,tx,GarageCarrierMarker.Kind.STORED); afterMarker.write(afterRaw);
        var afterReceipt=new GarageStorage.Entry(stored.id(),stored.owner(),stored.name(),stored.dimension(),stored.x(),stored.z(),GarageStorage.State.PARKED,afterRaw);
        var before=image(stored.id(),dimension(level),beforeMarker,stored.entity(),stored);
        var after=image(stored.id(),dimension(level),afterMarker,afterRaw,afterReceipt);
        // Inventory snapshots and the player marker are attached to both images, which fences the
        // actor once the intent is durable.
        GarageInventoryExchange.attach(request,before,after,GaragePlayerExchange.snapshot(actor,inventory.before()),GaragePlayerExchange.snapshot(actor,inventory.after()),GaragePlayerExchange.marker(actor));
        var intent=new GarageTransferJournal.Entry(request,GarageTransferParticipant.Decision.UNDECIDED,false,false,before,after,capsules,Set.of());
        // With no live carrier, execute materializes the after image; its READY is reported as
        // APPLIED.
        var result=execute(state,level,previous,intent,null,selected,false); return result.status()==GarageService.Status.READY?GarageService.Status.APPLIED:result.status();
    }

    private static void disconnectPendingActor(State state, GarageTransferParticipant.Request request) {
        // Only fenced actors are disconnected, since their inventory would otherwise stay
        // unresolved while they play.
        if (!actorPending(state.server,request.actor())) return;
        var actor=state.server.getPlayerList().getPlayer(request.actor());
        if (actor != null) actor.connection.disconnect(Component.translatable("automobility.garage.inventory_recovery"));
    }

    public static boolean admitPlayerInventory(ServerPlayer actor) {
        var server=actor.level().getServer();
        // Unfenced players pass at once; false tells the caller not to admit the inventory yet.
        if (!actorPending(server,actor.getUUID())) return true;
        // The deadline is 10 seconds of wall-clock time or 200 ticks, set on the first call only
        // because putIfAbsent keeps the existing entry.
        AWAITING_INVENTORY.putIfAbsent(actor,new AwaitingInventory(actor,System.nanoTime()+10_000_000_000L,server.getTickCount()+200));
        return false;
    }

    /**
     * Waiting is allowed only when every unfinished entry of this actor is an engine swap with an
     * active before image in the actor's dimension, not ambiguous, whose owners still match the
     * frozen plan and whose inventory state is known, and at least one of them still lacks a ready
     * source or target chunk.
     */
    private static boolean mayAwaitChunkAdmission(State state, ServerPlayer actor) {
        boolean waiting=false;
        for (var entry:state.latest.values()) {
            if(entry.finalized()||!entry.request().actor().equals(actor.getUUID())) continue;
            if(entry.request().operation()!=GarageTransferParticipant.Operation.ENGINE_SWAP
                    ||!entry.before().getBooleanOr("active",false)
                    ||!dimension(actor.level()).equals(entry.request().dimension())
                    ||state.ambiguous.contains(entry.request().vehicle())) return false;
            try {
                var frozen=GarageEnginePlan.read(actor.registryAccess(),entry);
                var owners=engineOwners(entity(entry.before()),entry,frozen.input().actualIncomingSource());
                if(!owners.keySet().equals(frozen.owners().keySet())||GaragePlayerExchange.state(actor,entry)==GarageInventoryExchange.State.UNKNOWN) return false;
                var source=chunk(entity(entry.before())); var target=chunk(entity(entry.after()));
                // Both chunks ready but still pending means recovery could not resolve it, so
                // waiting is refused and the player will be disconnected.
                if(storageReady(actor.level(),source)&&storageReady(actor.level(),target)) return false;
                waiting=true;
            } catch(IOException|RuntimeException error){ return false; }
        }
        // A latched failure also ends the wait.
        return waiting&&!state.failure;
    }

    /**
     * Runs every tick: drops stale held players, attempts recovery for each held actor, releases
     * players no longer fenced, and disconnects those past a deadline or not allowed to wait.
     */
    private static void resumeInventoryAdmissions(MinecraftServer server) {
        var state=state(server); if(state==null) return;
        // Iterates a copy because entries are removed inside the loop.
        for (var pending:List.copyOf(AWAITING_INVENTORY.values())) {
            var actor=pending.player(); if(actor.level().getServer()!=server) continue;
            // A player object that is no longer the online instance, or was removed, is forgotten
            // without disconnecting anyone.
            if(server.getPlayerList().getPlayer(actor.getUUID())!=actor||actor.isRemoved()){ AWAITING_INVENTORY.remove(actor); continue; }
            // Recovery is limited to this actor's entries.
            if(actorPending(server,actor.getUUID())&&!state.failure) recoverPending(server,actor.getUUID());
            // Once unfenced the player's inventory menu is initialized, completing the admission
            // that was held back.
            if(!actorPending(server,actor.getUUID())) { AWAITING_INVENTORY.remove(actor); actor.initInventoryMenu(); continue; }
            // The player waits only while both deadlines are open and mayAwaitChunkAdmission
            // allows it.
            if(System.nanoTime()<pending.deadlineNanos()&&server.getTickCount()<pending.deadlineTick()&&mayAwaitChunkAdmission(state,actor)) continue;
            AWAITING_INVENTORY.remove(actor);
            actor.connection.disconnect(Component.translatable("automobility.garage.inventory_recovery"));
        }
    }

    /**
     * Journal image: the admission carrier image (active when the marker kind is ACTIVE), a copy
     * of the entity raw and, when given, the encoded receipt.
     */
    private static CompoundTag image(UUID id, String dimension, GarageCarrierMarker marker, CompoundTag raw, GarageStorage.Entry receipt) {
        var image=new GarageCarrierAdmission.Carrier(id,dimension,marker.kind()==GarageCarrierMarker.Kind.ACTIVE,marker).image();
        image.put("entity",raw.copy()); if (receipt!=null) image.put("receipt",GarageStorage.encodeEntry(receipt)); return image;
    }
    /**
     * An image without a receipt decodes to null, which later compares equal only to a null stored
     * entry.
     */
    private static GarageStorage.Entry receipt(CompoundTag image) throws IOException { return image.contains("receipt")?GarageStorage.decodeEntry(image.getCompound("receipt").orElseThrow()):null; }
    private static GarageCarrierMarker marker(CompoundTag image) throws IOException { return GarageCarrierMarker.read(image).orElseThrow(()->new IOException("Malformed Core marker")); }
    private static CompoundTag entity(CompoundTag image) throws IOException { return image.getCompound("entity").orElseThrow(()->new IOException("Missing Core raw entity")); }

    /**
     * Fence handed to owner participants for one transaction. It holds only while the exact
     * carrier instance, marker, vehicle, dimension, transaction and generation match on the server
     * thread and admission still has the vehicle on hold.
     */
    private static final class Lease implements GarageTransferParticipant.Fence {
        final State state; final GarageTransferParticipant.Request request; final AutomobileEntity car; final ServerLevel level;
        final GarageCarrierMarker marker; final CompoundTag expectedRaw;
        /**
         * expectedRaw is copied so Work compares against the image as it was when the lease was
         * made.
         */
        Lease(State state, GarageTransferParticipant.Request request, AutomobileEntity car, ServerLevel level, GarageCarrierMarker marker, CompoundTag expectedRaw) { this.state=state; this.request=request; this.car=car; this.level=level; this.marker=marker; this.expectedRaw=expectedRaw.copy(); }
        public UUID transactionId() { return request.transaction(); }
        public long generation() { return request.generation(); }
        public boolean heldFor(AutomobileEntity actual, UUID transaction, long generation) {
            return actual==car&&actual.level()==level&&level.getServer()==state.server&&state.server.isSameThread()&&actual.garageCarrierMarker().equals(marker)&&actual.getUUID().equals(request.vehicle())&&dimension(level).equals(request.dimension())&&request.transaction().equals(transaction)&&request.generation()==generation&&state.admission.pending(request.vehicle());
        }
        public boolean intentDurableFor(AutomobileEntity actual, UUID transaction, long generation) {
            // The intent counts as durable once this request is the vehicle's latest journal
            // entry.
            var entry=state.latest.get(request.vehicle()); return heldFor(actual,transaction,generation)&&entry!=null&&entry.request().equals(request);
        }
        public GarageTransferParticipant.Decision decisionFor(AutomobileEntity actual, UUID transaction, long generation) {
            var entry=state.latest.get(request.vehicle());
            // Owners see UNDECIDED until the intent is durable, then the journaled decision.
            return intentDurableFor(actual,transaction,generation)?entry.decision():GarageTransferParticipant.Decision.UNDECIDED;
        }
    }

    private static Map<String,GarageTransferJournal.Owner> inspect(ServerLevel level, GarageTransferParticipant.Request request, CompoundTag raw, Map<String,GarageTransferParticipant> owners) throws IOException {
        var result=new TreeMap<String,GarageTransferJournal.Owner>();
        // Each owner inspects its own copy of raw; editing the copy, any verdict other than READY,
        // or a null capsule aborts with the owner's id. The capsule is stored with the owner's
        // capsule version so prepare can spot a version change.
        for (var row:owners.entrySet()) { var untouched=raw.copy(); var inspection=row.getValue().inspectRaw(level,request,untouched); if (!untouched.equals(raw)||inspection.verdict()!=GarageTransferParticipant.Verdict.READY||inspection.capsule()==null) throw new IOException("Garage owner raw refused: "+row.getKey()+" "+inspection.verdict()); result.put(row.getKey(),new GarageTransferJournal.Owner(row.getValue().capsuleVersion(),inspection.capsule())); }
        return result;
    }

    private static AutomobileEntity materialize(ServerLevel level, GarageTransferParticipant.Request request, CompoundTag raw) throws IOException {
        // A Passengers tag that is not an empty list is refused before any entity exists.
        if(raw.contains("Passengers")&&(!(raw.get("Passengers") instanceof ListTag list)||!list.isEmpty())) throw new IOException("Stored passengers require explicit recovery"); var car=new AutomobileEntity(level);
        // Loading runs in a quiet scope with the expected raw, so beforeLoad accepts exactly this
        // image; the entity is never added to the level here.
        try (var quiet=new Scope(car,request,raw,true,false,false)) { car.load(TagValueInput.create(ProblemReporter.DISCARDING,level.registryAccess(),raw.copy())); }
        catch (RuntimeException error) { throw new IOException("Garage quiet load refused",error); }
        // After loading, the car must keep the requested UUID, have no riders or vehicle, and
        // still belong to the actor.
        if(!car.getUUID().equals(request.vehicle())||car.isVehicle()||car.isPassenger()||!car.getVehicleAccess().isOwner(request.actor())) throw new IOException("Garage carrier identity/access changed");
        return car;
    }

    private static Map<String,GarageTransferParticipant.Prepared> prepare(Lease lease, Map<String,GarageTransferParticipant> owners, Map<String,GarageTransferJournal.Owner> expected, boolean recovery, GarageTransferParticipant.Decision decision) throws IOException {
        var prepared=new TreeMap<String,GarageTransferParticipant.Prepared>(); try {
            // Each owner must find its journaled capsule at its current version, and its prepared
            // result must echo that capsule; recovery passes the decision so owners move toward
            // it.
            for (var row:owners.entrySet()) { var capsule=expected.get(row.getKey()); if(capsule==null||capsule.version()!=row.getValue().capsuleVersion()) throw new IOException("Garage capsule owner/version changed"); var result=recovery?row.getValue().recover(lease.request,lease.car,lease,capsule.capsule(),decision):row.getValue().prepare(lease.request,lease.car,lease,capsule.capsule()); if(result.verdict()!=GarageTransferParticipant.Verdict.READY||result.prepared()==null||!capsule.capsule().equals(result.prepared().capsule())) throw new IOException("Garage owner prepare refused: "+row.getKey()+" "+result.verdict()); prepared.put(row.getKey(),result.prepared()); }
            // On failure the owners already prepared are closed, ignoring their own errors, and
            // the original error is rethrown.
            return prepared; } catch (IOException|RuntimeException error) { for(var owner:prepared.values()) { try{owner.closeLocal();}catch(Exception ignored){} } throw error; }
    }

    private static boolean cargoBusy(ServerLevel level, AutomobileEntity car) {
        var cargo=car.underlyingContainer(); if (cargo==null) return false;
        // True when any player has a container menu open other than their own inventory with a
        // slot backed by the car or its cargo container.
        for (var player:level.getServer().getPlayerList().getPlayers()) { if(player.containerMenu==player.inventoryMenu) continue; for(var slot:player.containerMenu.slots) if(slot.container==car||slot.container==cargo) return true; } return false;
    }

    public static GarageService.Status store(ServerPlayer actor, AutomobileEntity car) throws IOException {
        var level=actor.level(); var state=state(level.getServer()); serverThread(level.getServer());
        // A fenced actor must wait for recovery before starting another transfer.
        if (actorPending(level.getServer(),actor.getUUID())) return GarageService.Status.RECOVERY_REQUIRED;
        if (state==null||state.failure||state.inTransfer||!canStore(car.garageComponents())) return GarageService.Status.INTEGRATION;
        // A car still blocked by admission needs recovery, not a fresh store.
        if (GarageTransferAccess.blocked(car)) return GarageService.Status.RECOVERY_REQUIRED;
        // The car must be the live, owned world entity at a finite position, with nobody browsing
        // its cargo.
        if (car.level()!=level||car.isRemoved()||!car.isAlive()||level.getEntity(car.getUUID())!=car||!GarageReturnPlacement.finite(car.position())||!car.getVehicleAccess().isOwner(actor.getUUID())||cargoBusy(level,car)) return GarageService.Status.PROTECTED;
        var operating=GarageService.operatingStatus(car); if (operating!=GarageService.Status.READY) return operating;
        var snapshot=GarageStorage.snapshot(car,actor.getUUID()); var previous=state.latest.get(car.getUUID());
        // The car's active marker must be the one admission resolved for it.
        if (!state.admission.resolvedMatches(car.getUUID(),dimension(level),car.garageCarrierMarker(),true)) return GarageService.Status.RECOVERY_REQUIRED;
        // The snapshot's chunk must be loaded with its entity storage ready, so the checkpoint can
        // read it back.
        if (!storageReady(level,chunk(snapshot.entity()))) return GarageService.Status.UNLOADED;
        long generation=previous==null?1:Math.addExact(previous.request().generation(),1); UUID tx=UUID.randomUUID();
        String engine=snapshot.entity().getStringOr("engine",""); var request=new GarageTransferParticipant.Request(tx,generation,GarageTransferParticipant.Operation.STORE,actor.getUUID(),car.getUUID(),dimension(level),engine,engine);
        // Capsules come from the snapshot taken above, so owners see exactly the raw being stored.
        var selected=owners(snapshot.entity(),previous); var capsules=inspect(level,request,snapshot.entity(),selected);
        var afterRaw=snapshot.entity().copy(); var afterMarker=new GarageCarrierMarker(generation,tx,GarageCarrierMarker.Kind.STORED); afterMarker.write(afterRaw);
        var parked=new GarageStorage.Entry(snapshot.id(),snapshot.owner(),snapshot.name(),snapshot.dimension(),snapshot.x(),snapshot.z(),GarageStorage.State.PARKED,afterRaw);
        // The prior receipt can be absent for a car never stored before; it forms part of the
        // before image.
        var priorReceipt=GarageStorage.get(level,actor.getUUID(),car.getUUID());
        var intent=new GarageTransferJournal.Entry(request,GarageTransferParticipant.Decision.UNDECIDED,false,false,image(car.getUUID(),dimension(level),car.garageCarrierMarker(),snapshot.entity(),priorReceipt),image(car.getUUID(),dimension(level),afterMarker,afterRaw,parked),capsules,Set.of());
        // The live car is passed as carrier, so execute checks it instead of materializing one.
        return execute(state,level,previous,intent,car,selected,false).status();
    }

    /**
     * Outcome status plus the live carrier after the transfer, or null when none is in the world.
     */
    public record Result(GarageService.Status status, AutomobileEntity car) {}

    public static Result deploy(ServerPlayer actor, GarageStorage.Entry receipt, Vec3 position, float yaw) throws IOException {
        var level=actor.level(); var state=state(level.getServer()); serverThread(level.getServer());
        // Fenced actors are refused before any other check.
        if (actorPending(level.getServer(),actor.getUUID())) return new Result(GarageService.Status.RECOVERY_REQUIRED,null);
        if (position==null||!GarageReturnPlacement.finite(position)||!Float.isFinite(yaw)||state==null||state.failure||state.inTransfer||!canDeploy(level,receipt)) return new Result(GarageService.Status.INTEGRATION,null);
        if (!receipt.owner().equals(actor.getUUID())||receipt.state()!=GarageStorage.State.PARKED||!dimension(level).equals(receipt.dimension())) return new Result(GarageService.Status.PROTECTED,null);
        // Any entity already using the vehicle's UUID in this level makes the deploy a duplicate.
        if (GarageStorage.uuidPresent(level,receipt.id())) return new Result(GarageService.Status.DUPLICATE,null);
        if (!GarageStorage.originalChunkLoaded(level,receipt)) return new Result(GarageService.Status.UNLOADED,null);
        var previous=state.latest.get(receipt.id()); var beforeMarker=GarageCarrierMarker.readStored(receipt.entity()).orElseThrow(()->new IOException("Stored marker invalid"));
        // The receipt must carry a STORED marker that admission resolved, and must still equal the
        // stored copy.
        if (beforeMarker.kind()!=GarageCarrierMarker.Kind.STORED || !state.admission.resolvedMatches(receipt.id(),dimension(level),beforeMarker,false) || !Objects.equals(receipt,GarageStorage.get(level,actor.getUUID(),receipt.id()))) return new Result(GarageService.Status.RECOVERY_REQUIRED,null);
        // Chunk of the target by flooring then shifting by 4, e.g. x = -0.5 floors to -1 giving
        // chunk -1, and x = 17.9 gives chunk 1.
        var targetChunk=new ChunkPos((int)Math.floor(position.x)>>4,(int)Math.floor(position.z)>>4);
        // Both the receipt's chunk and the target chunk must be ready, since the checkpoint reads
        // both back from storage.
        if (!storageReady(level,chunk(receipt.entity()))||!storageReady(level,targetChunk)) return new Result(GarageService.Status.UNLOADED,null);
        long generation=previous==null?1:Math.addExact(previous.request().generation(),1); UUID tx=UUID.randomUUID();
        String engine=receipt.entity().getStringOr("engine",""); var request=new GarageTransferParticipant.Request(tx,generation,GarageTransferParticipant.Operation.DEPLOY,actor.getUUID(),receipt.id(),dimension(level),engine,engine);
        var selected=owners(receipt.entity(),previous); var capsules=inspect(level,request,receipt.entity(),selected);
        // The after raw gets a new ACTIVE marker for this generation and transaction.
        var afterRaw=receipt.entity().copy(); var afterMarker=new GarageCarrierMarker(generation,tx,GarageCarrierMarker.Kind.ACTIVE); afterMarker.write(afterRaw);
        afterRaw.put("Pos",Vec3.CODEC.encodeStart(NbtOps.INSTANCE,position).getOrThrow());
        // The car is placed at the requested position facing the given yaw with pitch 0.
        var rotation=new net.minecraft.nbt.ListTag(); rotation.add(net.minecraft.nbt.FloatTag.valueOf(yaw)); rotation.add(net.minecraft.nbt.FloatTag.valueOf(0)); afterRaw.put("Rotation",rotation);
        var deployed=new GarageStorage.Entry(receipt.id(),receipt.owner(),receipt.name(),receipt.dimension(),receipt.x(),receipt.z(),GarageStorage.State.DEPLOYED,afterRaw);
        var intent=new GarageTransferJournal.Entry(request,GarageTransferParticipant.Decision.UNDECIDED,false,false,image(receipt.id(),dimension(level),beforeMarker,receipt.entity(),receipt),image(receipt.id(),dimension(level),afterMarker,afterRaw,deployed),capsules,Set.of());
        // No live carrier: execute materializes the after image and ensureAfterQuiet adds it to
        // the world.
        return execute(state,level,previous,intent,null,selected,false);
    }

    /**
     * Shared driver for store, deploy and stored wheel tuning, fresh or in recovery; it holds the
     * vehicle, prepares owners and runs the coordinator.
     */
    private static Result execute(State state, ServerLevel level, GarageTransferJournal.Entry previous, GarageTransferJournal.Entry intent, AutomobileEntity carrier, Map<String,GarageTransferParticipant> owners, boolean recovery) throws IOException {
        // A recovered entry with no decision is first written as ROLLBACK and observed, so
        // recovery never commits a transfer whose commit was not recorded.
        if (recovery && intent.decision()==GarageTransferParticipant.Decision.UNDECIDED) { var rollback=intent.decide(GarageTransferParticipant.Decision.ROLLBACK); state.journal.write(intent,rollback); state.observe(rollback); intent=rollback; }
        // hold reserves the vehicle for this transaction; if it cannot, recovery is required and
        // nothing is touched.
        var request=intent.request(); if (!state.admission.hold(request.vehicle(),request.transaction())) return new Result(GarageService.Status.RECOVERY_REQUIRED,null);
        // inTransfer blocks other operations and tick until finally clears it; on any exception
        // prepared owners are closed, a hold that was never journaled is released, the fenced
        // actor is disconnected, and the error is rethrown.
        state.inTransfer=true; Map<String,GarageTransferParticipant.Prepared> prepared=Map.of();
        try { CompoundTag selectedImage;
            if (carrier != null) {
                // A live carrier must match the image that is in the world: before for STORE,
                // since the car is live until parked, and after otherwise.
                selectedImage=request.operation()==GarageTransferParticipant.Operation.STORE ? intent.before() : intent.after();
                // During DEPLOY recovery a live carrier is only expected once the decision is
                // COMMIT.
                if (recovery && request.operation()==GarageTransferParticipant.Operation.DEPLOY && intent.decision()!=GarageTransferParticipant.Decision.COMMIT) throw new IOException("Unexpected live carrier during DEPLOY rollback");
                // The carrier must be the registered live entity with exactly the selected image's
                // marker.
                if (carrier.level()!=level||carrier.isRemoved()||!carrier.isAlive()||level.getEntity(request.vehicle())!=carrier||!carrier.garageCarrierMarker().equals(marker(selectedImage))) throw new IOException("Existing recovery carrier is not the exact selected journal image");
            } else {
                // Without a live carrier, recovery materializes the image matching the decision,
                // and a fresh transfer materializes the after image.
                selectedImage=recovery ? intent.decision()==GarageTransferParticipant.Decision.COMMIT ? intent.after() : intent.before() : intent.after();
                carrier=materialize(level,request,entity(selectedImage));
            }
            // The lease pins the selected image's marker and raw for owners and Work.
            var lease=new Lease(state,request,carrier,level,marker(selectedImage),entity(selectedImage));
            prepared=prepare(lease,owners,intent.owners(),recovery,intent.decision()); var work=new Work(state,level,intent,lease);
            // The coordinator gets the journal repository and state::observe, so every durable
            // entry updates latest, admission and fences.
            var outcome=recovery ? GarageTransferCoordinator.recover(state.journal.repository(),intent,work,prepared,state::observe) : GarageTransferCoordinator.execute(state.journal.repository(),previous,intent,work,prepared,state::observe);
            var latest=state.latest.get(request.vehicle());
            // Once finalized the hold is released and, when the resolved image is active and a car
            // is live, that car is re-admitted under its current marker. If not finalized, the
            // hold stays only when this request is the latest durable entry; otherwise it is
            // released.
            if (outcome.retained() != null && outcome.retained().finalized()) { state.admission.release(request.vehicle(),request.transaction()); var resolved=outcome.retained().decision()==GarageTransferParticipant.Decision.COMMIT?outcome.retained().after():outcome.retained().before(); if(resolved.getBooleanOr("active",false)&&level.getEntity(request.vehicle()) instanceof AutomobileEntity active) state.admission.admit(active,active.getUUID(),dimension(level),active.garageCarrierMarker()); }
            else if (latest == null || !latest.request().equals(request)) state.admission.release(request.vehicle(),request.transaction());
            // An unresolved outcome disconnects a fenced actor so their inventory can be settled
            // by recovery.
            if (outcome.status()==GarageTransferCoordinator.Status.RECOVERY_REQUIRED) disconnectPendingActor(state,request);
            // Coordinator APPLIED maps to READY, ROLLED_BACK to STORAGE_ERROR and anything else to
            // RECOVERY_REQUIRED; the live entity is returned when present.
            return new Result(outcome.status()==GarageTransferCoordinator.Status.APPLIED ? GarageService.Status.READY : outcome.status()==GarageTransferCoordinator.Status.ROLLED_BACK ? GarageService.Status.STORAGE_ERROR : GarageService.Status.RECOVERY_REQUIRED, level.getEntity(request.vehicle()) instanceof AutomobileEntity active?active:null);
        } catch (IOException|RuntimeException error) { for(var owner:prepared.values()){try{owner.closeLocal();}catch(Exception ignored){}} var latest=state.latest.get(request.vehicle()); if(latest==null||!latest.request().equals(request)) state.admission.release(request.vehicle(),request.transaction()); disconnectPendingActor(state,request); throw error; } finally { state.inTransfer=false; }
    }

    /**
     * Coordinator callbacks for store, deploy and stored wheel tuning; each step checks the
     * receipt, the live entity, the carrier's raw and the player's inventory against the before or
     * after image.
     */
    private static final class Work implements GarageTransferCoordinator.CoreWork {
        final State state; final ServerLevel level; final GarageTransferJournal.Entry entry; final Lease lease;
        Work(State state, ServerLevel level, GarageTransferJournal.Entry entry, Lease lease) { this.state=state; this.level=level; this.entry=entry; this.lease=lease; }
        /**
         * Compares the image's receipt, null when absent, with the receipt currently stored for
         * the actor and vehicle.
         */
        private boolean receiptIs(CompoundTag image) { try { return Objects.equals(receipt(image),GarageStorage.get(level,entry.request().actor(),entry.request().vehicle())); } catch(IOException error){ return false; } }
        /**
         * An inactive image requires no entity with the vehicle's UUID in this level; an active
         * one requires the lease's car, in this level, with the image's marker and the actor as
         * owner.
         */
        private boolean liveIs(CompoundTag image) { var live=level.getEntity(entry.request().vehicle()); if(!image.getBooleanOr("active",false)) return live==null; try { return live==lease.car&&live instanceof AutomobileEntity car&&car.level()==level&&car.garageCarrierMarker().equals(marker(image))&&car.getVehicleAccess().isOwner(entry.request().actor()); } catch(IOException error){ return false; } }
        private boolean roundTrip() {
            // Re-snapshots the carrier and compares its persistent keys, owner keys and opaque
            // state with the lease's expected raw; any exception counts as a mismatch.
            try { var actual=GarageStorage.snapshot(lease.car,entry.request().actor()).entity(); return persistentRaw(actual).equals(persistentRaw(lease.expectedRaw))&&ownerRaw(actual).equals(ownerRaw(lease.expectedRaw))&&GarageOpaqueState.presentExactly(actual,lease.car.garageOpaqueSnapshot()); }
            catch (IOException|RuntimeException error){ return false; }
        }
        /**
         * The actor counts only when online in this transfer's level.
         */
        private ServerPlayer actor() { var player=state.server.getPlayerList().getPlayer(entry.request().actor()); return player!=null&&player.level()==level?player:null; }
        /**
         * Without an inventory exchange the check passes; otherwise the actor must be online and
         * still UNPAID.
         */
        private boolean inventoryBefore() { if(!GarageInventoryExchange.present(entry.before())) return true; try{return actor()!=null&&GaragePlayerExchange.state(actor(),entry)==GarageInventoryExchange.State.UNPAID;}catch(IOException error){return false;} }
        /**
         * Mirror of inventoryBefore, needing the PAID state.
         */
        private boolean inventoryAfter() { if(!GarageInventoryExchange.present(entry.after())) return true; try{return actor()!=null&&GaragePlayerExchange.state(actor(),entry)==GarageInventoryExchange.State.PAID;}catch(IOException error){return false;} }
        public boolean validateBefore() { return receiptIs(entry.before())&&liveIs(entry.before())&&roundTrip()&&inventoryBefore(); }
        /**
         * With an inventory exchange, the before inventory is checkpointed between two full
         * validations, so nothing may change around the checkpoint.
         */
        public boolean checkpointBeforeIntent() throws IOException { if(!GarageInventoryExchange.present(entry.before())) return true; var player=actor(); return player!=null&&validateBefore()&&GaragePlayerExchange.checkpoint(player,entry,false)&&validateBefore(); }
        /**
         * Placement support is checked for a deploy; a stored tune needs nothing more; store needs
         * the car's operating status to be READY.
         */
        public boolean stageAfterQuiet() { if(!validateBefore()) return false; if(entry.request().operation()==GarageTransferParticipant.Operation.DEPLOY) return GarageReturnPlacement.supported(level,lease.car.garageComponents(),lease.car.position(),lease.car.getYRot()); return entry.request().operation()==GarageTransferParticipant.Operation.STORED_TUNE||GarageService.operatingStatus(lease.car)==GarageService.Status.READY; }
        public boolean validateStaged() { return stageAfterQuiet(); }
        /**
         * An image without a receipt succeeds only when the stored receipt compares equal to null;
         * otherwise the receipt is written and read back.
         */
        private boolean writeReceipt(CompoundTag image) { try { var wanted=receipt(image); if(wanted==null) return receiptIs(image); GarageStorage.write(level,wanted); return receiptIs(image); } catch(IOException error){ return false; } }
        public boolean ensureAfterQuiet() {
            // Either receipt is accepted so a retried step after a partial apply still proceeds.
            if(!receiptIs(entry.before())&&!receiptIs(entry.after())) return false;
            // The inventory exchange is applied before the receipt is written; a missing actor or
            // failed apply stops the step.
            if(GarageInventoryExchange.present(entry.after())) try{if(actor()==null||!GaragePlayerExchange.apply(actor(),entry)) return false;}catch(IOException|RuntimeException error){return false;}
            if(!writeReceipt(entry.after())) return false;
            // For a deploy an existing entity must already be this car in its after state;
            // otherwise the car is added inside a mutation scope and a refused add fails the step.
            if(entry.request().operation()==GarageTransferParticipant.Operation.DEPLOY) { var existing=level.getEntity(entry.request().vehicle()); if(existing!=null) return existing==lease.car&&liveIs(entry.after()); try(var ignored=new Scope(lease.car,entry.request(),null,false,true,false)){ if(!level.addFreshEntity(lease.car)) return false; } }
            return true;
        }
        /**
         * Store skips the live check because its after image is inactive and the car is discarded
         * only at checkpoint.
         */
        public boolean validateAfter() { return receiptIs(entry.after())&&roundTrip()&&(entry.request().operation()==GarageTransferParticipant.Operation.STORE||liveIs(entry.after()))&&inventoryAfter(); }
        public boolean ensureBeforeQuiet() {
            if(!receiptIs(entry.before())||!inventoryBefore()) return false;
            // Rollback puts an active before car back into the world, inside a mutation scope,
            // when it is missing.
            if(entry.before().getBooleanOr("active",false)&&level.getEntity(entry.request().vehicle())==null) try(var ignored=new Scope(lease.car,entry.request(),null,false,true,false)){ return level.addFreshEntity(lease.car); }
            return true;
        }
        public boolean checkpoint() throws IOException {
            // Runs only once the latest entry has a decision; the resolved image follows that
            // decision.
            var current=state.latest.get(entry.request().vehicle()); if(current==null||current.decision()==GarageTransferParticipant.Decision.UNDECIDED) return false; var resolved=current.decision()==GarageTransferParticipant.Decision.COMMIT?entry.after():entry.before();
            // An inactive resolved image means any live entity must be this car, which is
            // discarded under a mutation scope.
            if(!resolved.getBooleanOr("active",false)) { var raw=level.getEntity(entry.request().vehicle()); if(raw!=null){ if(raw!=lease.car) return false; try(var ignored=new Scope(lease.car,entry.request(),null,false,true,false)){ lease.car.discard(); } } }
            // No other level may hold the vehicle.
            for(var world:level.getServer().getAllLevels()) if(world!=level&&world.getEntity(entry.request().vehicle())!=null) return false;
            // Store, deploy and an engine swap ending active take this path: receipt, live state
            // and no latched failure, then the inventory checkpoint when an exchange exists, then
            // a read-back of the saved chunks.
            if(entry.request().operation()!=GarageTransferParticipant.Operation.STORED_TUNE&&!(entry.request().operation()==GarageTransferParticipant.Operation.ENGINE_SWAP&&!resolved.getBooleanOr("active",true))) { if(!receiptIs(resolved)||!liveIs(resolved)||state.failure) return false;
                if(GarageInventoryExchange.present(entry.before())){ var player=actor(); if(player==null||!GaragePlayerExchange.checkpoint(player,entry,current.decision()==GarageTransferParticipant.Decision.COMMIT)) return false; } return checkpointActiveImage(resolved); }
            // Stored tunes and inactive engine swaps need both images inactive (a missing flag
            // counts as active), the resolved receipt, no live entity and a matching round trip.
            if(entry.before().getBooleanOr("active",true)||entry.after().getBooleanOr("active",true)||!receiptIs(resolved)||!liveIs(resolved)||!roundTrip()||state.failure) return false;
            // A stored tune must leave owner-prefixed raw identical between before and after.
            if(entry.request().operation()==GarageTransferParticipant.Operation.STORED_TUNE&&!ownerRaw(entity(entry.before())).equals(ownerRaw(entity(entry.after())))) return false;
            // The actor must be online so the inventory checkpoint for the decision can run.
            var player=actor(); if(player==null||!GaragePlayerExchange.checkpoint(player,entry,current.decision()==GarageTransferParticipant.Decision.COMMIT)) return false;
            // After the checkpoint no level, including this one, may hold the vehicle.
            for(var world:level.getServer().getAllLevels()) if(world.getEntity(entry.request().vehicle())!=null) return false;
            return !state.failure&&receiptIs(resolved)&&roundTrip();
        }
        boolean checkpointActiveImage(CompoundTag resolved) throws IOException {
            // Saves the level with flushing, then checks the saved entity chunks of the before
            // position and the resolved position; a single chunk is read once when both match.
            level.save(null,true,false); if(state.failure||!receiptIs(resolved)) return false; var before=entity(entry.before()); var after=entity(resolved); var chunks=new HashSet<ChunkPos>(); chunks.add(chunk(before)); chunks.add(chunk(after)); int matches=0;
            // The level's entity storage is reached through accessor casts; anything other than
            // EntityStorage, unloaded entities, or a failed origin at this chunk fails the
            // checkpoint, and the storage is recorded for stop.
            for(var pos:chunks) { if(!level.areEntitiesLoaded(pos.pack())) return false; @SuppressWarnings("unchecked") var storage=((GarageManagerStorageAccess)((GarageLevelStorageAccess)level).automobility$garageStorage()).automobility$garageStorage(); if(!(storage instanceof net.minecraft.world.level.chunk.storage.EntityStorage)) return false; state.storages.add(storage); if(GarageFailedOrigins.failed(storage,pos.pack())) return false;
                // Reading blocks until the chunk arrives; each saved copy of the vehicle must
                // carry the resolved marker (an absent marker reads as LEGACY), the same owner,
                // persistent and opaque data, and for an engine swap the same pose.
                var saved=((GarageRegionStorageAccess)storage).automobility$garageStorage().read(pos).join(); if(saved.isEmpty()) continue; for(var element:saved.get().getListOrEmpty("Entities")) if(element instanceof CompoundTag raw&&entry.request().vehicle().equals(GarageWorldAdmission.uuid(raw))) { matches++; var marker=GarageCarrierMarker.read(raw).orElse(GarageCarrierMarker.LEGACY); if(!marker.equals(marker(resolved))||entry.request().operation()==GarageTransferParticipant.Operation.ENGINE_SWAP&&!GarageEnginePlan.pose(raw).equals(GarageEnginePlan.pose(after))||!ownerRaw(raw).equals(ownerRaw(after))||!persistentRaw(raw).equals(persistentRaw(after))||!GarageOpaqueState.presentExactly(raw,lease.car.garageOpaqueSnapshot())) return false; } }
            // An active resolved image must be saved exactly once and an inactive one not at all.
            return matches==(resolved.getBooleanOr("active",false)?1:0);
        }
    }

    private static boolean storageReady(ServerLevel level, ChunkPos pos) {
        // Ready means the chunk and its entities are loaded and the level's entity storage is an
        // EntityStorage with no failed origin there.
        if(!level.hasChunk(pos.x(),pos.z())||!level.areEntitiesLoaded(pos.pack())) return false; @SuppressWarnings("unchecked") var storage=((GarageManagerStorageAccess)((GarageLevelStorageAccess)level).automobility$garageStorage()).automobility$garageStorage(); return storage instanceof net.minecraft.world.level.chunk.storage.EntityStorage&&!GarageFailedOrigins.failed(storage,pos.pack());
    }
    /**
     * Reads Pos, rejects non-finite values or |x| or |z| above 30,000,000, and derives the chunk
     * by flooring and shifting by 4, e.g. x = 100.2 gives chunk 6.
     */
    private static ChunkPos chunk(CompoundTag raw) throws IOException { var pos=Vec3.CODEC.parse(NbtOps.INSTANCE,raw.get("Pos")).result().orElseThrow(()->new IOException("Missing raw position")); if(!GarageReturnPlacement.finite(pos)||Math.abs(pos.x)>3.0E7||Math.abs(pos.z)>3.0E7) throw new IOException("Invalid raw position"); return new ChunkPos((int)Math.floor(pos.x)>>4,(int)Math.floor(pos.z)>>4); }

    private static CompoundTag persistentRaw(CompoundTag raw) {
        // Copies only the listed configuration keys; position, motion, carrier marker and owner
        // keys are not compared through this subset.
        var out=new CompoundTag(); for(var key:java.util.List.of("frame","wheels","engine","rearAttachment","frontAttachment","vehicleAccess","vehicleDrivingMode","vehicleEngineSettingsVersion","automaticEngineStart","idleEngineShutdownSeconds","lightsWithEngine","mx5HoodOpen","vehicleLightSettingsVersion","vehicleLightMode","vehicleSignalSettingsVersion","vehicleSignalMode","vehicleSignalAutoCancel","vehicleComfortSignals","vehicleLockSignalConfirmation","unattendedLightsVersion","unattendedLightSeconds","CustomName","CustomNameVisible","Tags")) if(raw.contains(key)) out.put(key,raw.get(key).copy()); return out;
    }
    /**
     * Copies only owner-prefixed keys, the data owner participants are responsible for.
     */
    public static CompoundTag ownerRaw(CompoundTag raw) { var result=new CompoundTag(); for(var key:raw.keySet()) if(key.startsWith("AutoFuel")||key.equals("AutoTrip")||key.startsWith("powerworks:")) result.put(key,raw.get(key).copy()); return result; }

    /**
     * Recovery runs at most every 20 ticks and not after a latched failure; held inventory
     * admissions are revisited every tick; nothing runs while a transfer is in progress.
     */
    public static void tick(MinecraftServer server) { var state=state(server); if(state==null||state.inTransfer) return; if(!state.failure&&server.getTickCount()>=state.nextRecovery) { state.nextRecovery=server.getTickCount()+20; recoverPending(server,null); } resumeInventoryAdmissions(server); }

    /**
     * Retries unfinished, non-ambiguous entries, optionally for one actor; errors leave the
     * vehicle fenced and are logged.
     */
    private static void recoverPending(MinecraftServer server, UUID onlyActor) {
        var state=state(server); if(state==null||state.failure||state.inTransfer) return;
        // An entry is attempted only while its actor is online in the entry's dimension.
        for(var entry:List.copyOf(state.latest.values())) { if(onlyActor!=null&&!onlyActor.equals(entry.request().actor())||entry.finalized()||state.ambiguous.contains(entry.request().vehicle())) continue; var player=server.getPlayerList().getPlayer(entry.request().actor()); if(player!=null&&dimension(player.level()).equals(entry.request().dimension())) try {
            // Stored tunes and engine swaps with an inactive before image need no chunks; other
            // entries wait until both the before and after chunks are loaded with their entities.
            var before=entity(entry.before()); var after=entity(entry.after()); if(entry.request().operation()==GarageTransferParticipant.Operation.STORED_TUNE||entry.request().operation()==GarageTransferParticipant.Operation.ENGINE_SWAP&&!entry.before().getBooleanOr("active",true)||player.level().hasChunk(chunk(before).x(),chunk(before).z())&&player.level().areEntitiesLoaded(chunk(before).pack())&&player.level().hasChunk(chunk(after).x(),chunk(after).z())&&player.level().areEntitiesLoaded(chunk(after).pack())) {
                // Engine swaps go through executeEngine with the owner set recomputed from the
                // frozen plan and any live carrier.
                if(entry.request().operation()==GarageTransferParticipant.Operation.ENGINE_SWAP) { var frozen=GarageEnginePlan.read(player.registryAccess(),entry); var selected=engineOwners(before,entry,frozen.input().actualIncomingSource()); AutomobileEntity carrier=player.level().getEntity(entry.request().vehicle()) instanceof AutomobileEntity found?found:null; executeEngine(state,player.level(),null,entry,carrier,selected,true); continue; } var selected=owners(before,entry);
                // Other entries are re-inspected from the before raw; if capsules differ from the
                // journaled ones the entry is skipped this pass.
                var inspected=inspect(player.level(),entry.request(),before,selected); if(!inspected.equals(entry.owners())) continue; AutomobileEntity carrier=player.level().getEntity(entry.request().vehicle()) instanceof AutomobileEntity found?found:null; execute(state,player.level(),null,entry,carrier,selected,true);
            }
        } catch(Exception error){ LoggerFactory.getLogger("AutomobilityGarage").warn("Garage recovery remains fenced: {}",entry.request().vehicle(),error); } }
    }

    /**
     * Engine-swap owners by id, sorted for a stable order, separate from the transfer owners.
     */
    private static final Map<String,GarageEngineTransferParticipant> ENGINE_OWNERS=new TreeMap<>();
    private record EngineComponentScope(EngineLease lease, String target) {}
    /**
     * Set only during one engine stage or publish call in EngineWork.component, and read by
     * enginePermit.
     */
    private static final ThreadLocal<EngineComponentScope> ENGINE_SCOPE=new ThreadLocal<>();

    public static boolean registerQualifiedEngine(GarageEngineTransferParticipant owner) {
        // Same window as registerQualified, but engine owners need engine API version 2 and plan
        // version 1 or higher.
        if(!installed||!STATES.isEmpty()||owner==null||!loadedOwners.contains(owner.id())||owner.engineApiVersion()!=2||owner.enginePlanVersion()<1||ENGINE_OWNERS.containsKey(owner.id())) return false;
        ENGINE_OWNERS.put(owner.id(),owner); return true;
    }

    /**
     * A car may change engine only inside component()'s scope for that target, while the lease
     * still holds with the frozen plan digest. COMMIT allows only the after engine, ROLLBACK only
     * the before engine, and an undecided transfer either one.
     */
    private static boolean enginePermit(AutomobileEntity car, Identifier target) {
        var scope=ENGINE_SCOPE.get(); if(scope==null||!scope.target().equals(target.toString())) return false;
        var lease=scope.lease();
        if (!lease.matchesPlan(car,lease.request.transaction(),lease.request.generation(),lease.frozen.exchange().frozenPlanDigest())) return false;
        var decision=lease.decisionFor(car,lease.request.transaction(),lease.request.generation());
        return decision==GarageTransferParticipant.Decision.COMMIT ? target.toString().equals(lease.request.afterEngine()) : decision==GarageTransferParticipant.Decision.ROLLBACK ? target.toString().equals(lease.request.beforeEngine()) : target.toString().equals(lease.request.beforeEngine())||target.toString().equals(lease.request.afterEngine());
    }

    private static Map<String,GarageEngineTransferParticipant> engineOwners(CompoundTag raw, GarageTransferJournal.Entry previous, ItemStack input) throws IOException {
        var ids=new TreeSet<>(required(raw,previous));
        // Custom data on the incoming engine item may only carry the one recognised battery key,
        // which adds its owner; any other key refuses the swap.
        var custom=input.get(DataComponents.CUSTOM_DATA); if(custom!=null) for(var key:custom.copyTag().keySet()) { if(key.equals("powerworks:traction_battery")) ids.add("powerworks"); else throw new IOException("Unsupported engine item payload"); }
        // Each required id must have a qualified engine owner, or the swap is refused naming that
        // id.
        var result=new TreeMap<String,GarageEngineTransferParticipant>(); for(var id:ids){ var owner=ENGINE_OWNERS.get(id); if(owner==null||owner.engineApiVersion()!=2||owner.enginePlanVersion()<1) throw new IOException("Qualified engine owner unavailable: "+id); result.put(id,owner); }
        return result;
    }
    public static boolean enginesAvailable() { return installed&&ENGINE_OWNERS.keySet().containsAll(loadedOwners); }

    /**
     * Result of prepareEngine: a status and reason, and the frozen plan only when READY.
     */
    public record EngineDraft(GarageService.Status status, GarageEngineTransferParticipant.Reason reason, GarageEnginePlan.Frozen frozen) {}

    /**
     * Builds and freezes an engine swap plan without journaling anything; confirmEngine later
     * executes the frozen draft.
     */
    public static EngineDraft prepareEngine(ServerPlayer actor, AutomobileEntity active, GarageStorage.Entry stored, int slot, ItemStack offered) throws IOException {
        var level=actor.level(); serverThread(level.getServer()); var state=state(level.getServer());
        if(state==null||state.failure||state.inTransfer||!enginesAvailable()||actorPending(state.server,actor.getUUID())) return new EngineDraft(GarageService.Status.INTEGRATION,GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA,null);
        // Exactly one of active and stored must be given; slot must be 0 to 35 and hold exactly
        // the offered stack with an empty cursor.
        if(active==null==(stored==null)||slot<0||slot>=36||offered==null||offered.isEmpty()||!GaragePlayerExchange.cursorEmpty(actor)||!ItemStack.matches(actor.getInventory().getItem(slot),offered)) return new EngineDraft(GarageService.Status.STALE,GarageEngineTransferParticipant.Reason.INVALID_INPUT,null);
        GarageStorage.Entry snapshot; GarageStorage.Entry priorReceipt; GarageCarrierMarker beforeMarker;
        if(active != null) {
            // An active car must be live, unblocked, owned by the actor and have no one browsing
            // its cargo.
            if(active.level()!=level||active.isRemoved()||level.getEntity(active.getUUID())!=active||GarageTransferAccess.blocked(active)||!active.getVehicleAccess().isOwner(actor.getUUID())||cargoBusy(level,active)) return new EngineDraft(GarageService.Status.PROTECTED,GarageEngineTransferParticipant.Reason.BUSY,null);
            var operating=GarageService.operatingStatus(active); if(operating!=GarageService.Status.READY) return new EngineDraft(operating,GarageEngineTransferParticipant.Reason.BUSY,null);
            snapshot=GarageStorage.snapshot(active,actor.getUUID()); priorReceipt=GarageStorage.get(level,actor.getUUID(),active.getUUID()); beforeMarker=active.garageCarrierMarker();
        } else {
            // A stored car must pass the stored tune checks, belong to the actor in this
            // dimension, be PARKED, unchanged, and not live anywhere in the level.
            if(!canStoredWheelTune(level,stored)||!stored.owner().equals(actor.getUUID())||!dimension(level).equals(stored.dimension())||stored.state()!=GarageStorage.State.PARKED||!stored.equals(GarageStorage.get(level,actor.getUUID(),stored.id()))||GarageStorage.uuidPresent(level,stored.id())) return new EngineDraft(GarageService.Status.PROTECTED,GarageEngineTransferParticipant.Reason.BUSY,null);
            snapshot=stored; priorReceipt=stored; beforeMarker=GarageCarrierMarker.readStored(stored.entity()).orElseThrow(()->new IOException("Stored engine marker invalid"));
        }
        // The marker must match admission's resolved image, active or stored as given, and the
        // car's chunk must be ready.
        var previous=state.latest.get(snapshot.id()); if(!state.admission.resolvedMatches(snapshot.id(),dimension(level),beforeMarker,active!=null)||!storageReady(level,chunk(snapshot.entity()))) return new EngineDraft(GarageService.Status.UNLOADED,GarageEngineTransferParticipant.Reason.BUSY,null);
        var factory=AutomobilityItems.AUTOMOBILE_ENGINE.require(); if(!offered.is(factory)||factory.getComponent(offered,level.registryAccess()).isEmpty()) return new EngineDraft(GarageService.Status.INVALID_PART,GarageEngineTransferParticipant.Reason.INVALID_INPUT,null);
        var newKey=offered.get(factory.dataComponent.require()); var oldId=Identifier.tryParse(snapshot.entity().getStringOr("engine","")); if(newKey==null||oldId==null) return new EngineDraft(GarageService.Status.INVALID_PART,GarageEngineTransferParticipant.Reason.INVALID_INPUT,null);
        // The current engine must resolve to a registered, non-empty engine.
        var oldKey=ResourceKey.create(AutomobileEngine.REGISTRY,oldId); if(level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY).get(oldKey).filter(holder->!holder.value().isEmpty()).isEmpty()) return new EngineDraft(GarageService.Status.INVALID_PART,GarageEngineTransferParticipant.Reason.UNSUPPORTED_ENGINE,null);
        // Generation follows the same one-past-latest rule as other transfers; the request records
        // old and new engine ids.
        long generation=previous==null?1L:Math.addExact(previous.request().generation(),1L); UUID tx=UUID.randomUUID(); var request=new GarageTransferParticipant.Request(tx,generation,GarageTransferParticipant.Operation.ENGINE_SWAP,actor.getUUID(),snapshot.id(),dimension(level),oldId.toString(),newKey.identifier().toString());
        var origin=active==null?GarageEngineTransferParticipant.Origin.STORED:GarageEngineTransferParticipant.Origin.ACTIVE; var er=new GarageEngineTransferParticipant.Request(request,origin);
        // The input bundles the car raw, offered item, a stack of the old engine and the slot;
        // owners are chosen from the raw and the offered item.
        var input=new GarageEngineTransferParticipant.Input(snapshot.entity(),offered,factory.createStack(oldKey),slot); var selected=engineOwners(snapshot.entity(),previous,offered);
        if(!GarageEnginePlan.supportedEngine(request.beforeEngine(),selected.keySet())||!GarageEnginePlan.supportedEngine(request.afterEngine(),selected.keySet())) return new EngineDraft(GarageService.Status.INTEGRATION,GarageEngineTransferParticipant.Reason.UNSUPPORTED_ENGINE,null);
        if(!GarageEnginePlan.canonicalInput(offered,factory.createStack(newKey),selected.keySet())) return new EngineDraft(GarageService.Status.INVALID_PART,GarageEngineTransferParticipant.Reason.UNSUPPORTED_DATA,null);
        // Every owner previews first; any verdict other than READY returns its reason.
        for(var owner:selected.values()){ var ready=owner.previewRaw(level,er,input); if(ready.verdict()!=GarageTransferParticipant.Verdict.READY) return new EngineDraft(GarageService.Status.INTEGRATION,ready.reason(),null); }
        // Each owner's plan is kept with its plan version so recovery can detect a version change.
        var plans=new TreeMap<String,GarageEnginePlan.Versioned>(); for(var row:selected.entrySet()){ var planning=row.getValue().planRaw(level,er,input); if(planning.verdict()!=GarageTransferParticipant.Verdict.READY||planning.plan()==null) return new EngineDraft(GarageService.Status.INTEGRATION,planning.reason(),null); plans.put(row.getKey(),new GarageEnginePlan.Versioned(row.getValue().enginePlanVersion(),planning.plan())); }
        // Returned items are merged from all plans, and the inventory exchange at the slot is
        // planned from a snapshot of the player's inventory.
        var returned=GarageEnginePlan.mergeReturned(input.canonicalReturnedBase(),plans); var plan=GarageBatchPlan.planEngineAtSlot(GarageBatchPlan.snapshot(actor.getInventory()),slot,offered,returned);
        if(!plan.ready()) return new EngineDraft(plan.status(),GarageEngineTransferParticipant.Reason.INVALID_INPUT,null);
        var afterRaw=GarageEnginePlan.mergeCar(snapshot.entity(),offered,plans); afterRaw.putString("engine",newKey.identifier().toString());
        // The after marker keeps the before kind, so an active car stays active and a stored one
        // stays stored; a receipt is rewritten only when one existed.
        var afterMarker=new GarageCarrierMarker(generation,tx,beforeMarker.kind()); afterMarker.write(afterRaw); var afterReceipt=priorReceipt==null?null:new GarageStorage.Entry(priorReceipt.id(),priorReceipt.owner(),priorReceipt.name(),priorReceipt.dimension(),priorReceipt.x(),priorReceipt.z(),priorReceipt.state(),afterRaw);
        var before=image(snapshot.id(),dimension(level),beforeMarker,snapshot.entity(),priorReceipt); var after=image(snapshot.id(),dimension(level),afterMarker,afterRaw,afterReceipt);
        GarageInventoryExchange.attach(request,before,after,GaragePlayerExchange.snapshot(actor),GaragePlayerExchange.snapshot(actor,plan.after()),GaragePlayerExchange.marker(actor));
        // The images, plans and returned items are frozen together for confirmEngine.
        return new EngineDraft(GarageService.Status.READY,GarageEngineTransferParticipant.Reason.NONE,GarageEnginePlan.freeze(level.registryAccess(),er,input,before,after,plans,returned));
    }

    public static GarageService.Status confirmEngine(ServerPlayer actor, GarageEnginePlan.Frozen frozen) throws IOException {
        var level=actor.level(); serverThread(level.getServer()); var state=state(level.getServer());
        // A draft from another actor or dimension, or any pending or failed state, is stale.
        if(state==null||state.inTransfer||state.failure||actorPending(state.server,actor.getUUID())||frozen==null||!frozen.request().transaction().actor().equals(actor.getUUID())||!frozen.request().transaction().dimension().equals(dimension(level))) return GarageService.Status.STALE;
        // The draft's generation must be exactly one past the latest entry and that entry must be
        // finalized, otherwise another transfer happened since the draft.
        var request=frozen.request().transaction(); var previous=state.latest.get(request.vehicle()); if(request.generation()!=(previous==null?1L:previous.request().generation()+1L)||previous!=null&&!previous.finalized()) return GarageService.Status.STALE;
        var entry=new GarageTransferJournal.Entry(request,GarageTransferParticipant.Decision.UNDECIDED,false,false,frozen.before(),frozen.after(),frozen.journalOwners(),Set.of());
        var checked=GarageEnginePlan.read(level.registryAccess(),entry); var selected=engineOwners(entity(entry.before()),previous,checked.input().actualIncomingSource());
        // The owner set is recomputed and must equal the frozen one.
        if(!selected.keySet().equals(checked.owners().keySet())) return GarageService.Status.INTEGRATION;
        var car=level.getEntity(request.vehicle()) instanceof AutomobileEntity found?found:null;
        // An active swap needs the live car idle, free of cargo browsers and within 8 blocks
        // (squared distance 64). A stored swap needs no live car and a receipt that still
        // qualifies.
        if(frozen.request().origin()==GarageEngineTransferParticipant.Origin.ACTIVE) { if(car==null||cargoBusy(level,car)||GarageService.operatingStatus(car)!=GarageService.Status.READY||car.distanceToSqr(actor)>64) return GarageService.Status.PROTECTED; }
        else if(car!=null||!canStoredWheelTune(level,receipt(entry.before()))) return GarageService.Status.STALE;
        if(!storageReady(level,chunk(entity(entry.before())))) return GarageService.Status.UNLOADED;
        // Execution runs with no recovery and no prior decision.
        return executeEngine(state,level,previous,entry,car,selected,false).status();
    }

    /**
     * Engine-swap fence; it pins the car's marker at construction and adds plan-digest matching to
     * the usual lease checks.
     */
    private static final class EngineLease implements GarageEngineTransferParticipant.EngineFence {
        final State state; final ServerLevel level; final AutomobileEntity car; final GarageTransferParticipant.Request request; final GarageCarrierMarker pinned; final GarageEnginePlan.Frozen frozen; final boolean recoveredDetached;
        EngineLease(State state, ServerLevel level, AutomobileEntity car, GarageEnginePlan.Frozen frozen, boolean recoveredDetached) { this.recoveredDetached=recoveredDetached; this.state=state; this.level=level; this.car=car; this.frozen=frozen; this.request=frozen.request().transaction(); this.pinned=car.garageCarrierMarker(); }
        public UUID transactionId() { return request.transaction(); }
        public long generation() { return request.generation(); }
        public boolean heldFor(AutomobileEntity actual, UUID tx, long gen) { return actual==car&&car.level()==level&&level.getServer()==state.server&&state.server.isSameThread()&&car.getUUID().equals(request.vehicle())&&car.garageCarrierMarker().equals(pinned)&&dimension(level).equals(request.dimension())&&request.transaction().equals(tx)&&request.generation()==gen&&state.admission.pending(request.vehicle()); }
        public boolean matchesPlan(AutomobileEntity actual, UUID tx, long gen, String digest) { return heldFor(actual,tx,gen)&&frozen.exchange().frozenPlanDigest().equals(digest); }
        public boolean intentDurableFor(AutomobileEntity actual, UUID tx, long gen) { var entry=state.latest.get(request.vehicle()); return heldFor(actual,tx,gen)&&entry!=null&&entry.request().equals(request); }
        public GarageTransferParticipant.Decision decisionFor(AutomobileEntity actual, UUID tx, long gen) { var entry=state.latest.get(request.vehicle()); return intentDurableFor(actual,tx,gen)?entry.decision():GarageTransferParticipant.Decision.UNDECIDED; }
    }

    private static Map<String,GarageTransferParticipant.Prepared> prepareEngineOwners(EngineLease lease, Map<String,GarageEngineTransferParticipant> owners, boolean recovery, GarageTransferParticipant.Decision decision) throws IOException {
        // Each owner's plan version must still match; a refused or altered preparation is closed
        // and aborts. Accepted handles are wrapped so capsule() reports the owner capsule built
        // from the frozen plan, while every other call goes straight to the owner.
        var result=new TreeMap<String,GarageTransferParticipant.Prepared>(); try { for(var row:owners.entrySet()) { var versioned=lease.frozen.owners().get(row.getKey()); if(versioned==null||versioned.version()!=row.getValue().enginePlanVersion()) throw new IOException("Engine owner plan version changed"); var preparation=recovery?row.getValue().recover(lease.frozen.request(),lease.car,lease,versioned.plan(),lease.frozen.exchange(),decision):row.getValue().prepare(lease.frozen.request(),lease.car,lease,versioned.plan(),lease.frozen.exchange()); if(preparation.verdict()!=GarageTransferParticipant.Verdict.READY||preparation.prepared()==null||!versioned.plan().equals(preparation.prepared().plan())) { if(preparation.prepared()!=null)try{preparation.prepared().closeLocal();}catch(Exception ignored){} throw new IOException("Engine owner lease refused: "+row.getKey()); } var delegate=preparation.prepared(); var id=row.getKey(); var version=versioned.version(); result.put(id,new GarageTransferParticipant.Prepared() { public CompoundTag capsule() { return GarageEnginePlan.ownerCapsule(lease.frozen,id,new GarageEnginePlan.Versioned(version,delegate.plan())); } public GarageTransferParticipant.Verdict validateBeforeApply(){return delegate.validateBeforeApply();} public GarageTransferParticipant.Verdict applyQuiet(){return delegate.applyQuiet();} public GarageTransferParticipant.Verdict validateApplied(){return delegate.validateApplied();} public GarageTransferParticipant.Verdict restoreQuiet(){return delegate.restoreQuiet();} public GarageTransferParticipant.Verdict publish(GarageTransferParticipant.Decision d){return delegate.publish(d);} public GarageTransferParticipant.Verdict closeLocal(){return delegate.closeLocal();} }); } return result; }
        catch (IOException|RuntimeException error){ for(var owner:result.values()){try{owner.closeLocal();}catch(Exception ignored){} } throw error; }
    }

    private static Result executeEngine(State state, ServerLevel level, GarageTransferJournal.Entry previous, GarageTransferJournal.Entry entry, AutomobileEntity car, Map<String,GarageEngineTransferParticipant> owners, boolean recovery) throws IOException {
        // As in execute, an undecided recovered entry is first journaled as ROLLBACK.
        if(recovery&&entry.decision()==GarageTransferParticipant.Decision.UNDECIDED) { var rollback=entry.decide(GarageTransferParticipant.Decision.ROLLBACK); state.journal.write(entry,rollback); state.observe(rollback); entry=rollback; }
        // The owner set must equal the frozen set and the vehicle must be held, otherwise recovery
        // is required and nothing changes.
        var frozen=GarageEnginePlan.read(level.registryAccess(),entry); var request=entry.request(); if(!owners.keySet().equals(frozen.owners().keySet())||!state.admission.hold(request.vehicle(),request.transaction())) return new Result(GarageService.Status.RECOVERY_REQUIRED,null);
        state.inTransfer=true; Map<String,GarageTransferParticipant.Prepared> prepared=Map.of(); try {
            // Recovery after a COMMIT starts from the after image; otherwise from the before
            // image.
            var selected=recovery&&entry.decision()==GarageTransferParticipant.Decision.COMMIT?entry.after():entry.before();
            // A given car must be the registered owned entity carrying the before marker, or the
            // after marker once the decision is COMMIT.
            if(car==null) car=materialize(level,request,entity(selected)); else if(car.level()!=level||car.isRemoved()||level.getEntity(request.vehicle())!=car||!car.getVehicleAccess().isOwner(request.actor())||!(car.garageCarrierMarker().equals(marker(entry.before()))||entry.decision()==GarageTransferParticipant.Decision.COMMIT&&car.garageCarrierMarker().equals(marker(entry.after())))) throw new IOException("Engine recovery carrier changed");
            // recoveredDetached marks a recovery that found no live car, which allows checkpoint
            // to re-add it.
            var lease=new EngineLease(state,level,car,frozen,recovery&&level.getEntity(request.vehicle())==null); prepared=prepareEngineOwners(lease,owners,recovery,entry.decision());
            var work=new EngineWork(state,level,entry,lease); var outcome=recovery?GarageTransferCoordinator.recover(state.journal.repository(),entry,work,prepared,state::observe):GarageTransferCoordinator.execute(state.journal.repository(),previous,entry,work,prepared,state::observe);
            // Once finalized the hold is released and any live car is re-admitted; otherwise the
            // hold stays only when this request is the latest durable entry.
            if(outcome.retained()!=null&&outcome.retained().finalized()) { state.admission.release(request.vehicle(),request.transaction()); if(level.getEntity(request.vehicle()) instanceof AutomobileEntity live) state.admission.admit(live,live.getUUID(),dimension(level),live.garageCarrierMarker()); } else { var latest=state.latest.get(request.vehicle()); if(latest==null||!latest.request().equals(request)) state.admission.release(request.vehicle(),request.transaction()); }
            if(outcome.status()==GarageTransferCoordinator.Status.RECOVERY_REQUIRED) disconnectPendingActor(state,request);
            // Unlike execute, a coordinator APPLIED stays APPLIED; ROLLED_BACK maps to
            // STORAGE_ERROR and anything else to RECOVERY_REQUIRED.
            return new Result(outcome.status()==GarageTransferCoordinator.Status.APPLIED?GarageService.Status.APPLIED:outcome.status()==GarageTransferCoordinator.Status.ROLLED_BACK?GarageService.Status.STORAGE_ERROR:GarageService.Status.RECOVERY_REQUIRED,level.getEntity(request.vehicle()) instanceof AutomobileEntity live?live:null);
        } catch(IOException|RuntimeException error){ for(var owner:prepared.values()){try{owner.closeLocal();}catch(Exception ignored){}} var latest=state.latest.get(request.vehicle()); if(latest==null||!latest.request().equals(request)) state.admission.release(request.vehicle(),request.transaction()); disconnectPendingActor(state,request); throw error; } finally { state.inTransfer=false; }
    }

    /**
     * Coordinator callbacks for an engine swap; the carrier stays the same instance throughout and
     * only its engine, owner data, receipt and the player's inventory change.
     */
    private static final class EngineWork implements GarageTransferCoordinator.CoreWork {
        final State state; final ServerLevel level; final GarageTransferJournal.Entry entry; final EngineLease lease;
        EngineWork(State state, ServerLevel level, GarageTransferJournal.Entry entry, EngineLease lease){this.state=state;this.level=level;this.entry=entry;this.lease=lease;}
        private ServerPlayer actor(){var player=state.server.getPlayerList().getPlayer(entry.request().actor());return player!=null&&player.level()==level?player:null;}
        /**
         * paid selects which inventory state is required; the actor must be online in this level.
         */
        private boolean inventory(boolean paid){try{return actor()!=null&&GaragePlayerExchange.state(actor(),entry)==(paid?GarageInventoryExchange.State.PAID:GarageInventoryExchange.State.UNPAID);}catch(IOException error){return false;}}
        private boolean receiptIs(CompoundTag image){try{return Objects.equals(receipt(image),GarageStorage.get(level,entry.request().actor(),entry.request().vehicle()));}catch(IOException error){return false;}}
        /**
         * The car must keep its UUID, level and owner, and any entity with its UUID must be this
         * car in this level while the before image is active. An active before also needs the car
         * live, unless recovery found it detached.
         */
        private boolean bound(){if(!lease.car.getUUID().equals(entry.request().vehicle())||lease.car.level()!=level||!lease.car.getVehicleAccess().isOwner(entry.request().actor()))return false;for(var world:state.server.getAllLevels()){var found=world.getEntity(entry.request().vehicle());if(found!=null&&(world!=level||!entry.before().getBooleanOr("active",false)||found!=lease.car))return false;}return !entry.before().getBooleanOr("active",false)||level.getEntity(entry.request().vehicle())==lease.car||lease.recoveredDetached&&level.getEntity(entry.request().vehicle())==null;}
        /**
         * owners chooses whether owner-prefixed data is compared too; pose, persistent keys and
         * opaque state always are.
         */
        private boolean rawIs(CompoundTag image, boolean owners){try{var actual=GarageStorage.snapshot(lease.car,entry.request().actor()).entity();var expected=entity(image);return bound()&&GarageEnginePlan.pose(actual).equals(GarageEnginePlan.pose(expected))&&persistentRaw(actual).equals(persistentRaw(expected))&&(!owners||ownerRaw(actual).equals(ownerRaw(expected)))&&GarageOpaqueState.presentExactly(actual,lease.car.garageOpaqueSnapshot());}catch(IOException|RuntimeException error){return false;}}
        /**
         * Stages or publishes the engine named by the before or after image. ENGINE_SCOPE is set
         * only around that one call so enginePermit grants it to this lease and target; a nested
         * call finds the scope taken and fails.
         */
        private boolean component(boolean after, boolean publish){try{var raw=entity(after?entry.after():entry.before());var id=Identifier.tryParse(raw.getStringOr("engine",""));if(id==null)return false;var target=level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY).get(ResourceKey.create(AutomobileEngine.REGISTRY,id)).orElse(null);if(target==null)return false;if(ENGINE_SCOPE.get()!=null)return false;ENGINE_SCOPE.set(new EngineComponentScope(lease,id.toString()));try{return publish?lease.car.garagePublishEngine(target):lease.car.garageStageEngine(target);}finally{ENGINE_SCOPE.remove();}}catch(IOException|RuntimeException error){return false;}}
        public boolean validateBefore(){return rawIs(entry.before(),true)&&receiptIs(entry.before())&&inventory(false);}
        /**
         * The before inventory is checkpointed between two validations; with an active before
         * image the saved chunks are also checked through Work.
         */
        public boolean checkpointBeforeIntent()throws IOException{if(actor()==null||!validateBefore()||!GaragePlayerExchange.checkpoint(actor(),entry,false)||!validateBefore())return false;return entry.before().getBooleanOr("active",false)?new Work(state,level,entry,new Lease(state,entry.request(),lease.car,level,lease.pinned,entity(entry.before()))).checkpointActiveImage(entry.before()):true;}
        /**
         * Staging only changes the engine, so validateStaged still expects the before receipt and
         * an unpaid inventory.
         */
        public boolean stageAfterQuiet(){return validateBefore()&&component(true,false);}public boolean validateStaged(){return rawIs(entry.after(),true)&&receiptIs(entry.before())&&inventory(false);}
        private boolean knownOwnerImage(){try{var raw=GarageStorage.snapshot(lease.car,entry.request().actor()).entity();for(var id:lease.frozen.owners().keySet()){var plan=lease.frozen.owners().get(id).plan();var now=GarageEnginePlan.projectCar(id,raw);if(!now.equals(plan.beforeCarOwner())&&!now.equals(plan.afterCarOwner()))return false;}return true;}catch(IOException|RuntimeException error){return false;}}
        /**
         * Either receipt and either raw (owner data not compared) are accepted so a retried step
         * still proceeds; the after engine is staged, the inventory applied, then any after
         * receipt written.
         */
        public boolean ensureAfterQuiet(){if(!receiptIs(entry.before())&&!receiptIs(entry.after())||!rawIs(entry.before(),false)&&!rawIs(entry.after(),false)||!component(true,false))return false;try{if(actor()==null||!GaragePlayerExchange.apply(actor(),entry))return false;var receipt=receipt(entry.after());if(receipt!=null)GarageStorage.write(level,receipt);return receiptIs(entry.after());}catch(IOException|RuntimeException error){return false;}}
        public boolean validateAfter(){return rawIs(entry.after(),true)&&receiptIs(entry.after())&&inventory(true);}
        /**
         * Rolling back restages the before engine, accepting the car's raw in either state.
         */
        public boolean ensureBeforeQuiet(){return receiptIs(entry.before())&&inventory(false)&&(rawIs(entry.before(),false)||rawIs(entry.after(),false))&&component(false,false);}
        /**
         * The resolved image's raw, receipt and inventory must match before the engine is
         * published; the car's marker then takes the resolved marker.
         */
        public boolean checkpoint()throws IOException{var current=state.latest.get(entry.request().vehicle());if(current==null||current.decision()==GarageTransferParticipant.Decision.UNDECIDED)return false;var commit=current.decision()==GarageTransferParticipant.Decision.COMMIT;var resolved=commit?entry.after():entry.before();if(!rawIs(resolved,true)||!receiptIs(resolved)||!inventory(commit)||!component(commit,true))return false;lease.car.garageCarrierMarker(marker(resolved));
            // A resolved active car missing from the level is re-added only when recovery found it
            // detached; otherwise the checkpoint fails.
            if(resolved.getBooleanOr("active",false)&&level.getEntity(entry.request().vehicle())==null){if(!lease.recoveredDetached)return false;try(var ignored=new Scope(lease.car,entry.request(),null,false,true,false)){if(!level.addFreshEntity(lease.car))return false;}}
            // The rest of the checkpoint reuses Work with a lease pinned to the resolved image.
            return new Work(state,level,entry,new Lease(state,entry.request(),lease.car,level,marker(resolved),entity(resolved))).checkpoint();}
    }
}
