/*
 * Projects vehicle headlights onto nearby block faces by building small quads on those faces and
 * drawing them full-bright with a per-vertex alpha. Each game tick, selectCars ranks beam-emitting
 * cars within 96 blocks, registers the chosen ones as projection sources and gives cars in the
 * FULL role a per-tick MainWork budget. submit runs for each rendered car: a CONE role goes to the
 * cone renderer, and a FULL role gets a SurfaceCache, either from ParkedRefresh or rebuilt by
 * collectSurfaces. It then turns that cache into intensity batches per texture atlas and emits
 * them. All state is static and shared between these calls. Caches are keyed weakly by entity and
 * the work budgets are keyed by entity id. beginFrame must run once per frame before submit,
 * because it advances the frame counters and forces roles to be chosen again.
 */
package io.github.sylavo.automobility.client.lighting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylavo.automobility.automobile.light.Mx5PopupGeometry;
import io.github.sylavo.automobility.automobile.light.Mx5VisualPose;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.client.vehicle.VehicleClientControls;
import io.github.sylavo.automobility.client.vehicle.VehicleLightQuality;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.AutomobileTerrainRevisions;
import io.github.sylavo.automobility.entity.render.AutomobileEntityRenderer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Experimental lit headlight projection decals, capped by the contributor scheduler. */
public final class VehicleHeadlightRenderer {
    /**
     * A car registered during the current selection, stored with the key and culling bounds it had
     * then. The weak reference lets the entity be collected while it is still listed.
     */
    private record ProjectionSource(
        WeakReference<AutomobileEntity> reference,
        VehicleProjectionPolicy.Key key,
        AABB bounds
    ) {
        /**
         * Returns null once the entity has been garbage collected, so every reader must check for
         * null.
         */
        AutomobileEntity car() {
            return reference.get();
        }
    }

    /**
     * Combines the entity id with the source identity and the light token. A change of frame model
     * or projection light mode gives a different key, which makes a registration made earlier stop
     * matching.
     */
    private static VehicleProjectionPolicy.Key projectionKey(AutomobileEntity car) {
        VehicleLightingPolicy.SourceKey k = sourceKey(car);
        return new VehicleProjectionPolicy.Key(car.getId(), k.identity(), k.lightToken());
    }

    /**
     * Picks the car that owns the main projection. A car the local player is driving wins first,
     * then any car the camera entity rides, and otherwise null. In both cases the car must be in
     * this level and not removed.
     */
    private static java.util.UUID mountedPrimary(Minecraft client, ClientLevel level) {
        if (client.player != null && client.player.getRootVehicle() instanceof AutomobileEntity car
            && car.level() == level && !car.isRemoved()
            && VehicleClientControls.isDriver(client, car)) {
            return car.getUUID();
        }
        Entity camera = client.getCameraEntity();
        if (camera != null && camera.getRootVehicle() instanceof AutomobileEntity car
            && car.level() == level && !car.isRemoved()) {
            return car.getUUID();
        }
        return null;
    }

    /**
     * Chooses LAMP, CONE or FULL roles at most once per presentation frame. beginFrame and
     * selectCars reset roleFrame to Long.MIN_VALUE, so the first call after either one recomputes
     * the roles and later calls in the same frame return at once.
     */
    private static void selectRoles(Minecraft client, ClientLevel level) {
        if (roleFrame == presentationFrame) return;
        roleFrame = presentationFrame;
        VehicleLightingView view = VehicleLightingView.capture(client);
        List<VehicleProjectionPolicy.Candidate> nearby = new ArrayList<>(ROLE_SOURCES.size());
        for (ProjectionSource item : ROLE_SOURCES) {
            AutomobileEntity car = item.car();
            // Drops sources whose entity was collected, changed level or was removed, or whose key
            // no longer matches because the frame or light mode changed since registration.
            if (car == null || car.level() != level || car.isRemoved()
                || !item.key().equals(projectionKey(car))) continue;
            // When no view is captured, every candidate is marked invisible and keeps a score of
            // zero.
            boolean visible = view != null && view.visible(item.bounds());
            double score = 0.0;
            if (view != null) score = view.score(item.bounds());
            // A car the view scores at zero still gets a small positive score that falls off with
            // squared distance. For example, a car 8 blocks away gets 0.05 / (16 + 64) = 0.000625,
            // so hidden cars still rank by nearness.
            if (score == 0.0 && view != null) {
                score = 0.05 / (16.0 + car.distanceToSqr(view.position()));
            }
            LivingEntity driver = car.getControllingPassenger();
            // Counts as driven only when the controlling passenger is alive and the car reports
            // that it is being driven by that passenger.
            boolean driven = driver != null && driver.isAlive() && car.isDriving(driver);
            nearby.add(new VehicleProjectionPolicy.Candidate(item.key(), score, visible, driven));
        }
        // The plan depends on the game tick, the quality sampled this tick, the graphics profile
        // and the mounted owner. It is stored in rolePlan for submit and for the snapshot
        // accessor.
        rolePlan = ROLE_SELECTOR.select(
            level.getGameTime(),
            selectedQuality,
            VehicleLightingView.graphics(client).profile(),
            mountedPrimary(client, level),
            nearby
        );
        // Orders the FULL cars as follows: the main identity first (rank 0), then cars in
        // priorityFull (rank 1), then the rest (rank 2). Ties are broken by ascending entity id.
        List<Integer> desired = rolePlan.roles().entrySet().stream()
            .filter(entry -> entry.getValue() == VehicleProjectionPolicy.Role.FULL)
            .sorted(Comparator.comparingInt(
                (Map.Entry<VehicleProjectionPolicy.Key, VehicleProjectionPolicy.Role> entry) -> {
                VehicleProjectionPolicy.Key key = entry.getKey();
                return key.identity().equals(rolePlan.mainIdentity()) ? 0
                    : rolePlan.priorityFull().contains(key) ? 1 : 2;
            }).thenComparingInt(entry -> entry.getKey().id()))
            .map(entry -> entry.getKey().id())
            .toList();
        // Passes the ordered FULL ids to the reservation step together with the per-car budgets.
        // The unused predicate lets that step tell budgets that have spent nothing this tick from
        // budgets that have.
        VehicleProjectionReservations.transferUnused(
            WORK, desired, MainWork::unused);
    }

    /**
     * Returns null after a level change or a model reload, until the next selection builds a new
     * plan.
     */
    public static VehicleProjectionPolicy.Plan projectionPlanSnapshot() {
        return rolePlan;
    }

    public static VehicleConeRenderer.Snapshot coneSnapshot() {
        return VehicleConeRenderer.snapshot();
    }
    /**
     * Beam reach in blocks for low and high beams. cullingBounds adds 4 more, so the body box
     * grows by 26 or 42 blocks on each side.
     */
    public static final double LOW_RANGE = 22.0;
    public static final double HIGH_RANGE = 38.0;
    /**
     * The discovery fan is 5 rows by 11 columns, which makes 55 rays.
     */
    private static final int FAN_RAYS = 55;
    private static final int MAX_BLOCKS = 1_536;
    /**
     * Limits how many blocks within 8 blocks of the lamp may use the finer 4x4 child patches.
     */
    private static final int MAX_NEAR_BLOCKS = 128;
    private static final int MAX_PATCHES = 7_680;
    private static final int MAX_TESTED_PATCHES = 46_080;
    /**
     * Caps the discovery ray counter at the 55 fan rays plus up to 1024 road-column rays, which
     * matches the column limit passed to HeadlightRoadFootprint.
     */
    private static final int MAX_DISCOVERY_RAYS = FAN_RAYS + 1_024;
    /**
     * One step of 8-bit alpha. Patches and vertices below this value are not drawn.
     */
    private static final float MIN_DRAW_INTENSITY = 1.0F / 255.0F;
    /**
     * Packed light with 0xF0 in both the block half and the sky half, which is maximum light, so
     * the decal ignores the world's lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Passed together with the face normal to HeadlightPatchMath.world whenever a patch corner is
     * moved into world space.
     */
    private static final double SURFACE_OFFSET = 0.0015;
    /**
     * Surface caches and atlas counts are held weakly per entity. Both are also pruned to the
     * selected ids on each selection and cleared on a level change or a model reload.
     */
    private static final Map<AutomobileEntity, SurfaceCache> CACHES = new WeakHashMap<>();
    private static final Map<AutomobileEntity, AtlasCapacity> ATLAS_CAPACITIES = new WeakHashMap<>();
    /**
     * The experimental switches are read once from system properties. The ones using parseBoolean
     * with "true" default to on. phasedParkedLights uses Boolean.getBoolean, so it defaults to
     * off.
     */
    private static final boolean PREPARED_ENABLED = Boolean.parseBoolean(System.getProperty("automobility.experimental.preparedLights", "true"));
    private static final boolean STABLE_ENGINE_PROJECTION = Boolean.parseBoolean(
        System.getProperty("automobility.experimental.stableEngineProjection", "true")
    );
    private static final boolean PERSISTENT_PARKED =
        Boolean.parseBoolean(System.getProperty("automobility.experimental.persistentParkedLights", "true"));
    /**
     * Each derived switch needs the one before it: the moving phase needs persistent parking, and
     * regional terrain needs the moving phase plus HeadlightTerrainCertificate.ENABLED.
     */
    private static final boolean MOVING_PHASE = PERSISTENT_PARKED
        && Boolean.parseBoolean(System.getProperty("automobility.experimental.movingDirtyPhase", "true"));
    private static final boolean REGIONAL_TERRAIN =
        MOVING_PHASE && HeadlightTerrainCertificate.ENABLED;
    /**
     * The phased path can only be on when the persistent path is off, so at most one parked
     * strategy is active.
     */
    private static final boolean PHASED_PARKED =
        !PERSISTENT_PARKED && Boolean.getBoolean("automobility.experimental.phasedParkedLights");
    private static final boolean PARKED_CACHE = PERSISTENT_PARKED || PHASED_PARKED;
    /**
     * Prepared intensity batches, looked up by car id together with the cache, beams and
     * refinement that produced them.
     */
    private static final HeadlightPreparedCache<Map<Identifier, LitBatch>> PREPARED =
        new HeadlightPreparedCache<>(32);
    /**
     * Counts patch requests refused because the visibility-ray quota was already used up. This
     * counter is reported only in preparedCacheSnapshot.
     */
    private static long exhaustedPatches;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Fractions of beam range where each beam is sampled for scoring. A 22-block low beam is
     * sampled at 4.4, 11 and 17.6 blocks ahead.
     */
    private static final double[] SCORE_SAMPLES = {0.2, 0.5, 0.8};
    /**
     * Subdivided quad geometry shared across cars and frames. selectGeneration ties it to the
     * current level and block model set.
     */
    private static final HeadlightGeometryCache<
        GeometryKey, QuadGeometry> GEOMETRY_CACHE =
        new HeadlightGeometryCache<>(4_096, 65_536);
    /**
     * Entity ids of the cars chosen by the latest selection. Caches, stamps and prepared batches
     * are pruned to this set.
     */
    private static final Set<Integer> SELECTED = new HashSet<>();
    private static final VehicleLightingPolicy.Scheduler SCHEDULER = new VehicleLightingPolicy.Scheduler();
    /**
     * Per-car work budgets. The map is cleared whenever the game tick changes, so every quota
     * counter covers exactly one tick.
     */
    private static final Map<Integer, MainWork> WORK = new HashMap<>();
    private static VehicleLightQuality selectedQuality = VehicleLightQuality.BALANCED;
    private static long workTick = Long.MIN_VALUE;
    private static int selectorEntityVisits;
    private static int selectorPoses;
    /**
     * Held weakly so that detecting a level change does not keep the old level alive.
     */
    private static WeakReference<ClientLevel> selectedLevel = new WeakReference<>(null);
    private static Object selectedModels;
    private static long selectedTick = Long.MIN_VALUE;
    private static long presentationFrame;
    private static long roleFrame = Long.MIN_VALUE;
    private static final VehicleProjectionPolicy.Selector ROLE_SELECTOR =
        new VehicleProjectionPolicy.Selector();
    private static final List<ProjectionSource> ROLE_SOURCES = new ArrayList<>();
    private static VehicleProjectionPolicy.Plan rolePlan;

    private VehicleHeadlightRenderer() {
    }

    /**
     * Each call starts a new presentation frame. A level change seen here drops the role state at
     * once, even before selectCars notices the new level.
     */
    public static void beginFrame() {
        presentationFrame++;
        roleFrame = Long.MIN_VALUE;
        VehicleConeRenderer.beginFrame();
        if (selectedLevel.get() != Minecraft.getInstance().level) {
            ROLE_SOURCES.clear();
            ROLE_SELECTOR.reset();
            rolePlan = null;
        }
        if (PARKED_CACHE) {
            ParkedRefresh.beginFrame();
        }
    }

    /**
     * Diagnostic text with the parked-cache switches and the ParkedRefresh counters.
     */
    public static String parkedRefreshSnapshot() {
        return "enabled=" + PARKED_CACHE
            + " persistent=" + PERSISTENT_PARKED
            + " phased=" + PHASED_PARKED
            + " " + ParkedRefresh.snapshot()
            + " stableEngineProjection=" + STABLE_ENGINE_PROJECTION
            + " movingDirtyPhase=" + MOVING_PHASE;
    }

    /**
     * Coarse culling box. A car without a beam uses only its own body. A low-beam car is inflated
     * by 26 blocks and a high-beam car by 42.
     */
    public static AABB cullingBounds(AutomobileEntity automobile) {
        AABB body = automobile.getBoundingBox();
        if (!automobile.getProjectionLightMode().emitsHeadlightBeam()) return body;
        double range = automobile.getProjectionLightMode() == VehicleLightMode.HIGH
            ? HIGH_RANGE
            : LOW_RANGE;
        return body.inflate(range + 4.0);
    }

    /**
     * Tighter box built from the beams in the interpolated render pose, with a 2-block margin plus
     * a further 3. When no render state is available, the coarse box from the other overload is
     * used.
     */
    public static AABB cullingBounds(AutomobileEntity automobile, float tickDelta) {
        if (!automobile.getProjectionLightMode().emitsHeadlightBeam()) return automobile.getBoundingBox();
        AABB fallback = cullingBounds(automobile);
        AutomobileEntityRenderer.State render = AutomobileEntityRenderer.headlightCullingState(
            automobile, tickDelta);
        if (render == null) return fallback;
        return HeadlightCullingBounds.enclose(automobile.getBoundingBox(), beams(render), 2.0, fallback)
            .inflate(3.0);
    }

    public static HeadlightGeometryCache.Snapshot geometryCacheSnapshot() {
        return GEOMETRY_CACHE.snapshot();
    }

    public static String preparedCacheSnapshot() {
        return "enabled=" + PREPARED_ENABLED + " " + PREPARED.snapshot()
            + " exhaustedPatches=" + exhaustedPatches;
    }

    /**
     * Per-tick totals of the work done, summed over all cars' budgets, used for diagnostics.
     */
    public record LightingWorkSnapshot(
        VehicleLightQuality quality,
        long tick,
        int activeCars,
        int selectorEntityVisits,
        int selectorPoses,
        int discoveryRays,
        int discoveryCandidateReservations,
        int blocks,
        int modelQuads,
        int testedPatches,
        int patches,
        int visibilityRays
    ) {}

    /**
     * Adds up the counters across cars. Detail budgets add only tested patches, patches and
     * visibility rays, because collectSurfaces charges the other counters only to the base budget.
     */
    public static LightingWorkSnapshot lightingWorkSnapshot() {
        int discovery = 0;
        int candidates = 0;
        int blocks = 0;
        int modelQuads = 0;
        int testedPatches = 0;
        int patches = 0;
        int visibilityRays = 0;
        for (MainWork work : WORK.values()) {
            discovery += work.discoveryRays;
            candidates += work.candidates;
            blocks += work.blocks;
            modelQuads += work.modelQuads;
            testedPatches += work.testedPatches;
            patches += work.patches;
            visibilityRays += work.visibilityRays;
            if (work.detail != null) {
                testedPatches += work.detail.testedPatches;
                patches += work.detail.patches;
                visibilityRays += work.detail.visibilityRays;
            }
        }
        return new LightingWorkSnapshot(
            selectedQuality, workTick, SELECTED.size(), selectorEntityVisits, selectorPoses,
            discovery, candidates, blocks, modelQuads, testedPatches, patches, visibilityRays);
    }

    /**
     * Draws one car's headlight projection for this frame. Each return below ends drawing for the
     * car, for reasons including no level, invisibility, an empty frame, a mode without a beam,
     * distance beyond 96 blocks (9216 squared), or the shadow pass.
     */
    public static void submit(
        AutomobileEntityRenderer.State state,
        PoseStack pose,
        SubmitNodeCollector submitter
    ) {
        AutomobileEntity car = state.automobile;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null || car == null || state.isInvisible || car.getFrame().isEmpty()
            || !car.getProjectionLightMode().emitsHeadlightBeam()
            || state.distanceToCameraSq > 9216.0) return;
        if (ComplementaryTemporalProjection.isShadowPass()) return;
        // Selection runs lazily from the first submit of each tick and only recomputes roles on
        // later calls in the same tick.
        selectCars(client, level);
        if (!SELECTED.contains(car.getId())) return;
        // With no plan the role defaults to LAMP, which returns right below, so nothing is
        // projected until a plan exists.
        VehicleProjectionPolicy.Role role = rolePlan == null
            ? VehicleProjectionPolicy.Role.LAMP : rolePlan.role(projectionKey(car));
        boolean registered = false;
        // The car must also be registered in this selection's sources. Otherwise a stale plan
        // entry could draw a car that was not chosen.
        for (ProjectionSource item : ROLE_SOURCES) {
            if (item.car() == car) {
                registered = true;
                break;
            }
        }
        if (!registered || role == VehicleProjectionPolicy.Role.LAMP) return;
        List<HeadlightBeam> beams = beams(state);
        if (beams.isEmpty()) return;
        if (role == VehicleProjectionPolicy.Role.CONE) {
            VehicleConeRenderer.submit(state, pose, submitter, beams);
            return;
        }
        // Refinement weight between 0 and 1 for child patches. Cars without a scheduler
        // contribution use 0, which keeps child patches tied to the parent field.
        VehicleLightingPolicy.Contribution contribution =
            SCHEDULER.contribution(car.getId());
        float refinement = contribution == null
            ? 0.0F
            : contribution.weight(
                VehicleLightingView.presentationTime(client));
        long tick = level.getGameTime();
        SurfaceCache cached = CACHES.get(car);
        // The topology number changes whenever the lit lamp layout changes, and a cache built
        // under another topology is rebuilt.
        int topology = topology(car.getFrame().model().modelId(),
            car.getEffectiveVehicleLightMode(), state.mx5VisualPose);
        cached = PERSISTENT_PARKED
            ? ParkedRefresh.persistentSurface(client, level, car, beams, tick, topology, cached)
            : PHASED_PARKED
            ? ParkedRefresh.surface(client, level, car, beams, tick, topology, cached)
            : legacySurfaces(client, level, car, beams, tick, topology, cached);
        // Null means no surfaces could be obtained this tick, for example when there is no budget
        // or the budget is spent, so nothing is drawn.
        if (cached == null) return;
        AtlasCapacity capacity = ATLAS_CAPACITIES.get(car);
        // Atlas counts are recounted only when the cache object changes. Each patch is added to a
        // batch at most once, so these counts are the exact array sizes LitBatch needs.
        if (capacity == null || capacity.source != cached) {
            Map<Identifier, Integer> counts = new HashMap<>();
            for (SurfacePatch patch : cached.patches) counts.merge(patch.atlas, 1, Integer::sum);
            capacity = new AtlasCapacity(cached, counts);
            ATLAS_CAPACITIES.put(car, capacity);
        }
        Map<Identifier, LitBatch> batches = PREPARED_ENABLED
            ? PREPARED.get(car.getId(), cached, beams, refinement)
            : null;
        // On a miss the batches are computed and stored, so the next frame with the same cache,
        // beams and refinement reuses them.
        if (batches == null) {
            batches = prepareBatches(cached, beams, refinement, capacity.counts);
            if (PREPARED_ENABLED) PREPARED.put(car.getId(), cached, beams, refinement, batches);
        }
        // The origin is taken once, and emit writes vertices relative to it, matching the pose the
        // renderer supplies.
        var origin = renderOrigin(state);
        for (var batch : batches.entrySet()) {
            LitBatch patches = batch.getValue();
            // One eyes-type submission per texture atlas.
            submitter.submitCustomGeometry(pose, RenderTypes.eyes(batch.getKey()),
                (transformed, buffer) -> emit(patches, origin, transformed, buffer));
        }
    }

    /**
     * Rebuilds when the cache belongs to an earlier tick or a different topology, so a car is
     * collected at most once per tick for the same topology. Without a budget that can still
     * rebuild, it returns null, and a stale cache is not shown.
     */
    private static SurfaceCache legacySurfaces(Minecraft client,
        ClientLevel level, AutomobileEntity car, List<HeadlightBeam> beams, long tick,
        int topology, SurfaceCache cached) {
        if (cached == null || cached.tick != tick
            || cached.topology != topology) {
            MainWork work = WORK.get(car.getId());
            if (work == null || !work.canRebuild()) return null;
            cached = PARKED_CACHE
                ? ParkedRefresh.collect(client, level, car, beams, tick, topology, work)
                : collectSurfaces(client, level, car, beams, tick, topology, work);
            CACHES.put(car, cached);
        }
        return cached;
    }

    /**
     * Computes the four corner intensities of each patch and files the patch under its atlas. A
     * patch is kept when at least one corner reaches MIN_DRAW_INTENSITY.
     */
    private static Map<Identifier, LitBatch> prepareBatches(
        SurfaceCache cached, List<HeadlightBeam> beams, float refinement,
        Map<Identifier, Integer> counts) {
        Map<Identifier, LitBatch> batches = new HashMap<>();
        // The parent memo is needed only below full weight, because at weight 1 intensityAt
        // returns the fine value before it ever consults the parent.
        Map<SurfacePatch, float[]> parentFields = refinement < 1.0F ? new IdentityHashMap<>() : null;
        Function<Identifier, LitBatch> factory =
            atlas -> new LitBatch(counts.get(atlas));
        for (SurfacePatch patch : cached.patches) {
            float intensity0 = intensityAt(patch, beams, 0, refinement, parentFields);
            float intensity1 = intensityAt(patch, beams, 1, refinement, parentFields);
            float intensity2 = intensityAt(patch, beams, 2, refinement, parentFields);
            float intensity3 = intensityAt(patch, beams, 3, refinement, parentFields);
            float strongest = Math.max(Math.max(intensity0, intensity1),
                Math.max(intensity2, intensity3));
            if (strongest >= MIN_DRAW_INTENSITY) {
                batches.computeIfAbsent(patch.atlas, factory).add(
                    patch, intensity0, intensity1, intensity2, intensity3);
            }
        }
        return Collections.unmodifiableMap(batches);
    }

    /**
     * Builds the beams for the interpolated render pose. Suspension bounce is scaled by 0.048 and
     * passed with the engine shake into the chassis matrix.
     */
    public static List<HeadlightBeam> beams(AutomobileEntityRenderer.State state) {
        AutomobileEntity car = state.automobile;
        float bounce = car.getSuspensionBounce(state.tickDelta) * 0.048F;
        float engineShake = HeadlightProjectionMotion.engineShake(car.engineRunning(), car.getTime(),
            state.tickDelta, STABLE_ENGINE_PROJECTION);
        Matrix4f chassis = HeadlightLampGeometry.chassis(
            state.verticalOffset, state.angularRotation, state.yaw,
            car.getWheels().model().radius(), bounce, engineShake
        );
        return beams(VehicleHeadlightLayout.forFrame(car.getFrame()), car.getFrame().model().modelId(), chassis, renderOrigin(state),
            car.getEffectiveVehicleLightMode(), state.mx5VisualPose);
    }

    /**
     * For MX5 frames, sets 0x100 and packs the left lamp's mode id in the low bits with the right
     * lamp's id shifted left by 3, because shift binds tighter than or. For example, left id 1 and
     * right id 2 give 0x100|1|16 = 273. Other frames use the plain mode id.
     */
    static int topology(Identifier frame, VehicleLightMode legacy,
        Mx5VisualPose pose) {
        return Mx5PopupGeometry.appliesTo(frame)
            ? 0x100 | pose.beamMode(true).id() | pose.beamMode(false).id() << 3
            : legacy.id();
    }

    /**
     * Makes one beam per lamp whose mode emits light. MX5 frames choose the mode per side from the
     * popup pose, where a negative lamp x counts as left.
     */
    static List<HeadlightBeam> beams(VehicleHeadlightLayout layout, Identifier frame,
        Matrix4f chassis, Vec3 renderOrigin, VehicleLightMode legacy,
        Mx5VisualPose popup) {
        boolean mx5 = Mx5PopupGeometry.appliesTo(frame);
        List<HeadlightBeam> beams = new ArrayList<>(2);
        for (Vec3 lamp : layout.lamps()) {
            boolean left = lamp.x < 0.0;
            VehicleLightMode mode = mx5 ? popup.beamMode(left) : legacy;
            if (!mode.emitsHeadlightBeam()) continue;
            boolean high = mode == VehicleLightMode.HIGH;
            // The forward vector is tilted by 2 degrees for high beam and 6 degrees for low beam
            // before the chassis transform.
            float dip = (float) Math.toRadians(high ? 2.0 : 6.0);
            Vec3 forward = new Vec3(chassis.transformDirection(new Vector3f(0, (float) Math.sin(dip), -(float) Math.cos(dip)))).normalize();
            Vec3 right = new Vec3(chassis.transformDirection(new Vector3f(1, 0, 0))).normalize();
            // right × forward gives an up axis perpendicular to both, so (forward, right, up)
            // forms the beam's frame.
            Vec3 up = right.cross(forward).normalize();
            // MX5 lamps are moved along the popup travel by its current progress before the
            // chassis transform.
            Vec3 local = mx5 ? Mx5PopupGeometry.position(lamp,
                popup.progress(left)) : lamp;
            Vec3 origin = new Vec3(chassis.transformPosition(local.toVector3f())).add(renderOrigin);
            // The two spreads are tan 21° ≈ 0.384 and tan 11° ≈ 0.194 for high beam, and tan 29° ≈
            // 0.554 and tan 16° ≈ 0.287 for low beam.
            beams.add(new HeadlightBeam(origin, forward, right, up,
                high ? HIGH_RANGE : LOW_RANGE,
                Math.tan(Math.toRadians(high ? 21.0 : 29.0)),
                Math.tan(Math.toRadians(high ? 11.0 : 16.0))
            ));
        }
        return beams;
    }

    private static Vec3 renderOrigin(AutomobileEntityRenderer.State state) {
        Vec3 origin = new Vec3(state.x, state.y, state.z);
        return state.passengerOffset == null ? origin : origin.add(state.passengerOffset);
    }

    /**
     * The light token is 31 times the model id's hash plus the projection mode id.
     */
    private static VehicleLightingPolicy.SourceKey sourceKey(AutomobileEntity car) {
        return new VehicleLightingPolicy.SourceKey(
            car.getUUID(), 31 * car.getFrame().model().modelId().hashCode() + car.getProjectionLightMode().id());
    }

    /**
     * Per-tick selection of which cars project light and with how much work. It returns early when
     * the level, tick and model set are unchanged, and then only refreshes roles.
     */
    private static void selectCars(Minecraft client, ClientLevel level) {
        long tick = level.getGameTime();
        Object models = client.getModelManager().getBlockStateModelSet();
        GEOMETRY_CACHE.selectGeneration(level, models);
        if (selectedLevel.get() == level && selectedTick == tick
            && selectedModels == models) {
            selectRoles(client, level);
            return;
        }
        // A new block model set within the same tick clears everything below. After that, this
        // tick ends with an empty selection, and cars return the next tick.
        boolean newLevel = selectedLevel.get() != level;
        boolean reloadedWithinTick = !newLevel
            && selectedTick == tick && selectedModels != models;
        // A level change or a model reload invalidates every cache built from the old world or
        // models.
        if (newLevel || selectedModels != models) {
            CACHES.clear();
            ATLAS_CAPACITIES.clear();
            PREPARED.clear();
            SCHEDULER.reset();
            ROLE_SELECTOR.reset();
            rolePlan = null;
            roleFrame = Long.MIN_VALUE;
            VehicleConeRenderer.invalidate();
        }
        // Budgets and the sampled quality are reset only on a new tick or level, so a reload
        // within a tick keeps the work already spent.
        if (newLevel || workTick != tick) {
            WORK.clear();
            workTick = tick;
            selectedQuality = VehicleLightingView.quality(client);
        }
        selectedLevel = new WeakReference<>(level);
        selectedModels = models;
        selectedTick = tick;
        SELECTED.clear();
        ROLE_SOURCES.clear();
        roleFrame = Long.MIN_VALUE;
        selectorPoses = 0;
        selectorEntityVisits = 0;
        if (reloadedWithinTick) return;
        VehicleLightingView view = VehicleLightingView.capture(client);
        if (view == null) return;
        Entity camera = client.getCameraEntity();
        Entity playerCar = camera == null ? null : camera.getRootVehicle();
        // Holds the best 32 broad candidates. The list is sorted after each add and the 33rd entry
        // is dropped. Order is by admission priority, then by descending score, then by ascending
        // id.
        List<BroadCandidate> candidates = new ArrayList<>(33);
        java.util.UUID mainProjectionOwner = mountedPrimary(client, level);
        Comparator<BroadCandidate> candidateOrder =
            Comparator.comparingInt((BroadCandidate candidate) -> {
                boolean mounted = mainProjectionOwner != null
                    && mainProjectionOwner.equals(candidate.car().getUUID());
                return VehicleProjectionPolicy.admissionPriority(
                    mounted,
                    candidate.car().getControllingPassenger() instanceof LivingEntity driver
                        && driver.isAlive() && candidate.car().isDriving(driver),
                    SCHEDULER.contribution(candidate.car().getId()) != null
                );
            })
            .thenComparing(Comparator.comparingDouble(
                BroadCandidate::score).reversed())
            .thenComparingInt(candidate -> candidate.car().getId());
        for (Entity entity : level.entitiesForRendering()) {
            selectorEntityVisits++;
            // Written as !(d < 9216) so that a NaN distance is rejected along with cars beyond 96
            // blocks.
            if (!(entity instanceof AutomobileEntity car) || car.isInvisible()
                || car.getFrame().isEmpty() || !car.getProjectionLightMode().emitsHeadlightBeam()
                || !(car.distanceToSqr(view.position()) < 9216.0)) continue;
            // Every in-range car with a beam is reported to the scheduler, even a car the view
            // then scores at zero.
            SCHEDULER.observeLive(tick, car.getId(), sourceKey(car));
            double score = view.score(cullingBounds(car));
            if (score <= 0.0) continue;
            // The car the camera rides gets its score multiplied by 1.5.
            candidates.add(new BroadCandidate(car, score * (car == playerCar ? 1.5 : 1.0)));
            candidates.sort(candidateOrder);
            if (candidates.size() > 32) {
                candidates.remove(32);
            }
        }
        // Second pass: each kept car is rescored from its actual beams. A car without a render
        // state keeps its broad score, and a car with no beams or an invisible beam box is
        // dropped.
        List<VehicleLightingPolicy.Candidate> weighted = new ArrayList<>(candidates.size());
        for (BroadCandidate broad : candidates) {
            selectorPoses++;
            AutomobileEntity car = broad.car();
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(
                !car.level().tickRateManager().isEntityFrozen(car));
            AutomobileEntityRenderer.State render =
                AutomobileEntityRenderer.headlightCullingState(car, partialTick);
            if (render == null) {
                weighted.add(new VehicleLightingPolicy.Candidate(
                    car.getId(), broad.score(), 1, sourceKey(car)));
                continue;
            }
            List<HeadlightBeam> beams = beams(render);
            if (beams.isEmpty()) continue;
            Vec3 origin = beams.getFirst().origin();
            AABB lampBox = new AABB(origin.x, origin.y, origin.z, origin.x, origin.y, origin.z);
            AABB actualBounds = HeadlightCullingBounds.enclose(lampBox, beams, 2.0, cullingBounds(car)).inflate(3.0);
            if (!view.visible(actualBounds)) continue;
            // The box score counts only a tenth. The remainder is the point score at 20, 50 and 80
            // percent of each beam's range, so two lamps add six samples.
            double score = view.score(actualBounds) * 0.1;
            for (HeadlightBeam beam : beams) {
                for (double fraction : SCORE_SAMPLES) {
                    score += view.pointScore(beam.origin().add(
                        beam.forward().scale(beam.range() * fraction)));
                }
            }
            weighted.add(new VehicleLightingPolicy.Candidate(
                car.getId(), score * (car == playerCar ? 1.5 : 1.0), 1, sourceKey(car)));
        }
        // The budget shape is always taken at HIGH quality here, whatever quality was sampled for
        // this tick.
        VehicleLightingPolicy.MainBudget budget =
            VehicleLightingPolicy.mainBudget(VehicleLightQuality.HIGH);
        for (VehicleLightingPolicy.Candidate item : weighted) SELECTED.add(item.id());
        for (BroadCandidate broad : candidates) {
            if (!SELECTED.contains(broad.car().getId())) continue;
            AutomobileEntity car = broad.car();
            float partialTick = client.getDeltaTracker()
                .getGameTimeDeltaPartialTick(!car.level().tickRateManager().isEntityFrozen(car));
            // Registers each selected car with its beam-tight culling bounds for role selection,
            // in broad-candidate order.
            ROLE_SOURCES.add(new ProjectionSource(
                new WeakReference<>(car),
                projectionKey(car),
                cullingBounds(car, partialTick)
            ));
        }
        // roleFrame was reset above, so this call rebuilds rolePlan and leaves it non-null for the
        // loop that follows.
        selectRoles(client, level);
        Set<Integer> desiredFull = new HashSet<>();
        for (var role : rolePlan.roles().entrySet()) {
            if (role.getValue() == VehicleProjectionPolicy.Role.FULL) {
                desiredFull.add(role.getKey().id());
            }
        }
        List<VehicleLightingPolicy.Candidate> full = weighted.stream()
            .filter(item -> desiredFull.contains(item.id())).toList();
        // If the budget allows no near blocks, the scheduler is given zero limits.
        boolean latest = budget.nearBlocks() > 0;
        List<VehicleLightingPolicy.Contribution> active = SCHEDULER.update(
            tick, latest ? budget.maxCars() : 0,
            latest ? budget.maxActiveCars() : 0,
            latest ? budget.maxActiveCars() : 0, full);
        Map<Integer, VehicleLightingPolicy.CoverageQuota> coverageQuotas =
            VehicleLightingPolicy.coverageQuotas(budget, full, active, tick + 0.5);
        // Creates the tick's budget only for FULL cars, and only if the car has none yet this
        // tick.
        for (VehicleLightingPolicy.Candidate item : full) {
            WORK.computeIfAbsent(item.id(), ignored ->
                new MainWork(coverageQuotas.get(item.id())));
        }
        // Drops caches of cars that left the selection, so a car that returns later starts from a
        // fresh collection.
        CACHES.keySet().removeIf(car -> !SELECTED.contains(car.getId()));
        ATLAS_CAPACITIES.keySet().removeIf(car -> !SELECTED.contains(car.getId()));
        PREPARED.retain(SELECTED);
    }

    /**
     * Finds lit surfaces for one car within its budget. The first beam casts a fan and a set of
     * road columns, the hits are expanded to nearby exposed blocks, and the faces of those blocks
     * are split into patches. Each patch is checked for a line of sight to the lamps.
     */
    private static SurfaceCache collectSurfaces(
        Minecraft client, ClientLevel level, AutomobileEntity car, List<HeadlightBeam> beams,
        long tick, int topology, MainWork work
    ) {
        if (work == null) return new SurfaceCache(tick, topology, List.of());
        // A fan can only be started with at least 55 discovery rays left. Otherwise an empty cache
        // is returned for this tick.
        if (work.quota.discoveryRays() - work.discoveryRays < FAN_RAYS) {
            return new SurfaceCache(tick, topology, List.of());
        }
        LinkedHashSet<BlockPos> hits = new LinkedHashSet<>();
        BlockFacts facts = new BlockFacts(level);
        HeadlightVisibilityCache visibility = new HeadlightVisibilityCache(level, car);
        HeadlightBeam representative = beams.getFirst();
        // Road columns get whatever ray budget remains after the fan, capped at 1024.
        List<HeadlightRoadFootprint.Column> columns = HeadlightRoadFootprint.columns(
            representative.origin().x, representative.origin().z,
            representative.forward().x, representative.forward().z,
            representative.right().x, representative.right().z,
            representative.range(), representative.horizontalTangent(),
            Math.max(0, Math.min(1024,
                work.quota.discoveryRays() - work.discoveryRays - FAN_RAYS)));
        if (FAN_RAYS + columns.size() > work.quota.discoveryRays() - work.discoveryRays) {
            return new SurfaceCache(tick, topology, List.of());
        }
        int discoveryRays = 0;
        // 11 columns across the horizontal spread and 5 rows across the vertical spread, each ray
        // reaching the full beam range.
        for (int row = -2; row <= 2; row++) for (int column = -5; column <= 5; column++) {
            Vec3 direction = representative.forward()
                .add(representative.right().scale(
                    column * representative.horizontalTangent() / 5.0))
                .add(representative.up().scale(
                    row * representative.verticalTangent() / 2.0)).normalize();
            addHit(level, visibility, representative.origin(), representative.origin().add(
                direction.scale(representative.range())), hits, work);
            discoveryRays++;
        }
        // Each column casts a vertical ray from 3 blocks above to 5 blocks below the beam's height
        // at that point, finding the ground under the beam footprint.
        for (HeadlightRoadFootprint.Column column : columns) {
            if (++discoveryRays > MAX_DISCOVERY_RAYS) break;
            double y = representative.origin().y
                + representative.forward().y * column.distance()
                + representative.right().y * column.across();
            Vec3 center = new Vec3(column.x() + 0.5, y, column.z() + 0.5);
            addHit(level, visibility, center.add(0, 3, 0), center.add(0, -5, 0),
                hits, work);
        }
        List<HeadlightSurfaceDiscovery.Cell> rayHits = new ArrayList<>(hits.size());
        for (BlockPos hit : hits)
            rayHits.add(new HeadlightSurfaceDiscovery.Cell(hit.getX(), hit.getY(), hit.getZ()));
        hits.clear();
        // Grows the ray hits into neighbouring exposed cells that the beams reach. It is capped at
        // 1536 blocks and 8192 candidates, or less if less budget remains.
        for (HeadlightSurfaceDiscovery.Cell cell : HeadlightSurfaceDiscovery.expand(rayHits, beams,
            cell -> exposedBlock(facts, new BlockPos(cell.x(), cell.y(), cell.z())),
            Math.min(MAX_BLOCKS, work.quota.blocks() - work.blocks),
            Math.min(8192,
                work.quota.candidates() - work.candidates))) {
            hits.add(new BlockPos(cell.x(), cell.y(), cell.z()));
        }
        // The whole candidate quota counts as spent after one expansion, so canRebuild reports
        // false for the rest of the tick.
        work.candidates = work.quota.candidates();
        List<SurfacePatch> patches = new ArrayList<>();
        List<BlockStateModelPart> parts = new ArrayList<>();
        RandomSource random = RandomSource.create();
        int testedPatches = 0;
        int nearBlocks = 0;
        scan: for (BlockPos pos : hits) {
            if (work.blocks >= work.quota.blocks()) break;
            work.blocks++;
            BlockFact fact = facts.at(pos);
            if (!fact.loaded) continue;
            BlockState state = fact.state;
            if (state.isAir() || !state.getFluidState().isEmpty()) continue;
            // Each quad is split into a 2x2 grid. Blocks whose centre is within 8 blocks of the
            // lamp (64 squared) can also use a 4x4 grid while the near-block allowance lasts.
            int divisions = 2;
            boolean refine = false;
            if (work.detail != null && nearBlocks < Math.min(MAX_NEAR_BLOCKS,
                work.detail.quota.nearBlocks()) && HeadlightPatchMath.blockCenterDistanceSquared(
                    pos.getX(), pos.getY(), pos.getZ(), representative.origin()) < 64.0) {
                refine = true;
                nearBlocks++;
            }
            int faces = facts.faceMask(pos, state);
            parts.clear();
            // The random source is seeded from the position seed, so repeated collections pick the
            // same model parts for a block.
            long seed = state.getSeed(pos);
            random.setSeed(seed);
            HeadlightStaticSurfaceScope.observeModel(client.getModelManager().getBlockStateModelSet().get(state),
                    level, state).collectParts(random, parts);
            for (BlockStateModelPart part : parts) {
                // Index -1 reads the quads that have no face direction. Indices 0 to 5 read face
                // quads, but only for faces set in the neighbour face mask.
                for (int directionIndex = -1; directionIndex < 6; directionIndex++) {
                    Direction direction = directionIndex < 0 ? null : DIRECTIONS[directionIndex];
                    if (directionIndex >= 0 && (faces & (1 << directionIndex)) == 0) continue;
                    for (BakedQuad quad : part.getQuads(direction)) {
                        if (work.modelQuads >= work.quota.modelQuads()) break scan;
                        work.modelQuads++;
                        if (quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) continue;
                        QuadGeometry geometry = geometry(state, seed, divisions, quad);
                        Vec3 normal = facingNormal(beams, pos, quad, geometry.normal);
                        if (normal == null) continue;
                        // Children are made only when the quad's UVs are affine, so interpolating
                        // the child UVs stays valid.
                        boolean refineUv = refine && HeadlightRefinement.affineUv(
                            UVPair.unpackU(quad.packedUV(0)), UVPair.unpackV(quad.packedUV(0)),
                            UVPair.unpackU(quad.packedUV(1)), UVPair.unpackV(quad.packedUV(1)),
                            UVPair.unpackU(quad.packedUV(2)), UVPair.unpackV(quad.packedUV(2)),
                            UVPair.unpackU(quad.packedUV(3)), UVPair.unpackV(quad.packedUV(3)));
                        QuadGeometry childGeometry = refineUv
                            ? geometry(state, seed, 4, quad) : null;
                        int tint = 0xFF_FF_FF;
                        if (quad.materialInfo().isTinted()) {
                            BlockTintSource source = client.getBlockColors().getTintSource(
                                state, quad.materialInfo().tintIndex());
                            if (source != null) tint = source.colorInWorld(state, level, pos);
                        }
                        // Every coarse cell costs one tested patch. The local 46080 limit and the
                        // tick quota both end the whole scan.
                        for (int row = 0; row < divisions; row++) for (int column = 0; column < divisions; column++) {
                            if (++testedPatches > MAX_TESTED_PATCHES
                                || work.testedPatches >= work.quota.testedPatches()) break scan;
                            work.testedPatches++;
                            SurfacePatch patch = patch(visibility, beams, pos, quad, normal, tint,
                                geometry.patches[row * divisions + column], work);
                            if (patch != null) work.patches++;
                            // When refinement fits the detail budget, the four child cells replace
                            // the coarse patch. Children are charged to the detail budget and
                            // point back to the coarse patch. A coarse patch is still charged to
                            // the base budget even when it is replaced.
                            if (childGeometry != null && work.detail != null
                                && work.detail.canRefine(beams.size())
                                && HeadlightRefinement.affine(
                                    geometry.patches[row * divisions + column])) {
                                for (int childRow = 0; childRow < 2; childRow++) {
                                    for (int childColumn = 0; childColumn < 2; childColumn++) {
                                        work.detail.testedPatches++;
                                        // Child index for cell (row, column) of the 2x2 grid
                                        // within the 4x4 grid. For example, row 1, column 0,
                                        // childRow 1, childColumn 1 gives (2+1)*4 + 0 + 1 = 13.
                                        SurfacePatch child = patch(visibility, beams, pos, quad,
                                            normal, tint, childGeometry.patches[
                                                (row * 2 + childRow) * 4 + column * 2 + childColumn],
                                            work.detail);
                                        if (child != null) {
                                            patches.add(child.refinedFrom(patch, childColumn, childRow));
                                            work.detail.patches++;
                                        }
                                    }
                                }
                            } else if (patch != null) {
                                patches.add(patch);
                            }
                            if (work.patches >= work.quota.patches()) break scan;
                        }
                    }
                }
            }
        }
        return new SurfaceCache(tick, topology, List.copyOf(patches));
    }

    /**
     * Each call spends one discovery ray even when nothing is hit. The linked set removes
     * duplicate hits and keeps the order in which blocks were found.
     */
    private static void addHit(ClientLevel level, HeadlightVisibilityCache visibility,
        Vec3 from, Vec3 to, Set<BlockPos> hits, MainWork work) {
        if (work.discoveryRays >= work.quota.discoveryRays()) return;
        work.discoveryRays++;
        BlockHitResult hit = visibility.clip(from, to);
        if (hit.getType() == HitResult.Type.BLOCK && hits.size() < MAX_BLOCKS
            && level.isLoaded(hit.getBlockPos())) {
            // Stored as an immutable copy so that a mutable position from the hit result cannot
            // change inside the set.
            hits.add(hit.getBlockPos().immutable());
        }
    }

    /**
     * A loaded block that is neither air nor fluid counts as exposed if it is not solid-render, or
     * if a loaded neighbour is not solid-render. Unloaded neighbours never make a block exposed.
     */
    private static boolean exposedBlock(BlockFacts facts, BlockPos pos) {
        BlockFact fact = facts.at(pos);
        if (!fact.loaded) return false;
        var state = fact.state;
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        if (!state.isSolidRender()) return true;
        for (Direction direction : DIRECTIONS) {
            BlockFact adjacent = facts.at(pos.relative(direction));
            if (adjacent.loaded && !adjacent.state.isSolidRender()) return true;
        }
        return false;
    }

    /**
     * Subdivides a quad into divisions² patches and caches the result by state identity, seed,
     * divisions and quad identity.
     */
    private static QuadGeometry geometry(
        BlockState state, long seed, int divisions, BakedQuad quad
    ) {
        GeometryKey key = new GeometryKey(state, seed, divisions, quad);
        QuadGeometry cached = GEOMETRY_CACHE.get(key);
        if (cached != null) return cached;
        // The face normal is (p1 - p0) × (p3 - p0), flipped if it points against the quad's
        // declared direction.
        Vec3 normal = new Vec3(quad.position1()).subtract(new Vec3(quad.position0()))
            .cross(new Vec3(quad.position3()).subtract(new Vec3(quad.position0()))).normalize();
        if (normal.dot(new Vec3(quad.direction().getUnitVec3f())) < 0.0) normal = normal.reverse();
        // A degenerate quad fails the length test and gets no patches. Its entry still enters the
        // cache with weight 1.
        HeadlightPatchGeometry[] values = normal.lengthSqr() < 0.5 ? new HeadlightPatchGeometry[0]
            : new HeadlightPatchGeometry[divisions * divisions];
        for (int y = 0; y < divisions && values.length > 0; y++) {
            for (int x = 0; x < divisions; x++) {
                values[y * divisions + x] = HeadlightPatchGeometry.create(
                    quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                    x, y, divisions);
            }
        }
        cached = new QuadGeometry(normal, values);
        GEOMETRY_CACHE.put(key, cached, 1 + values.length);
        return cached;
    }

    /**
     * Returns the normal if the quad's first corner faces at least one lamp origin, and null
     * otherwise. The whole quad is skipped when no lamp faces it.
     */
    private static Vec3 facingNormal(
        List<HeadlightBeam> beams, BlockPos pos, BakedQuad quad, Vec3 normal
    ) {
        if (normal.lengthSqr() < 0.5) return null;
        double x0 = HeadlightPatchMath.world(quad.position0().x(), pos.getX(), normal.x, SURFACE_OFFSET);
        double y0 = HeadlightPatchMath.world(quad.position0().y(), pos.getY(), normal.y, SURFACE_OFFSET);
        double z0 = HeadlightPatchMath.world(quad.position0().z(), pos.getZ(), normal.z, SURFACE_OFFSET);
        for (HeadlightBeam beam : beams) {
            if (HeadlightPatchMath.facing(x0, y0, z0, beam.origin(), normal) < 0.0) return normal;
        }
        return null;
    }

    /**
     * Builds one patch in world space and records which lamps can see its centre, one bit per beam
     * index. It returns null if no lamp does.
     */
    private static SurfacePatch patch(
        HeadlightVisibilityCache visibility, List<HeadlightBeam> beams, BlockPos pos, BakedQuad quad,
        Vec3 normal, int tint, HeadlightPatchGeometry geometry, MainWork work
    ) {
        if (PREPARED_ENABLED && work.visibilityRays >= work.quota.visibilityRays()) {
            exhaustedPatches++;
            return null;
        }
        double x0 = HeadlightPatchMath.world(geometry.x(0), pos.getX(), normal.x, SURFACE_OFFSET);
        double y0 = HeadlightPatchMath.world(geometry.y(0), pos.getY(), normal.y, SURFACE_OFFSET);
        double z0 = HeadlightPatchMath.world(geometry.z(0), pos.getZ(), normal.z, SURFACE_OFFSET);
        double x1 = HeadlightPatchMath.world(geometry.x(1), pos.getX(), normal.x, SURFACE_OFFSET);
        double y1 = HeadlightPatchMath.world(geometry.y(1), pos.getY(), normal.y, SURFACE_OFFSET);
        double z1 = HeadlightPatchMath.world(geometry.z(1), pos.getZ(), normal.z, SURFACE_OFFSET);
        double x2 = HeadlightPatchMath.world(geometry.x(2), pos.getX(), normal.x, SURFACE_OFFSET);
        double y2 = HeadlightPatchMath.world(geometry.y(2), pos.getY(), normal.y, SURFACE_OFFSET);
        double z2 = HeadlightPatchMath.world(geometry.z(2), pos.getZ(), normal.z, SURFACE_OFFSET);
        double x3 = HeadlightPatchMath.world(geometry.x(3), pos.getX(), normal.x, SURFACE_OFFSET);
        double y3 = HeadlightPatchMath.world(geometry.y(3), pos.getY(), normal.y, SURFACE_OFFSET);
        double z3 = HeadlightPatchMath.world(geometry.z(3), pos.getZ(), normal.z, SURFACE_OFFSET);
        double x = HeadlightPatchMath.center(x0, x1, x2, x3);
        double y = HeadlightPatchMath.center(y0, y1, y2, y3);
        double z = HeadlightPatchMath.center(z0, z1, z2, z3);
        Vec3 endpoint = null;
        int lamps = 0;
        for (int index = 0; index < beams.size(); index++) {
            if (PREPARED_ENABLED && work.visibilityRays >= work.quota.visibilityRays()) break;
            HeadlightBeam beam = beams.get(index);
            // A lamp is skipped only when all five sample points, the centre and the four corners,
            // fall below the draw threshold.
            if (patchBelowThreshold(beam, x, y, z, x0, y0, z0, x1, y1, z1,
                x2, y2, z2, x3, y3, z3)) continue;
            if (HeadlightPatchMath.facing(x, y, z, beam.origin(), normal) >= 0.0) continue;
            // Each lamp that survives the cheaper tests spends one visibility ray toward the patch
            // centre.
            if (work.visibilityRays >= work.quota.visibilityRays()) break;
            work.visibilityRays++;
            if (endpoint == null) endpoint = new Vec3(x, y, z);
            BlockHitResult control =
                visibility.clipOrNullOnTraversalMiss(beam.origin(), endpoint);
            // A null result means the traversal missed, so the lamp sees the patch.
            if (control != null && control.getType() != HitResult.Type.MISS
                && !(control.getLocation().distanceToSqr(endpoint) < 1.0e-4)) continue;
            lamps |= 1 << index;
        }
        if (lamps == 0) return null;
        HeadlightPatchGeometry.Uv uv = geometry.uv();
        // UVs are taken from the geometry when it already has them, and otherwise interpolated
        // from the quad's packed corner UVs.
        if (uv == null) {
            uv = geometry.uv(
                UVPair.unpackU(quad.packedUV(0)), UVPair.unpackV(quad.packedUV(0)),
                UVPair.unpackU(quad.packedUV(1)), UVPair.unpackV(quad.packedUV(1)),
                UVPair.unpackU(quad.packedUV(2)), UVPair.unpackV(quad.packedUV(2)),
                UVPair.unpackU(quad.packedUV(3)), UVPair.unpackV(quad.packedUV(3)));
        }
        return new SurfacePatch(quad.materialInfo().sprite().atlasLocation(),
            new Vec3[]{new Vec3(x0, y0, z0), new Vec3(x1, y1, z1),
                new Vec3(x2, y2, z2), new Vec3(x3, y3, z3)},
            uv.u(), uv.v(), normal, endpoint, tint, lamps);
    }

    /**
     * Brightest of the lamps that are both set in the patch's visible bits and allowed by the
     * mask, at one corner.
     */
    private static float rawIntensity(
        SurfacePatch patch, List<HeadlightBeam> beams, int vertex, int lampMask
    ) {
        float intensity = 0.0F;
        for (int index = 0; index < beams.size(); index++) {
            if ((patch.visibleLamps & lampMask & (1 << index)) == 0) continue;
            intensity = Math.max(intensity, beams.get(index).intensity(patch.vertices[vertex]));
        }
        return intensity;
    }

    /**
     * True only when every one of the five points is below the threshold, so a patch lit at one
     * corner is still tested.
     */
    static boolean patchBelowThreshold(
        HeadlightBeam beam,
        double centerX,
        double centerY,
        double centerZ,
        double x0,
        double y0,
        double z0,
        double x1,
        double y1,
        double z1,
        double x2,
        double y2,
        double z2,
        double x3,
        double y3,
        double z3
    ) {
        return beam.intensity(centerX, centerY, centerZ) < MIN_DRAW_INTENSITY
            && beam.intensity(x0, y0, z0) < MIN_DRAW_INTENSITY
            && beam.intensity(x1, y1, z1) < MIN_DRAW_INTENSITY
            && beam.intensity(x2, y2, z2) < MIN_DRAW_INTENSITY
            && beam.intensity(x3, y3, z3) < MIN_DRAW_INTENSITY;
    }

    /**
     * Coarse patches, and child patches at full weight, use their own intensity directly.
     */
    private static float intensityAt(
        SurfacePatch patch, List<HeadlightBeam> beams, int vertex, float weight,
        Map<SurfacePatch, float[]> parentFields
    ) {
        float fine = rawIntensity(patch, beams, vertex, patch.visibleLamps);
        if (patch.childColumn < 0 || weight >= 1.0F) return fine;
        SurfacePatch parent = patch.parent;
        // The parent is null when the coarse patch itself saw no lamp. The child then fades in
        // from zero as the weight rises.
        if (parent == null) return HeadlightRefinement.blend(0.0F, fine, weight);
        // Each parent's per-lamp corner intensities are computed once per preparation and shared
        // by its four children, stored as lamp index × 4 + corner.
        float[] field = parentFields.computeIfAbsent(parent, ignored -> {
            float[] values = new float[beams.size() * 4];
            for (int index = 0; index < beams.size(); index++) {
                for (int parentVertex = 0; parentVertex < 4; parentVertex++) {
                    values[index * 4 + parentVertex] = rawIntensity(
                        parent, beams, parentVertex, 1 << index);
                }
            }
            return values;
        });
        float v0 = 0.0F;
        float v1 = 0.0F;
        float v2 = 0.0F;
        float v3 = 0.0F;
        // Only lamps the child itself can see are taken from the parent field. The parent value is
        // interpolated at the child's corner and blended toward the fine value by the weight.
        for (int index = 0; index < beams.size(); index++) {
            if ((patch.visibleLamps & (1 << index)) == 0) continue;
            v0 = Math.max(v0, field[index * 4]);
            v1 = Math.max(v1, field[index * 4 + 1]);
            v2 = Math.max(v2, field[index * 4 + 2]);
            v3 = Math.max(v3, field[index * 4 + 3]);
        }
        return HeadlightRefinement.blend(HeadlightRefinement.child(
            v0, v1, v2, v3, patch.childColumn, patch.childRow, vertex), fine, weight);
    }

    /**
     * Writes four vertices per patch. The pose passes through the view layering and temporal
     * projection adjustments first.
     */
    private static void emit(LitBatch patches, Vec3 origin,
        PoseStack.Pose pose, VertexConsumer buffer) {
        Matrix4f transform = ComplementaryTemporalProjection.apply(
            HeadlightViewLayering.apply(pose.pose()));
        for (int p = 0; p < patches.size; p++) {
            SurfacePatch patch = patches.patches[p];
            int tint = patch.tint;
            int red = tint >> 16 & 0xFF;
            // Warms the tint by scaling green by 0.97 and blue by 0.88. Plain white 255,255,255
            // becomes 255,247,224.
            int green = (int) ((tint >> 8 & 0xFF) * 0.97);
            int blue = (int) ((tint & 0xFF) * 0.88);
            for (int vertex = 0; vertex < 4; vertex++) {
                float intensity = patches.intensities[p * 4 + vertex];
                // Alpha is the intensity times 255, clamped to 0..200. An intensity of 0.5 gives
                // 127, and 1.0 is capped at 200.
                int alpha = Math.min(200, Math.max(0, (int) (intensity * 255)));
                Vec3 point = patch.vertices[vertex];
                buffer.addVertex(transform, (float) (point.x - origin.x), (float) (point.y - origin.y), (float) (point.z - origin.z))
                    .setColor(red, green, blue, alpha)
                    .setUv(patch.u[vertex], patch.v[vertex])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                    .setNormal(pose, (float) patch.normal.x, (float) patch.normal.y, (float) patch.normal.z);
            }
        }
    }

    /**
     * A set of patches together with the tick and topology it was built for, which legacySurfaces
     * checks before reuse.
     */
    private record SurfaceCache(long tick, int topology, List<SurfacePatch> patches) {}

    /**
     * visibleLamps holds one bit per beam index. parent, childColumn and childRow are null, -1 and
     * -1 for coarse patches.
     */
    private record SurfacePatch(
        Identifier atlas, Vec3[] vertices, float[] u, float[] v, Vec3 normal,
        Vec3 center, int tint, int visibleLamps,
        SurfacePatch parent, int childColumn, int childRow
    ) {
        private SurfacePatch(Identifier atlas, Vec3[] vertices, float[] u, float[] v,
            Vec3 normal, Vec3 center, int tint, int visibleLamps) {
            this(atlas, vertices, u, v, normal, center, tint,
                visibleLamps, null, -1, -1);
        }

        /**
         * The copy shares the vertex and UV arrays and adds only the parent link and the cell
         * position.
         */
        private SurfacePatch refinedFrom(SurfacePatch parent, int column, int row) {
            return new SurfacePatch(atlas, vertices, u, v, normal, center,
                tint, visibleLamps, parent, column, row);
        }
    }

    private record AtlasCapacity(
        SurfaceCache source, Map<Identifier, Integer> counts
    ) {}

    private record BroadCandidate(AutomobileEntity car, double score) {}

    /**
     * Keeps surfaces of parked cars across ticks instead of rebuilding them every tick. A Stamp
     * records how each cache was built, an epoch counter goes up on world, model, terrain or
     * quality changes, and reuse is allowed only while these still match. There are two paths: a
     * persistent path keyed by HeadlightParkedCacheKey, and a phased path driven by
     * HeadlightRefreshPolicy.
     */
    private static final class ParkedRefresh {
        /**
         * What is known about one car's cache: its beams, the epoch, time and frame it was built
         * in, whether it was certified, its persistent key, its model bindings, the frame object
         * and any regional terrain certificate.
         */
        private record Stamp(
            SurfaceCache cache, List<HeadlightBeam> beams,
            long epoch, double time, long frame, boolean certified,
            HeadlightParkedCacheKey persistentKey,
                HeadlightDelegateBindings modelBindings,
            Object frameSource,
            HeadlightTerrainCertificate.Snapshot region
        ) {}

        private static final Map<AutomobileEntity, Stamp> stamps = new WeakHashMap<>();
        private static WeakReference<ClientLevel> world = new WeakReference<>(null);
        private static Object models;
        private static Object terrain;
        private static VehicleLightQuality quality;
        private static long terrainGeneration;
        private static long terrainRevision;
        private static long epoch;
        private static long serial;
        private static long firstTick = Long.MIN_VALUE;
        private static long lastEpochTick;
        private static long policyTick;
        private static long selectionTick = Long.MIN_VALUE;
        private static long plannedFrame = Long.MIN_VALUE;
        private static Object selectionModels;
        private static List<WeakReference<AutomobileEntity>> sources = List.of();
        private static HeadlightRefreshPolicy policy;
        private static HeadlightRefreshPolicy.Frame plan;
        private static Map<java.util.UUID, List<HeadlightBeam>> plannedBeams = Map.of();
        private static double frameTime;
        private static long frameEpoch;
        private static boolean warmed;
        private static int frameCollects;
        private static int maxWarmCollects;
        private static long collects;
        private static long reuses;
        private static long normalDue;
        private static long warmups;
        private static long forced;
        private static long legacy;
        private static long certifiedBuilds;
        private static long rejectedBuilds;
        private static long warmFrames;
        private static long warmMultiFrames;
        /**
         * At most 16 distinct rejection reasons are kept. Reasons already present keep counting
         * after the limit.
         */
        private static final Map<String, Long> rejections = new LinkedHashMap<>();
        private static final Map<java.util.UUID, String> firstIneligible = new LinkedHashMap<>();
        private static long persistentReuse;
        private static long persistentFallback;
        private static long delegateRevocations;
        private static long regionalCertified;
        private static long regionalComparisons;
        private static long regionalRejected;
        private static HeadlightMovingRefreshPolicy moving;
        /**
         * Cars with a collection in progress through the moving path, used to turn away nested
         * requests for the same car.
         */
        private static final Set<AutomobileEntity> movingCollecting =
            Collections.newSetFromMap(new WeakHashMap<>());

        /**
         * Folds the previous frame's collect count into the warm statistics, then starts a new
         * serial.
         */
        static void beginFrame() {
            if (warmed) {
                warmFrames++;
                maxWarmCollects = Math.max(maxWarmCollects, frameCollects);
                if (frameCollects > 1) warmMultiFrames++;
            }
            frameCollects = 0;
            warmed = false;
            serial++;
        }

        static String snapshot() {
            return "serial=" + serial
                + " collects=" + collects
                + " reuse=" + reuses
                + " normalDue=" + normalDue
                + " warmup=" + warmups
                + " forced=" + forced
                + " legacy=" + legacy
                + " certified=" + certifiedBuilds
                + " rejected=" + rejectedBuilds
                + " warmFrames=" + warmFrames
                + " maxWarmCollects=" + maxWarmCollects
                + " warmMultiFrames=" + warmMultiFrames
                + " rejections=" + rejections
                + " warmupWork=" + (policy == null ? "none" : policy.ledger().warmupSpent())
                + " firstRevocations=" + (policy == null ? "none" : policy.revocationSnapshot())
                + " firstIneligible=" + firstIneligible
                + " persistentReuse=" + persistentReuse
                + " persistentFallback=" + persistentFallback
                + " delegateRevocations=" + delegateRevocations
                + " regionalEnabled=" + REGIONAL_TERRAIN
                + " regionalCertified=" + regionalCertified
                + " regionalComparisons=" + regionalComparisons
                + " regionalRejected=" + regionalRejected
                + " " + (moving == null ? "movingPhase=inactive" : moving.snapshot());
        }

        /**
         * Returns the current epoch. A new level resets all parked state and raises the epoch. A
         * change of models, terrain object, terrain generation or revision, or sampled quality
         * also raises it and records the tick. incrementExact throws rather than wrap around.
         */
        private static long epoch(Minecraft client, ClientLevel level) {
            if (world.get() != level) {
                world = new WeakReference<>(level);
                stamps.clear();
                policy = null;
                plan = null;
                sources = List.of();
                firstTick = level.getGameTime();
                plannedFrame = Long.MIN_VALUE;
                selectionTick = Long.MIN_VALUE;
                terrain = null;
                models = null;
                quality = null;
                moving = null;
                epoch = Math.incrementExact(epoch);
            }
            Object currentModels = client.getModelManager().getBlockStateModelSet();
            AutomobileTerrainRevisions currentTerrain =
                level instanceof AutomobileTerrainRevisions.Source source
                    ? source.automobility$terrainRevisions() : null;
            long currentGeneration = currentTerrain == null ? -1L : currentTerrain.generation();
            long currentRevision = currentTerrain == null ? -1L : currentTerrain.revision();
            if (models != currentModels || terrain != currentTerrain
                || terrainGeneration != currentGeneration
                || terrainRevision != currentRevision
                || quality != selectedQuality) {
                models = currentModels;
                terrain = currentTerrain;
                terrainGeneration = currentGeneration;
                terrainRevision = currentRevision;
                quality = selectedQuality;
                lastEpochTick = level.getGameTime();
                epoch = Math.incrementExact(epoch);
            }
            return epoch;
        }

        /**
         * Only cars of exactly the base AutomobileEntity class can qualify, so subclasses are
         * always rebuilt.
         */
        private static boolean parked(AutomobileEntity car) {
            return HeadlightProjectionMotion.reuseCandidate(
                car.getClass() == AutomobileEntity.class, car.engineRunning(),
                car.isPassenger(), STABLE_ENGINE_PROJECTION && PERSISTENT_PARKED);
        }

        /**
         * Beams for the interpolated pose, or an empty list for cars that do not qualify or have
         * no render state.
         */
        private static List<HeadlightBeam> currentBeams(
            Minecraft client, AutomobileEntity car
        ) {
            if (!parked(car)) return List.of();
            float partialTick = client.getDeltaTracker()
                .getGameTimeDeltaPartialTick(!car.level().tickRateManager().isEntityFrozen(car));
            AutomobileEntityRenderer.State render =
                AutomobileEntityRenderer.headlightCullingState(car, partialTick);
            return render == null ? List.of() : beams(render);
        }

        /**
         * A cache counts as stable when terrain revisions exist and the car qualifies. The stamp
         * must describe this same cache and be certified, its model bindings must still hold, and
         * the beams must equal those recorded at build time.
         */
        private static boolean stable(
            AutomobileEntity car, SurfaceCache cached, Stamp stamp,
            List<HeadlightBeam> current
        ) {
            return terrain != null && parked(car)
                && !current.isEmpty() && stamp != null
                && stamp.cache == cached && stamp.certified
                && stamp.modelBindings.stillValid()
                && stamp.beams.equals(current);
        }

        /**
         * Drops a certified cache when the model delegates it was built against have changed. The
         * null it returns forces a rebuild.
         */
        private static SurfaceCache invalidateChangedDelegates(
            AutomobileEntity car, SurfaceCache cached
        ) {
            Stamp stamp = stamps.get(car);
            if (stamp == null || !stamp.certified || stamp.modelBindings.stillValid()) {
                return cached;
            }
            stamps.remove(car);
            CACHES.remove(car);
            delegateRevocations++;
            if (policy != null) {
                policy.revoke(car.getUUID(), "MODEL_DELEGATE_CHANGED");
            }
            return null;
        }

        /**
         * Persistent path. Checks run in this order: delegate check, reentrancy, epoch, selection
         * pruning, regional certificate, then persistent key reuse, then the moving-phase
         * decision, and finally a legacy rebuild.
         */
        static SurfaceCache persistentSurface(
            Minecraft client, ClientLevel level, AutomobileEntity car,
            List<HeadlightBeam> beams, long tick, int topology, SurfaceCache cached
        ) {
            cached = invalidateChangedDelegates(car, cached);
            if (MOVING_PHASE && movingCollecting.contains(car)) return null;
            long actualEpoch = epoch(client, level);
            // Runs once per selection. It prunes stamps of cars no longer selected and refreshes
            // the moving cohort.
            if (selectionTick != selectedTick || selectionModels != selectedModels) {
                stamps.keySet().removeIf(stale -> !SELECTED.contains(stale.getId()));
                selectionTick = selectedTick;
                selectionModels = selectedModels;
                if (MOVING_PHASE) ensureMovingCohort(level);
            }
            Stamp stamp = stamps.get(car);
            MainWork work = WORK.get(car.getId());
            VehicleLightingPolicy.CoverageQuota quota =
                work == null ? null : work.coverage;
            long comparisonEpoch = actualEpoch;
            // A valid regional certificate replaces the global epoch with the one stored in the
            // stamp, so epoch changes outside the lit region do not force a rebuild. An invalid
            // certificate drops the stamp and the cache.
            if (REGIONAL_TERRAIN && stamp != null && stamp.region != null) {
                HeadlightTerrainCertificate.Source source =
                    level instanceof HeadlightTerrainCertificate.Source value ? value : null;
                if (!stamp.region.valid(source, beams, models, terrain, selectedQuality)) {
                    regionalRejected++;
                    stamps.remove(car);
                    CACHES.remove(car);
                    cached = null;
                    stamp = null;
                    if (moving != null) moving.revoke(car.getUUID());
                    if (policy != null) {
                        policy.revoke(car.getUUID(), "LOCAL_TERRAIN_CERTIFICATE_CHANGED");
                    }
                } else {
                    comparisonEpoch = stamp.epoch;
                    if (actualEpoch != comparisonEpoch) regionalComparisons++;
                }
            }
            boolean live = client.level == level && car.level() == level
                && level.getClass() == ClientLevel.class
                && stable(car, cached, stamp, beams);
            // When the key still matches, the cache is reused without any work. The moving policy
            // is told about an exact reuse, or the car is revoked if its frame object changed.
            if (stamp != null && stamp.persistentKey != null
                && stamp.persistentKey.matches(
                    cached, beams, quota, comparisonEpoch, topology, live)) {
                if (MOVING_PHASE && moving != null) {
                    if (stamp.frameSource == car.getFrame()) {
                        moving.exact(car.getUUID(), cached, System.nanoTime(),
                            tick, work != null && work.unused());
                    } else {
                        moving.revoke(car.getUUID());
                    }
                }
                persistentReuse++;
                return cached;
            }
            if (MOVING_PHASE && moving != null) {
                HeadlightMovingRefreshPolicy.Decision decision =
                    movingDecision(client, level, car, beams, tick, topology,
                        cached, stamp, quota, comparisonEpoch, work);
                if (decision == HeadlightMovingRefreshPolicy.Decision.REUSE) return cached;
                // A REFRESH collects at once, outside the per-tick cache test in legacySurfaces.
                // The car stays marked for the whole collection.
                if (decision == HeadlightMovingRefreshPolicy.Decision.REFRESH) {
                    movingCollecting.add(car);
                    try {
                        SurfaceCache fresh = collect(client, level, car, beams, tick,
                            topology, work);
                        CACHES.put(car, fresh);
                        rememberMovingFresh(client, level, car, beams, tick,
                            topology, cached, fresh, quota);
                        return fresh;
                    } finally {
                        movingCollecting.remove(car);
                    }
                }
            }
            persistentFallback++;
            if (MOVING_PHASE && moving != null) {
                movingCollecting.add(car);
                try {
                    SurfaceCache fresh = legacySurfaces(client, level, car, beams, tick,
                        topology, cached);
                    rememberMovingFresh(client, level, car, beams, tick, topology,
                        cached, fresh, quota);
                    return fresh;
                } finally {
                    movingCollecting.remove(car);
                }
            }
            return legacySurfaces(client, level, car, beams, tick, topology, cached);
        }

        /**
         * Reports a fresh cache to the moving policy only when it is a new cache, built in the
         * same level this frame and tick, from the same frame object, and its persistent key
         * matches. Otherwise the car is revoked from the moving policy.
         */
        private static void rememberMovingFresh(
            Minecraft client, ClientLevel level, AutomobileEntity car,
            List<HeadlightBeam> beams, long tick, int topology, SurfaceCache previous,
            SurfaceCache fresh, VehicleLightingPolicy.CoverageQuota quota
        ) {
            HeadlightMovingRefreshPolicy active = moving;
            if (active == null) return;
            if (!HeadlightMovingRefreshPolicy.newCache(previous, fresh)
                || client.level != level || car.level() != level) {
                active.revoke(car.getUUID());
                return;
            }
            Stamp stamp = stamps.get(car);
            long actualEpoch = epoch(client, level);
            // epoch() can replace the moving policy on a level change, so a result meant for the
            // old policy is thrown away.
            if (moving != active) return;
            if (stamp == null || stamp.frame != serial || fresh.tick != tick
                || stamp.frameSource != car.getFrame()
                || stamp.persistentKey == null
                || !stamp.persistentKey.matches(fresh, beams, quota, actualEpoch,
                    topology, stable(car, fresh, stamp, beams))) {
                active.revoke(car.getUUID());
                return;
            }
            active.collected(car.getUUID(), fresh, System.nanoTime(), tick);
        }

        /**
         * The moving cohort is the selected cars' UUIDs in sorted order. With no cars or more than
         * 16, the moving phase is off. A new policy is made only when the set of owners changes.
         */
        private static void ensureMovingCohort(ClientLevel level) {
            ArrayList<java.util.UUID> owners = new ArrayList<>();
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof AutomobileEntity car
                    && SELECTED.contains(car.getId())) owners.add(car.getUUID());
            }
            owners.sort(java.util.UUID::compareTo);
            if (owners.isEmpty() || owners.size() > 16) {
                moving = null;
                return;
            }
            if (moving == null || !moving.owners().equals(owners)) {
                moving = new HeadlightMovingRefreshPolicy(owners);
            }
        }

        /**
         * Baseline means the stamp still describes a certified build of this cache for this frame
         * object, and the new pose stays within the bounds the moving policy allows from the
         * stamped beams.
         */
        private static HeadlightMovingRefreshPolicy.Decision movingDecision(
            Minecraft client, ClientLevel level, AutomobileEntity car,
            List<HeadlightBeam> beams, long tick, int topology, SurfaceCache cached,
            Stamp stamp, VehicleLightingPolicy.CoverageQuota quota, long epoch,
            MainWork work
        ) {
            boolean baseline = client.level == level && car.level() == level
                && level.getClass() == ClientLevel.class
                && terrain != null && parked(car) && stamp != null
                && stamp.cache == cached && stamp.certified
                && stamp.frameSource == car.getFrame()
                && stamp.modelBindings.stillValid() && stamp.persistentKey != null
                && stamp.persistentKey.matches(
                    cached, stamp.beams, quota, epoch, topology, true)
                && HeadlightMovingRefreshPolicy.boundedPose(stamp.beams, beams);
            return moving.dirty(car.getUUID(), cached, System.nanoTime(), tick,
                baseline, work != null && work.unused() && work.canRebuild());
        }

        /**
         * Plans the phased path once per frame serial. It rebuilds the weak source list when the
         * selection changes, gathers one input per car with a budget, and asks the policy for
         * decisions.
         */
        private static void prepare(Minecraft client, ClientLevel level) {
            long actualEpoch = epoch(client, level);
            if (plannedFrame == serial) return;
            plannedFrame = serial;
            frameEpoch = actualEpoch;
            frameTime = VehicleLightingView.presentationTime(client);
            plan = null;
            // The frame counts as warmed only 40 ticks after the policy was created and 80 ticks
            // after the level's first tick.
            warmed = policy != null && level.getGameTime() >= policyTick + 40L
                && level.getGameTime() >= firstTick + 80L;
            if (selectionTick != selectedTick || selectionModels != selectedModels) {
                ArrayList<WeakReference<AutomobileEntity>> nearby = new ArrayList<>();
                for (Entity entity : level.entitiesForRendering()) {
                    if (entity instanceof AutomobileEntity car
                        && SELECTED.contains(car.getId())) {
                        nearby.add(new WeakReference<>(car));
                    }
                }
                sources = List.copyOf(nearby);
                selectionTick = selectedTick;
                selectionModels = selectedModels;
            }
            stamps.keySet().removeIf(car -> !SELECTED.contains(car.getId()));
            ArrayList<HeadlightRefreshPolicy.Input> inputs = new ArrayList<>();
            HashMap<java.util.UUID, List<HeadlightBeam>> framePlanned = new HashMap<>();
            for (WeakReference<AutomobileEntity> ref : sources) {
                AutomobileEntity car = ref.get();
                if (car == null || !SELECTED.contains(car.getId())) continue;
                MainWork work = WORK.get(car.getId());
                if (work == null) continue;
                List<HeadlightBeam> beams = currentBeams(client, car);
                framePlanned.put(car.getUUID(), beams);
                SurfaceCache cached = CACHES.get(car);
                Stamp stamp = stamps.get(car);
                // A car with no cache is eligible if it qualifies and has beams. A car with a
                // cache must have a stable one.
                boolean eligible = cached == null
                    ? terrain != null && parked(car) && !beams.isEmpty()
                    : stable(car, cached, stamp, beams);
                // Records why a car was first found ineligible, for up to 32 cars, as diagnostics.
                if (!eligible && policy != null && !policy.isLegacy(car.getUUID())
                    && firstIneligible.size() < 32) {
                    firstIneligible.putIfAbsent(car.getUUID(),
                        "frame=" + serial
                            + " terrain=" + (terrain != null)
                            + " parked=" + parked(car)
                            + " empty=" + beams.isEmpty()
                            + " cache=" + (cached != null)
                            + " stamp=" + (stamp != null)
                            + " sameCache=" + (stamp != null && stamp.cache == cached)
                            + " cert=" + (stamp != null && stamp.certified)
                            + " sameBeams=" + (stamp != null && stamp.beams.equals(beams)));
                }
                VehicleLightingPolicy.CoverageQuota quota =
                    new VehicleLightingPolicy.CoverageQuota(work.quota, work.detail.quota);
                inputs.add(new HeadlightRefreshPolicy.Input(
                    car.getUUID(), eligible, cached != null,
                    cached, stamp == null ? -1L : stamp.epoch, actualEpoch,
                    stamp == null ? Double.NaN : stamp.time, work.canRebuild(), quota));
            }
            plannedBeams = Map.copyOf(framePlanned);
            // No policy is created until 40 ticks have passed since both the level start and the
            // last epoch change.
            if (policy == null && (level.getGameTime() < firstTick + 40L
                || level.getGameTime() < lastEpochTick + 40L)) return;
            if (policy == null && !inputs.isEmpty()) {
                HeadlightRefreshWork capacity =
                    HeadlightRefreshWork.of(VehicleLightingPolicy.mainBudget(VehicleLightQuality.HIGH));
                policy = new HeadlightRefreshPolicy(
                    inputs.stream().map(HeadlightRefreshPolicy.Input::owner)
                        .toList(), capacity, capacity);
                policyTick = level.getGameTime();
            }
            if (policy != null) {
                plan = policy.plan(serial, level.getGameTime(), frameTime, inputs);
            }
        }

        /**
         * Phased path. A cache stamped in this same frame with matching epoch, bindings, beams and
         * topology is returned first. Without a plan or a decision, the legacy rebuild is used.
         */
        static SurfaceCache surface(
            Minecraft client, ClientLevel level, AutomobileEntity car,
            List<HeadlightBeam> beams, long tick, int topology, SurfaceCache cached
        ) {
            cached = invalidateChangedDelegates(car, cached);
            prepare(client, level);
            long actualEpoch = epoch(client, level);
            Stamp stamp = stamps.get(car);
            if (stamp != null && stamp.cache == cached && stamp.frame == serial
                && stamp.epoch == actualEpoch && stamp.modelBindings.stillValid()
                && stamp.beams.equals(beams)
                && cached.topology == topology) {
                return cached;
            }
            if (plan == null) {
                legacy++;
                return legacySurfaces(client, level, car, beams, tick, topology, cached);
            }
            HeadlightRefreshPolicy.Decision d = plan.decisions().get(car.getUUID());
            // Reuse needs the epoch planned for this frame, beams equal to the planned ones, the
            // same topology and a stable cache.
            boolean eligible = d != null && !policy.isLegacy(car.getUUID()) && actualEpoch == frameEpoch
                && beams.equals(plannedBeams.get(car.getUUID()))
                && cached != null && cached.topology == topology
                && stable(car, cached, stamp, beams);
            double actualTime = VehicleLightingView.presentationTime(client);
            if (d != null && d.allowsReuse(serial, actualTime, cached,
                    actualEpoch, eligible && client.level == level)) {
                reuses++;
                return cached;
            }
            if (d == null || d.reason() == HeadlightRefreshPolicy.Reason.LEGACY
                || d.reason() == HeadlightRefreshPolicy.Reason.LEGACY_STICKY) {
                legacy++;
                return legacySurfaces(client, level, car, beams, tick, topology, cached);
            }
            boolean cold = d.reason() == HeadlightRefreshPolicy.Reason.NORMAL_COLD;
            // A rebuild is allowed only if time has not gone back, the tick and epoch match the
            // plan, and the decision's cache token is this cache. A cold start also needs an empty
            // cache and a qualifying car.
            boolean valid = client.level == level && Double.isFinite(actualTime)
                && actualTime >= plan.time() && level.getGameTime() == plan.tick()
                && actualEpoch == d.requiredEpoch() && d.cacheToken() == cached
                && beams.equals(plannedBeams.get(car.getUUID()))
                && (cold ? cached == null && terrain != null && parked(car) : eligible);
            // A REUSE_PHASE decision that got past allowsReuse is handled like a failed guard: the
            // car is revoked and rebuilt the legacy way.
            if (!valid || d.reason() == HeadlightRefreshPolicy.Reason.REUSE_PHASE) {
                policy.revoke(car.getUUID(), "ADAPTER_GUARD frame=" + serial
                    + " reason=" + d.reason() + " world=" + (client.level == level)
                    + " time=" + actualTime + " planTime=" + plan.time()
                    + " tick=" + level.getGameTime() + " planTick=" + plan.tick()
                    + " epoch=" + actualEpoch + " required=" + d.requiredEpoch()
                    + " cache=" + (d.cacheToken() == cached)
                    + " plannedBeams=" + beams.equals(plannedBeams.get(car.getUUID()))
                    + " eligible=" + eligible);
                legacy++;
                return legacySurfaces(client, level, car, beams, tick, topology, cached);
            }
            MainWork work;
            // Granted work is claimed against the ledger for this frame and epoch and gets its own
            // budget. Otherwise the car's regular per-tick budget is used.
            if (d.grant() != null) {
                if (!policy.ledger().claim(d.grant(), serial, actualEpoch)) {
                    policy.revoke(car.getUUID(), "CLAIM_FAILED");
                    legacy++;
                    return legacySurfaces(client, level, car, beams, tick, topology, cached);
                }
                work = new MainWork(d.grant().quota());
                if (d.reason() == HeadlightRefreshPolicy.Reason.WARMUP) warmups++;
                else forced++;
            } else {
                work = WORK.get(car.getId());
                normalDue++;
            }
            if (work == null || !work.canRebuild()) {
                policy.revoke(car.getUUID(), "WORK_UNAVAILABLE");
                legacy++;
                return legacySurfaces(client, level, car, beams, tick, topology, cached);
            }
            cached = collect(client, level, car, beams, tick, topology, work);
            CACHES.put(car, cached);
            return cached;
        }

        /**
         * Builds a surface cache and stamps it. For a qualifying car in a plain ClientLevel with
         * terrain revisions, the build runs inside a static-surface scope that records what it
         * read, and is then certified.
         */
        static SurfaceCache collect(
            Minecraft client, ClientLevel level, AutomobileEntity car,
            List<HeadlightBeam> beams, long tick, int topology, MainWork work
        ) {
            long before = epoch(client, level);
            double time = VehicleLightingView.presentationTime(client);
            HeadlightTerrainCertificate.Source terrainSource =
                REGIONAL_TERRAIN && level instanceof HeadlightTerrainCertificate.Source value
                    ? value : null;
            HeadlightTerrainCertificate.Snapshot region =
                REGIONAL_TERRAIN ? HeadlightTerrainCertificate.capture(
                    terrainSource, beams, models, terrain, selectedQuality) : null;
            // The scope checks loaded chunks and, when a region certificate was captured, whether
            // chunks belong to it.
            HeadlightStaticSurfaceScope scope =
                new HeadlightStaticSurfaceScope(
                    level::isLoaded,
                    region == null ? null : region::containsChunk);
            VehicleLightingPolicy.CoverageQuota quota = work.coverage;
            boolean unused = work.unused();
            if (parked(car) && level.getClass() == ClientLevel.class && terrain != null) {
                scope.enter(level);
                frameCollects++;
                collects++;
                SurfaceCache result;
                try {
                    result = collectSurfaces(client, level, car, beams, tick, topology, work);
                } finally {
                    // The scope is closed even if collection throws.
                    scope.exit();
                }
                scope.certifyModels(
                    state -> client.getModelManager().getBlockStateModelSet().get(state));
                HeadlightDelegateBindings modelBindings = scope.modelBindings();
                // Missing bindings mean the models changed during the build, so the result is
                // dropped and null is returned.
                if (modelBindings == null) {
                    stamps.remove(car);
                    CACHES.remove(car);
                    delegateRevocations++;
                    rejectedBuilds++;
                    if (policy != null) {
                        policy.revoke(car.getUUID(), "MODEL_CHANGED_DURING_COLLECT");
                    }
                    return null;
                }
                double finishTime = VehicleLightingView.presentationTime(client);
                // Certified only when the scope stayed valid and the level is unchanged. Time must
                // be finite and not go back, the tick and epoch must be the same as at the start,
                // and the car must still qualify with identical beams.
                boolean certified = scope.valid()
                    && client.level == level && Double.isFinite(time)
                    && finishTime >= time
                    && level.getGameTime() == tick && before == epoch(client, level)
                    && parked(car) && beams.equals(currentBeams(client, car));
                if (certified) certifiedBuilds++;
                else {
                    rejectedBuilds++;
                    if (rejections.size() < 16 || rejections.containsKey(scope.reason())) {
                        rejections.merge(scope.reason(), 1L, Long::sum);
                    }
                    if (policy != null) {
                        policy.revoke(car.getUUID(), "CERT_REJECT " + scope.reason());
                    }
                }
                // A persistent key is made only for a certified build that started from an
                // untouched budget with a coverage quota.
                HeadlightParkedCacheKey persistent = PERSISTENT_PARKED && certified
                    && unused && quota != null
                    ? new HeadlightParkedCacheKey(result, beams, quota, before, topology) : null;
                // The region certificate is kept only if the build was certified, the local
                // envelope held, and the certificate still matches after the build.
                if (!certified || !scope.localEnvelopeValid()
                    || (region != null && !region.valid(
                        terrainSource, beams, models, terrain, selectedQuality))) {
                    region = null;
                }
                if (region != null) regionalCertified++;
                stamps.put(car, new Stamp(result, List.copyOf(beams), before, time, serial, certified,
                    persistent, certified ? modelBindings : HeadlightDelegateBindings.EMPTY,
                    car.getFrame(), region));
                return result;
            }
            // Cars that do not qualify are collected without a scope and stamped as uncertified,
            // so they are never reused.
            frameCollects++;
            collects++;
            SurfaceCache result = collectSurfaces(client, level, car, beams, tick, topology, work);
            stamps.put(car, new Stamp(result, List.copyOf(beams), before, time, serial, false, null,
                HeadlightDelegateBindings.EMPTY, car.getFrame(), null));
            return result;
        }
    }

    /**
     * Work budget and counters for one tick. A car's budget made from a coverage quota carries a
     * nested detail budget for child patches. The detail budget is made from a plain quota and has
     * neither a detail budget nor coverage of its own.
     */
    private static final class MainWork {
        private final VehicleLightingPolicy.MainQuota quota;
        private final MainWork detail;
        private final VehicleLightingPolicy.CoverageQuota coverage;
        private int discoveryRays;
        private int candidates;
        private int blocks;
        private int modelQuads;
        private int testedPatches;
        private int patches;
        private int visibilityRays;
        private MainWork(VehicleLightingPolicy.MainQuota quota) {
            this.quota = quota; detail = null; coverage = null;
        }

        private MainWork(VehicleLightingPolicy.CoverageQuota coverage) {
            this.coverage = coverage;
            this.quota = coverage.base();
            this.detail = new MainWork(coverage.detail());
        }
        /**
         * True only when no counter in this budget, or in its detail budget, has moved this tick.
         */
        private boolean unused() {
            return discoveryRays == 0 && candidates == 0 && blocks == 0
                && modelQuads == 0 && testedPatches == 0 && patches == 0
                && visibilityRays == 0 && (detail == null || detail.unused());
        }

        /**
         * Asks HeadlightRefinement whether the remaining detail quotas can pay for replacing one
         * coarse patch when this many lamps observe it.
         */
        private boolean canRefine(int observers) {
            return HeadlightRefinement.canReplace(
                quota.testedPatches() - testedPatches,
                quota.patches() - patches,
                quota.visibilityRays() - visibilityRays,
                observers);
        }

        /**
         * Every counter must be under its quota. The discovery quota must also leave more than 55
         * rays, enough for a full fan.
         */
        private boolean canRebuild() {
            return quota.discoveryRays() - discoveryRays > FAN_RAYS
                && candidates < quota.candidates()
                && blocks < quota.blocks()
                && modelQuads < quota.modelQuads()
                && testedPatches < quota.testedPatches()
                && patches < quota.patches()
                && visibilityRays < quota.visibilityRays();
        }
    }

    /**
     * Patches for one atlas together with four corner intensities each, stored at index patch × 4
     * + corner. The capacity comes from AtlasCapacity and is never grown.
     */
    private static final class LitBatch {
        private final SurfacePatch[] patches;
        private final float[] intensities;
        private int size;

        private LitBatch(int capacity) {
            patches = new SurfacePatch[capacity];
            intensities = new float[capacity * 4];
        }

        private void add(SurfacePatch patch, float i0, float i1, float i2, float i3) {
            patches[size] = patch;
            int index = size++ * 4;
            intensities[index] = i0;
            intensities[index + 1] = i1;
            intensities[index + 2] = i2;
            intensities[index + 3] = i3;
        }

    }

    private record QuadGeometry(Vec3 normal, HeadlightPatchGeometry[] patches) {}

    /**
     * Matches by identity of the block state and the quad, not by equals. hashCode uses
     * identityHashCode so it agrees with that.
     */
    private record GeometryKey(BlockState state, long seed, int divisions, BakedQuad quad) {
        @Override
        public boolean equals(Object other) {
            return other instanceof GeometryKey key
                && state == key.state && seed == key.seed
                && divisions == key.divisions && quad == key.quad;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(state);
            result = 31 * result + Long.hashCode(seed);
            result = 31 * result + divisions;
            return 31 * result + System.identityHashCode(quad);
        }
    }

    /**
     * The state is null when the position is not loaded.
     */
    private record BlockFact(boolean loaded, BlockState state) {}

    /**
     * Block lookups memoized for one collection, keyed by packed position. After 32768 entries new
     * lookups are no longer stored but are still answered, and each is reported to the scope
     * again.
     */
    private static final class BlockFacts {
        private static final int MAX_ENTRIES = 32_768;
        private final ClientLevel level;
        private final Long2ObjectOpenHashMap<BlockFact> entries = new Long2ObjectOpenHashMap<>();
        private BlockFacts(ClientLevel level) { this.level = level; }

        private BlockFact at(BlockPos pos) {
            long key = pos.asLong();
            BlockFact fact = entries.get(key);
            if (fact != null) return fact;
            boolean loaded = level.isLoaded(pos);
            fact = new BlockFact(loaded, loaded ? level.getBlockState(pos) : null);
            HeadlightStaticSurfaceScope.observe(level, pos, fact.state);
            if (entries.size() < MAX_ENTRIES) entries.put(key, fact);
            return fact;
        }

        /**
         * Sets bit i for Direction i when the neighbour is unloaded or the face should be rendered
         * against it. An unloaded neighbour therefore leaves the face open to lighting.
         */
        private int faceMask(BlockPos pos, BlockState state) {
            int mask = 0;
            for (int index = 0; index < DIRECTIONS.length; index++) {
                Direction direction = DIRECTIONS[index];
                BlockFact adjacent = at(pos.relative(direction));
                if (!adjacent.loaded || Block.shouldRenderFace(state, adjacent.state, direction)) {
                    mask |= 1 << index;
                }
            }
            return mask;
        }
    }
}
