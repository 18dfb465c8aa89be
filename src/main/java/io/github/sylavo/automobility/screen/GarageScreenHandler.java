/*
 * Runs the garage or assembler menu, in which a player picks one of their nearby cars, a parked
 * vehicle or a catalog prefab and swaps its engine or wheels, parks, deploys, assembles or starts
 * a test drive. On the server, open gathers the choices into an OpeningData record, which
 * STREAM_CODEC sends to the client, and both sides build the same slots and DataSlots from it.
 * After each broadcast the server recomputes every action reason, part count and status ordinal
 * and pushes them through the DataSlots, which the client getters such as actionAvailability,
 * engineOptions and exchangeSummary decode. Button presses reach clickMenuButton, which either
 * stages parts in the display container or commits a change and then calls finish or reopens a
 * fresh menu. Per-player selection memory and an open rate limit live in static weak maps guarded
 * by synchronized blocks.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.AutomobileData;
import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileStats;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.automobile.attachment.front.FrontAttachment;
import io.github.sylavo.automobility.automobile.attachment.rear.RearAttachment;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.sylavo.automobility.automobile.garage.GarageTransferAccess;
import io.github.sylavo.automobility.block.AutomobilityBlocks;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.GarageBatchPlan;
import io.github.sylavo.automobility.entity.GarageEnginePlan;
import io.github.sylavo.automobility.entity.GaragePlacementPolicy;
import io.github.sylavo.automobility.entity.GarageReturnPlacement;
import io.github.sylavo.automobility.entity.GarageService;
import io.github.sylavo.automobility.entity.GarageStorage;
import io.github.sylavo.automobility.entity.GarageTestDriveService;
import io.github.sylavo.automobility.entity.GarageTransferRuntime;
import io.github.sylavo.automobility.item.AutomobileItem;
import io.github.sylavo.automobility.item.AutomobilityItems;
import io.github.sylavo.automobility.item.NewVehicleContent;
import io.github.sylavo.automobility.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GarageScreenHandler extends AbstractContainerMenu {
    /**
     * Choice kinds, stored in the kind DataSlot. OpeningData only accepts LIVE, STORED and CATALOG
     * for a Choice, so NONE appears only in the slot, where it means nothing is selected.
     */
    public static final int LIVE = 0;
    public static final int STORED = 1;
    public static final int CATALOG = 2;
    public static final int NONE = 3;
    /**
     * MAX_CHOICES bounds the choice list in OpeningData and in decode, and also the
     * confirmedComponents cache. MAX_PART_OPTIONS bounds each engine and wheel id list, so 64
     * wheel buttons (200..263) never reach the physical engine range that starts at 300.
     */
    public static final int MAX_CHOICES = 128;
    public static final int MAX_PART_OPTIONS = 64;

    /**
     * The first five names are indices into the six-slot display container, and those five slots
     * are also menu slots 0..4. The player inventory then fills menu slots 5..40: 27 main slots,
     * so the hotbar starts at 5 + 27 = 32, and PLAYER_SLOT_END is the exclusive end at 41.
     * RETURNED_ENGINE is container index 5 but is added last, so it becomes menu slot 41, not slot
     * 5.
     */
    public static final int DISPLAY_FRAME = 0;
    public static final int DISPLAY_WHEEL = 1;
    public static final int DISPLAY_ENGINE = 2;
    public static final int PENDING_ENGINE = 3;
    public static final int PENDING_WHEEL = 4;
    public static final int RETURNED_ENGINE = 5;
    public static final int PLAYER_SLOT_START = 5;
    public static final int PLAYER_HOTBAR_START = 32;
    public static final int PLAYER_SLOT_END = 41;

    /**
     * Button id ranges that clickMenuButton decodes: catalog engine option i is 100 + i, wheel
     * option i is 200 + i, the engine in inventory slot s is 300 + s, vehicle choice i is 1000 + i
     * (at most 1127), and confirming engine revision r is 10000 + r. For example, wheel option 3
     * is sent as 203, and confirming revision 3 is sent as 10003.
     */
    public static final int ENGINE_ACTION_BASE = 100;
    public static final int WHEEL_ACTION_BASE = 200;
    public static final int VEHICLE_ACTION_BASE = 1000;
    public static final int PHYSICAL_ENGINE_ACTION_BASE = 300;
    public static final int ENGINE_CONFIRM_BASE = 10000;
    /**
     * Each Action's ordinal indexes actionReasons, so the enum order fixes which DataSlot carries
     * which action's reason on both sides.
     */
    public enum Action { APPLY, CANCEL, PARK, DEPLOY, ASSEMBLE, TEST_DRIVE }
    public record ActionAvailability(boolean enabled, GarageService.Status reason) {}
    public enum Part { FRAME, ENGINE, WHEELS }
    /**
     * A line of the exchange preview. count must be positive. available is either a non-negative
     * inventory count or -1, which exchangeLines and exchangeSummary use for credited parts. The
     * icon is copied and trimmed to a single item, and the accessors hand out copies, so callers
     * cannot change the stored stack or name.
     */
    public record ExchangeLine(Part part, ItemStack icon, Component name, int count, int available) {
        public ExchangeLine {
            if (count <= 0 || available < -1) throw new IllegalArgumentException("Invalid exchange counts");
            icon = icon.copy();
            icon.setCount(1);
            name = name.copy();
        }
        public ItemStack icon() { return icon.copy(); }
        public Component name() { return name.copy(); }
    }
    /**
     * The debit and credit lists are frozen with List.copyOf, so a summary cannot be changed after
     * it is built.
     */
    public record ExchangeSummary(List<ExchangeLine> debits, List<ExchangeLine> credits, GarageService.Status reason, boolean assembly, boolean creativeFree) {
        public ExchangeSummary {
            debits = List.copyOf(debits);
            credits = List.copyOf(credits);
        }
    }
    /**
     * A catalog assembly ingredient: the stack to show, how many of it the inventory holds, and
     * how many are needed.
     */
    public record Requirement(ItemStack icon, int available, int required) {
        public Requirement { icon = icon.copy(); }
        public ItemStack icon() { return icon.copy(); }
    }
    /**
     * A selectable engine or wheel. The shorter constructor infers the part from the button id:
     * anything below 200 is treated as an engine. For button ids 300..335, name() appends a
     * 1-based inventory slot label, so button 305 shows slot 6.
     */
    public record PartOption(Identifier id, int buttonId, ItemStack icon, int available, int required, boolean installed, boolean selected, boolean enabled, GarageService.Status reason, Part part) {
        public PartOption { icon = icon.copy(); }
        public PartOption(Identifier id, int buttonId, ItemStack icon, int available, int required, boolean installed, boolean selected, boolean enabled, GarageService.Status reason) {
            this(id, buttonId, icon, available, required, installed, selected, enabled, reason, buttonId < WHEEL_ACTION_BASE ? Part.ENGINE : Part.WHEELS);
        }
        public ItemStack icon() { return icon.copy(); }
        public ItemStack template() { return icon(); }
        public int actionId() { return buttonId; }
        public Component name() {
            return Component.translatable((part == Part.ENGINE ? "engine." : "wheel.") + id.getNamespace() + "." + id.getPath())
                    .append(buttonId >= PHYSICAL_ENGINE_ACTION_BASE && buttonId < PHYSICAL_ENGINE_ACTION_BASE + 36 ? Component.translatable("garage.automobility.engine_source_slot", buttonId - PHYSICAL_ENGINE_ACTION_BASE + 1) : Component.empty());
        }
    }
    /**
     * The shorter constructor gives an option with an empty frame id, no components and empty
     * front and rear attachments.
     */
    public record VehicleOption(UUID id, int buttonId, Component name, int kind, ItemStack frameIcon, boolean selected, boolean owned, Identifier frameId, GarageService.Components components, RearAttachmentType<?> rearAttachment, FrontAttachmentType<?> frontAttachment) {
        public VehicleOption { frameIcon = frameIcon.copy(); }
        public VehicleOption(UUID id, int buttonId, Component name, int kind, ItemStack frameIcon, boolean selected, boolean owned) {
            this(id, buttonId, name, kind, frameIcon, selected, owned, Automobility.rl("empty"), null, RearAttachmentType.EMPTY, FrontAttachmentType.EMPTY);
        }
        public ItemStack frameIcon() { return frameIcon.copy(); }
        public int actionId() { return buttonId; }
    }
    /**
     * The last owned (live or stored) choice id, the last catalog choice id, and which of the two
     * modes was active. Remembering both ids lets switching modes restore each side.
     */
    private record Memory(UUID owned, UUID catalog, boolean catalogMode) {}
    /**
     * Caches one read of a stored entry. components is null when the entry is missing, its
     * metadata cannot be read, or it is DEPLOYED. drivingMode falls back to 0.
     */
    private record StoredSelection(GarageStorage.Entry entry, GarageService.Components components, int drivingMode) {}
    /**
     * Until a predicate is installed, every player is rejected, and open shows the client_required
     * message.
     */
    private static Predicate<Player> clientCompatibility = player -> false;
    public static void setClientCompatibility(Predicate<Player> predicate) {
        clientCompatibility = Objects.requireNonNull(predicate);
    }
    /**
     * The game time of each player's last normal open, used for a 10-tick rate limit. Weak keys
     * let the entries go once a Player object is no longer referenced elsewhere.
     */
    private static final Map<Player, Long> LAST_OPEN = new WeakHashMap<>();
    /**
     * The per-player Memory that open and selectFirst use to restore the last selection.
     */
    private static final Map<Player, Memory> LAST_SELECTION = new WeakHashMap<>();
    private final Level level;
    private final Player owner;
    private final OpeningData opening;
    /**
     * Holds frame, wheel and engine display stacks, pending engine and wheel stacks, and the
     * returned engine. Pending slots being non-empty is what hasPendingChanges means.
     */
    private final SimpleContainer display = new SimpleContainer(6);
    /**
     * The DataSlots below are synced to the client by index. status holds a Status ordinal,
     * selected holds an index into opening.choices() or -1, catalog is 1 in catalog mode, mode
     * holds a driving mode id, and requiredCount holds the wheel count for the frame.
     */
    private final DataSlot status = DataSlot.standalone();
    private final DataSlot selected = DataSlot.standalone();
    private final DataSlot kind = DataSlot.standalone();
    private final DataSlot catalog = DataSlot.standalone();
    private final DataSlot mode = DataSlot.standalone();
    private final DataSlot requiredCount = DataSlot.standalone();
    /**
     * Option id lists, parallel to the count and reason DataSlot lists. Index i of each list
     * describes option button base + i.
     */
    private final List<Identifier> engineIds;
    private final List<Identifier> wheelIds;
    private final List<DataSlot> engineCounts = new ArrayList<>();
    private final List<DataSlot> engineReasons = new ArrayList<>();
    private final List<DataSlot> wheelCounts = new ArrayList<>();
    private final List<DataSlot> wheelReasons = new ArrayList<>();
    /**
     * One reason slot per Action, plus three recipe counts in frame, engine, wheel order, which
     * exchangeLines and assemblyRequirements read back by index.
     */
    private final List<DataSlot> actionReasons = new ArrayList<>();
    private final List<DataSlot> recipeCounts = new ArrayList<>();
    /**
     * Server-side cache of stored entries read during this menu's life, capped at 32 in select.
     */
    private final Map<UUID, StoredSelection> storedSelections = new HashMap<>();
    /**
     * The last complete components seen for each choice id, shown in selectionOptions for choices
     * that are not selected. Capped at MAX_CHOICES entries.
     */
    private final Map<UUID, GarageService.Components> confirmedComponents = new HashMap<>();
    /**
     * The server snapshot of the selected vehicle's components, taken when it was selected or
     * after a commit. Comparing it with the car's current components yields STALE. It is null when
     * nothing resolved.
     */
    private GarageService.Components expected;
    private GarageStorage.Entry stored;
    /**
     * engineSource holds inventory slot + 1, with 0 meaning no physical engine is chosen.
     * engineRevision is the prepared draft's revision, which the client echoes back in the confirm
     * button id.
     */
    private final DataSlot engineSource = DataSlot.standalone();
    private final DataSlot engineRevision = DataSlot.standalone();
    private final DataSlot engineOwnerReason = DataSlot.standalone();
    private final List<DataSlot> physicalEngineReasons = new ArrayList<>();
    /**
     * The frozen plan from prepareEngine. nextEngineRevision only counts up during this menu's
     * life, so a confirm carrying an older revision no longer matches engineRevision.
     */
    private GarageEnginePlan.Frozen engineDraft;
    private int nextEngineRevision;
    /**
     * closed is set in removed and stops status refreshes. committing is set while a commit runs,
     * so a nested click is refused and broadcastChanges does not recompute in the middle of a
     * commit.
     */
    private boolean closed;
    private boolean committing;
    /**
     * A result that overrides the computed status until game time feedbackUntil.
     */
    private GarageService.Status feedback;
    private long feedbackUntil;
    /**
     * Placement probe cache: placementClear is the last result for probedParts and is reused until
     * nextPlacementCheck. Long.MIN_VALUE forces the next call to probe.
     */
    private long nextPlacementCheck = Long.MIN_VALUE;
    private GarageService.Components probedParts;
    private boolean placementClear;

    /**
     * Client and server run this constructor with the same OpeningData, so slots and DataSlots are
     * added in the same order and with the same counts. That matters because both are synced by
     * index. Only the server picks the initial selection. The client learns it through the
     * selected, kind and catalog slots.
     */
    public GarageScreenHandler(int id, Inventory playerInventory, OpeningData data) {
        super(Automobility.GARAGE_SCREEN.require(), id);
        this.owner = playerInventory.player;
        this.level = this.owner.level();
        this.opening = data;
        // The client uses the id lists the server sent, so its option indices match the server's.
        // An empty list, as from the shorter OpeningData constructors, falls back to this side's
        // registry.
        this.engineIds = data.engineIds().isEmpty() ? optionIds(this.level, true) : data.engineIds();
        this.wheelIds = data.wheelIds().isEmpty() ? optionIds(this.level, false) : data.wheelIds();
        // Menu slots 0..4 show frame, wheel, engine, pending engine and pending wheel, and the
        // player cannot take from them.
        for (int i = 0; i < 5; i++) addSlot(new GarageReadonlySlot(display, i));
        // Main inventory indices 9..35, laid out in a 9-column grid 18 pixels apart from x 426, y
        // 228. Inventory index col + row * 9 + 9 gives row 1, column 2 as index 20.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col + row * 9 + 9, 426 + col * 18, 228 + row * 18));
        // The hotbar (inventory 0..8) sits one row below, at y 286, and becomes menu slots 32..40.
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 426 + col * 18, 286));
        addSlot(new GarageReadonlySlot(display, RETURNED_ENGINE));
        for (DataSlot slot : List.of(engineSource, engineRevision, engineOwnerReason)) addDataSlot(slot);
        // One reason slot per inventory slot 0..35, read by engineOptions to enable each physical
        // engine.
        for (int i = 0; i < 36; i++) {
            DataSlot slot = DataSlot.standalone();
            physicalEngineReasons.add(slot);
            addDataSlot(slot);
        }
        for (DataSlot slot : List.of(status, selected, kind, catalog, mode, requiredCount))
            addDataSlot(slot);
        for (int i = 0; i < 3; i++) {
            DataSlot count = DataSlot.standalone();
            recipeCounts.add(count);
            addDataSlot(count);
        }
        // Action reasons start as PROTECTED, so every action button is disabled until the server
        // sends real values.
        for (Action action : Action.values()) {
            DataSlot slot = DataSlot.standalone();
            slot.set(GarageService.Status.PROTECTED.ordinal());
            actionReasons.add(slot);
            addDataSlot(slot);
        }
        addOptionSlots(engineIds, engineCounts, engineReasons);
        addOptionSlots(wheelIds, wheelCounts, wheelReasons);
        // Start with no selection. On the server, selectDesired below replaces these values.
        selected.set(-1);
        kind.set(NONE);
        if (!level.isClientSide()) selectDesired(data.desired(), data.catalogMode());
    }
    /**
     * Adds a count slot and a reason slot for each id, interleaved in id order. Reasons start at
     * MISSING_PARTS so options stay disabled until the first refresh.
     */
    private void addOptionSlots(List<Identifier> ids, List<DataSlot> counts, List<DataSlot> reasons) {
        for (Identifier ignored : ids) {
            DataSlot count = DataSlot.standalone();
            DataSlot reason = DataSlot.standalone();
            reason.set(GarageService.Status.MISSING_PARTS.ordinal());
            counts.add(count);
            reasons.add(reason);
            addDataSlot(count);
            addDataSlot(reason);
        }
    }
    /**
     * Lists registry entries whose part is not empty, sorted by their identifier text and capped
     * at 64. The fixed order keeps option index i, and so its button id, stable.
     */
    private static List<Identifier> optionIds(Level level, boolean engine) {
        return (engine
            ? level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY).listElements()
                .filter(ref -> !ref.value().isEmpty()).map(ref -> ref.unwrapKey().orElseThrow().identifier())
            : level.registryAccess().lookupOrThrow(AutomobileWheel.REGISTRY).listElements()
                .filter(ref -> !ref.value().isEmpty()).map(ref -> ref.unwrapKey().orElseThrow().identifier())
        ).sorted(Comparator.comparing(Identifier::toString)).limit(MAX_PART_OPTIONS).toList();
    }
    /**
     * Restores the mode from last time: if the player was in catalog mode, the remembered catalog
     * id is the desired one, otherwise the remembered owned id.
     */
    public static boolean open(Level level, BlockPos pos, Player player) {
        Memory memory;
        synchronized (LAST_SELECTION) { memory = LAST_SELECTION.get(player); }
        return open(level, pos, player, false,
            memory == null ? null : memory.catalogMode() ? memory.catalog() : memory.owned(),
            memory != null && memory.catalogMode());
    }
    private static boolean open(Level level, BlockPos pos, Player player,
                                boolean serverCommitReopen, UUID desired, boolean showCatalog) {
        return open(level, pos, player, serverCommitReopen, desired, showCatalog, false);
    }
    /**
     * Reopens the garage after a test drive. The player must be within 8 blocks (squared 64) of
     * the block center, and the car must exist, belong to the player, be within 6 blocks (squared
     * 36) of the garage and within 8 of the player. The open skips the rate limit. If the new menu
     * did not end up with that live car selected and valid, any garage menu is closed and false is
     * returned.
     */
    public static boolean openTestDriveReturn(ServerPlayer player, BlockPos pos,
                                              UUID desired, boolean resumeTuning) {
        if (desired == null || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64D
                || !(player.level().getEntity(desired) instanceof AutomobileEntity car)
                || !car.getVehicleAccess().isOwner(player.getUUID())
                || car.distanceToSqr(Vec3.atCenterOf(pos)) > 36D
                || car.distanceToSqr(player) > 64D) return false;
        if (!open(player.level(), pos, player, true, desired, false, resumeTuning)) return false;
        if (player.containerMenu instanceof GarageScreenHandler menu
                && desired.equals(menu.selectedChoiceId())
                && !menu.isCatalog() && !menu.isStored() && menu.stillValid(player))
            return true;
        if (player.containerMenu instanceof GarageScreenHandler) player.closeContainer();
        return false;
    }
    /**
     * Only the server builds choices. The client returns true at once. serverCommitReopen skips
     * the 10-tick rate limit so a commit can reopen straight away. resumeTuning is only carried
     * through to the client in OpeningData.
     */
    private static boolean open(Level level, BlockPos pos, Player player,
                                boolean serverCommitReopen, UUID desired,
                                boolean showCatalog, boolean resumeTuning) {
        if (level.isClientSide()) return true;
        if (!(level instanceof ServerLevel server) || !player.mayBuild() || player.isSpectator() || !level.mayInteract(player, pos))
            return false;
        if (!clientCompatibility.test(player)) {
            player.sendOverlayMessage(Component.translatable("garage.automobility.status.client_required"));
            return false;
        }
        // A second open within 10 ticks of the last is refused. A stored time later than now (game
        // time went backwards) does not block, because of the now >= previous check.
        if (!serverCommitReopen) synchronized (LAST_OPEN) {
            long now = level.getGameTime();
            Long previous = LAST_OPEN.get(player);
            if (previous != null && now >= previous && now - previous < 10L) return false;
            LAST_OPEN.put(player, now);
        }
        ArrayList<Choice> choices = new ArrayList<>();
        // The box search finds cars near the block, and the predicate keeps those within 6 blocks
        // of the block center that this player may configure, excluding decorative or dead ones.
        List<AutomobileEntity> cars = level.getEntitiesOfClass(AutomobileEntity.class, new AABB(pos).inflate(6D),
                car -> car.isAlive() && !car.isDecorative() && car.distanceToSqr(Vec3.atCenterOf(pos)) <= 36D
                    && car.getVehicleAccess().mayConfigure(player.getUUID()));
        // At most 32 live cars, with the desired one first, so it is never cut by the limit.
        for (AutomobileEntity car : boundedLiveChoices(cars, AutomobileEntity::getUUID, desired)) {
            choices.add(new Choice(car.getUUID(), GarageService.displayName(car), LIVE, -1,
                car.getVehicleDrivingMode().id(), car.getRearAttachmentType().id(),
                car.getFrontAttachmentType().id(),
                componentId(car.garageComponents(), Part.FRAME),
                componentId(car.garageComponents(), Part.WHEELS),
                componentId(car.garageComponents(), Part.ENGINE),
                car.getVehicleAccess().isOwner(player.getUUID())));
        }
        // storedCount is the full stored list size, used for the garage-full check, while only the
        // first 32 entries become choices. Entries whose id is already a live choice are skipped,
        // because OpeningData rejects duplicate ids. Missing NBT keys fall back to mode 0 and
        // empty ids.
        int storedCount;
        try {
            List<GarageStorage.Entry> entries = GarageStorage.list(server, player.getUUID());
            storedCount = entries.size();
            for (GarageStorage.Entry entry : entries.stream().limit(32).toList()) {
                if (choices.stream().noneMatch(c -> c.id().equals(entry.id()))) choices.add(new Choice(entry.id(),
                    Component.literal(entry.name()), STORED, -1,
                    entry.entity().getIntOr("vehicleDrivingMode", 0),
                    parseId(entry.entity().getCompoundOrEmpty("rearAttachment")
                        .getStringOr("type", "automobility:empty")),
                    parseId(entry.entity().getCompoundOrEmpty("frontAttachment")
                        .getStringOr("type", "automobility:empty")),
                    parseId(entry.entity().getStringOr("frame", "automobility:empty")),
                    parseId(entry.entity().getStringOr("wheels", "automobility:empty")),
                    parseId(entry.entity().getStringOr("engine", "automobility:empty")), true));
            }
        } catch (IOException error) {
            // A storage read failure aborts the open with a message instead of showing a partial
            // list.
            player.sendOverlayMessage(Component.translatable("garage.automobility.status.storage_error"));
            return false;
        }
        // Prefabs fill the remaining room up to MAX_CHOICES. Each id comes from the prefab name
        // and its list index, so the same prefab gets the same UUID on each open and remembered
        // catalog selections still match.
        for (int i = 0; i < AutomobileItem.PREFABS.size() && choices.size() < MAX_CHOICES; i++) {
            AutomobileData prefab = AutomobileItem.PREFABS.get(i);
            if (!NewVehicleContent.allowsPrefab(prefab, level.registryAccess())) continue;
            byte[] key = (prefab.prefabName().map(Object::toString).orElse("") + ":" + i)
                .getBytes(StandardCharsets.UTF_8);
            choices.add(new Choice(UUID.nameUUIDFromBytes(key), prefab.asStack().getHoverName(),
                CATALOG, i, 0,
                Automobility.rl("empty"), Automobility.rl("empty"), prefab.frame().identifier(),
                prefab.wheel().identifier(), prefab.engine().identifier(), false));
        }
        // Engine and wheel lists are built from the server registry here and sent along, so the
        // client's option indices follow the server's.
        OpeningData data = new OpeningData(pos.immutable(), choices, optionIds(level, true),
            optionIds(level, false), desired, showCatalog, storedCount, resumeTuning);
        // The same OpeningData creates the server menu and is written to the client to create its
        // copy.
        player.openMenu(Platform.get().extendedMenuProvider(Component.translatable("block.automobility.garage"),
            (id, inv, user) -> new GarageScreenHandler(id, inv, data),
            user -> data));
        return true;
    }

    /**
     * Sorts the desired id first (false sorts before true for the negated match), then by UUID
     * text, and keeps 32. With desired C among A, B, C the order is C, A, B. With no match, the
     * order is plain by UUID text.
     */
    static <T> List<T> boundedLiveChoices(List<T> candidates, Function<T, UUID> identity,
                                                 UUID desired) {
        return candidates.stream()
            .sorted(Comparator.<T, Boolean>comparing(value -> !identity.apply(value).equals(desired))
                .thenComparing(value -> identity.apply(value).toString()))
            .limit(32L).toList();
    }

    /**
     * Unparseable identifiers become the empty id instead of failing the open.
     */
    private static Identifier parseId(String id) {
        Identifier value = Identifier.tryParse(id);
        return value == null ? Automobility.rl("empty") : value;
    }
    /**
     * Null components or unregistered holders give the empty id.
     */
    private static Identifier componentId(GarageService.Components parts, Part part) {
        if (parts == null) return Automobility.rl("empty");
        return switch (part) {
            case FRAME -> parts.frame().unwrapKey().map(key -> key.identifier()).orElse(Automobility.rl("empty"));
            case ENGINE -> parts.engine().unwrapKey().map(key -> key.identifier()).orElse(Automobility.rl("empty"));
            case WHEELS -> parts.wheel().unwrapKey().map(key -> key.identifier()).orElse(Automobility.rl("empty"));
        };
    }
    /**
     * Null when selected is -1 or past the list, for example before the first sync on the client.
     */
    private Choice choice() {
        int index = selected.get();
        return index >= 0 && index < opening.choices().size() ? opening.choices().get(index) : null;
    }
    public UUID selectedChoiceId() { return choice() == null ? null : choice().id(); }
    /**
     * Only LIVE choices resolve to an entity, and only while it is loaded and alive.
     */
    public AutomobileEntity selectedVehicle() {
        if (kind.get() != LIVE || choice() == null) return null;
        Entity entity = level.getEntity(choice().id());
        return entity instanceof AutomobileEntity car && car.isAlive() ? car : null;
    }
    /**
     * Distinguishes an assembler block from a plain garage at the opened position. Several actions
     * need it.
     */
    public boolean isAssembler() {
        return level.getBlockState(opening.pos()).is(AutomobilityBlocks.AUTOMOBILE_ASSEMBLER.require());
    }
    /**
     * The client only checks the owner, life, spectator state and level. The server also needs the
     * block's chunk loaded, the player within 8 blocks (squared 64) of its center, build and
     * interact rights there, and the block still being a garage or an assembler.
     */
    @Override
    public boolean stillValid(Player player) {
        if (closed || player != owner || !player.isAlive() || player.isSpectator() || player.level() != level) return false;
        if (level.isClientSide()) return true;
        return level.hasChunkAt(opening.pos())
            && player.distanceToSqr(Vec3.atCenterOf(opening.pos())) <= 64D
            && player.mayBuild() && level.mayInteract(player, opening.pos())
            && (isAssembler() || level.getBlockState(opening.pos()).is(AutomobilityBlocks.GARAGE.require()));
    }
    /**
     * The checks run in a fixed order: a blocked transfer reports RECOVERY_REQUIRED before
     * anything else, then an invalid menu, then a missing car. Invulnerable cars are only
     * authorized for creative players. The car must be loaded, within 6 blocks of the garage and 8
     * of the player, and its position must be interactable.
     */
    private GarageService.Status accessReason(AutomobileEntity car) {
        if (car != null && GarageTransferAccess.blocked(car)) return GarageService.Status.RECOVERY_REQUIRED;
        if (!stillValid(owner)) return GarageService.Status.PROTECTED;
        if (car == null) return GarageService.Status.NO_VEHICLE;
        boolean authorized = !car.isDecorative()
            && car.getVehicleAccess().mayConfigure(owner.getUUID())
            && (!car.isInvulnerable() || owner.isCreative());
        boolean loaded = level.hasChunkAt(car.blockPosition());
        boolean inRange = car.distanceToSqr(Vec3.atCenterOf(opening.pos())) <= 36D
            && car.distanceToSqr(owner) <= 64D;
        boolean areaAccessible = authorized && loaded && inRange
                && level.mayInteract(owner, car.blockPosition());
        return GarageService.accessStatus(true, authorized, loaded, inRange, areaAccessible);
    }
    /**
     * Only the half of Memory for the current mode is replaced. The other mode's id is carried
     * over from the old entry.
     */
    private void remember() {
        UUID id = selectedChoiceId();
        if (id == null) return;
        synchronized (LAST_SELECTION) {
            Memory old = LAST_SELECTION.get(owner);
            LAST_SELECTION.put(owner, isCatalog()
                ? new Memory(old == null ? null : old.owned(), id, true)
                : new Memory(id, old == null ? null : old.catalog(), false));
        }
    }
    /**
     * A desired id may be of any kind and selects that choice directly. Without a match, the mode
     * given by showCatalog decides.
     */
    private void selectDesired(UUID desired, boolean showCatalog) {
        if (desired != null) {
            for (int i = 0; i < opening.choices().size(); i++)
                if (opening.choices().get(i).id().equals(desired)) { select(i); return; }
        }
        selectFirst(showCatalog);
    }
    /**
     * "kind() == CATALOG == showCatalog" groups left to right, so it tests whether the choice's
     * catalog-ness equals the requested mode. A remembered id is used only if it belongs to that
     * mode. Otherwise the first choice of the mode is taken. If the mode has no choices, the
     * catalog flag is still switched and the selection is cleared, so the screen can show an empty
     * mode.
     */
    private void selectFirst(boolean showCatalog) {
        Memory memory;
        synchronized (LAST_SELECTION) { memory = LAST_SELECTION.get(owner); }
        UUID desired = memory == null ? null : showCatalog ? memory.catalog() : memory.owned();
        if (desired != null) {
            for (int i = 0; i < opening.choices().size(); i++)
                if (opening.choices().get(i).id().equals(desired)
                    && opening.choices().get(i).kind() == CATALOG == showCatalog) { select(i); return; }
        }
        catalog.set(showCatalog ? 1 : 0);
        for (int i = 0; i < opening.choices().size(); i++)
            if (opening.choices().get(i).kind() == CATALOG == showCatalog) { select(i); return; }
        selected.set(-1);
        kind.set(NONE);
        expected = null;
        stored = null;
        clearDraft();
        refreshDisplay();
        refreshStatus();
    }
    /**
     * Walks round the list in the direction of delta, skipping choices of the other mode. floorMod
     * wraps -1 to the end: with 5 choices and index 0, stepping back checks index 4 first. If no
     * other choice of this mode exists, the loop ends on the current one and reselects it.
     */
    private void step(int delta) {
        int count = opening.choices().size();
        if (count == 0) return;
        for (int step = 1; step <= count; step++) {
            int i = Math.floorMod(selected.get() + delta * step, count);
            if (opening.choices().get(i).kind() == CATALOG == isCatalog()) { select(i); return; }
        }
    }
    /**
     * Resets the draft and reloads components for the new kind: a live car's current parts, a
     * stored entry (cached, or read from storage at most 32 times), or a catalog prefab. A failure
     * sets 60 ticks of STORAGE_ERROR feedback and leaves expected null, which baseReason reports
     * as INVALID_PART.
     */
    private void select(int index) {
        selected.set(index);
        var selectedChoice = choice();
        kind.set(selectedChoice.kind());
        catalog.set(selectedChoice.kind() == CATALOG ? 1 : 0);
        mode.set(selectedChoice.drivingMode());
        expected = null;
        stored = null;
        clearDraft();
        try {
            if (kind.get() == LIVE) {
                AutomobileEntity car = selectedVehicle();
                if (car != null) expected = car.garageComponents();
            } else if (kind.get() == STORED && level instanceof ServerLevel server) {
                StoredSelection cached = storedSelections.get(selectedChoice.id());
                if (cached == null) {
                    if (storedSelections.size() >= 32) throw new IOException("Too many selected storage records");
                    GarageStorage.Entry entry = GarageStorage.get(
                        server, owner.getUUID(), selectedChoice.id());
                    cached = storedSelection(entry);
                    storedSelections.put(selectedChoice.id(), cached);
                }
                stored = cached.entry();
                expected = cached.components();
                mode.set(cached.drivingMode());
            } else if (kind.get() == CATALOG) {
                expected = prefabComponents(selectedChoice.prefab());
            }
        } catch (IOException | RuntimeException error) {
            feedback = GarageService.Status.STORAGE_ERROR;
            feedbackUntil = level.getGameTime() + 60L;
        }
        remember();
        refreshDisplay();
        refreshStatus();
    }
    /**
     * A DEPLOYED entry keeps its driving mode but gets no components, so the stored choice cannot
     * be tuned through this menu.
     */
    private StoredSelection storedSelection(GarageStorage.Entry entry) {
        var metadata = entry == null ? null : GarageStoredMetadata.read(entry.entity());
        return new StoredSelection(entry, metadata == null || entry.state()
                == GarageStorage.State.DEPLOYED ? null : metadata.resolve(level.registryAccess()),
            metadata == null ? 0 : metadata.drivingMode());
    }
    /**
     * Returns null for an index outside PREFABS or if any of the three parts is missing from the
     * registry.
     */
    private GarageService.Components prefabComponents(int index) {
        if (index < 0 || index >= AutomobileItem.PREFABS.size()) return null;
        var prefab = AutomobileItem.PREFABS.get(index);
        RegistryAccess registry = level.registryAccess();
        var frame = registry.lookupOrThrow(AutomobileFrame.REGISTRY).get(prefab.frame());
        var wheel = registry.lookupOrThrow(AutomobileWheel.REGISTRY).get(prefab.wheel());
        var engine = registry.lookupOrThrow(AutomobileEngine.REGISTRY).get(prefab.engine());
        return frame.isEmpty() || wheel.isEmpty() || engine.isEmpty() ? null
            : new GarageService.Components(frame.get(), wheel.get(), engine.get());
    }
    /**
     * Builds the stack the player would need for an option, or EMPTY when the id is unknown or
     * names an empty part. The result is compared against the inventory by item and components.
     */
    private ItemStack template(Identifier id, boolean engine) {
        if (engine) {
            ResourceKey<AutomobileEngine> key = ResourceKey.create(AutomobileEngine.REGISTRY, id);
            var part = level.registryAccess().lookupOrThrow(AutomobileEngine.REGISTRY).get(key);
            return part.isEmpty() || part.get().value().isEmpty() ? ItemStack.EMPTY
                : AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key);
        }
        ResourceKey<AutomobileWheel> key = ResourceKey.create(AutomobileWheel.REGISTRY, id);
        var part = level.registryAccess().lookupOrThrow(AutomobileWheel.REGISTRY).get(key);
        return part.isEmpty() || part.get().value().isEmpty() ? ItemStack.EMPTY
            : AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(key);
    }
    /**
     * Sums the counts of every stack in inventory slots 0..35 whose item and components match
     * exactly. Stacks of 8 and 3 matching wheels give 11.
     */
    private int available(ItemStack template) {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = owner.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, template)) count += stack.getCount();
        }
        return count;
    }
    /**
     * Wheels come as a set sized by the frame's wheel base, or 0 when nothing is selected.
     */
    private int wheelCount() {
        return expected == null ? 0
            : expected.frame().value().model().wheelBase().wheelCount();
    }
    /**
     * Combines the snapshot with the pending engine and wheel into a batch that reports debits,
     * credits, the replacement components and a status. assembly marks a catalog build.
     */
    private GarageService.Batch draft(boolean assembly) {
        return GarageService.batch(expected, display.getItem(PENDING_ENGINE),
            display.getItem(PENDING_WHEEL), level.registryAccess(), assembly);
    }
    /**
     * Plans the batch against a snapshot of the inventory. apply later uses matches and commit
     * against the live inventory.
     */
    private GarageBatchPlan inventoryPlan(GarageService.Batch batch) {
        return GarageBatchPlan.plan(GarageBatchPlan.snapshot(owner.getInventory()),
            batch.debits(), batch.credits());
    }
    /**
     * Shared first check for actions and options: a valid menu and a selection with complete
     * expected components.
     */
    private GarageService.Status baseReason() {
        if (!stillValid(owner)) return GarageService.Status.PROTECTED;
        if (choice() == null) return GarageService.Status.NO_VEHICLE;
        return expected != null && expected.complete()
            ? GarageService.Status.READY : GarageService.Status.INVALID_PART;
    }
    /**
     * STALE means the car's parts changed after the snapshot, for example through another player's
     * edit.
     */
    private GarageService.Status liveReason() {
        AutomobileEntity car = selectedVehicle();
        GarageService.Status access = accessReason(car);
        if (access != GarageService.Status.READY) return access;
        if (!expected.equals(car.garageComponents())) return GarageService.Status.STALE;
        return GarageService.operatingStatus(car);
    }
    /**
     * Checks for wheel tuning a stored vehicle: an assembler, a PARKED entry, runtime support for
     * stored wheel tuning, the stored entry's original chunk loaded, and no entity in the world
     * already using the stored id.
     */
    private GarageService.Status storedReason() {
        if (!isAssembler()) return GarageService.Status.ASSEMBLER_REQUIRED;
        if (stored == null || stored.state() != GarageStorage.State.PARKED)
            return GarageService.Status.RECOVERY_REQUIRED;
        if (!(level instanceof ServerLevel checked)
                || !GarageTransferRuntime.canStoredWheelTune(checked, stored))
            return GarageService.Status.INTEGRATION;
        if (!(level instanceof ServerLevel server)
                || !GarageStorage.originalChunkLoaded(server, stored))
            return GarageService.Status.UNLOADED;
        return GarageStorage.uuidPresent(server, stored.id())
            ? GarageService.Status.DUPLICATE : GarageService.Status.READY;
    }
    /**
     * The same checks as storedReason, except that runtime support for deploying is tested instead
     * of wheel tuning.
     */
    private GarageService.Status storedDeployReason() {
        if (!isAssembler()) return GarageService.Status.ASSEMBLER_REQUIRED;
        if (stored == null || stored.state() != GarageStorage.State.PARKED)
            return GarageService.Status.RECOVERY_REQUIRED;
        if (!(level instanceof ServerLevel server)
                || !GarageTransferRuntime.canDeploy(server, stored))
            return GarageService.Status.INTEGRATION;
        if (!GarageStorage.originalChunkLoaded(server, stored))
            return GarageService.Status.UNLOADED;
        return GarageStorage.uuidPresent(server, stored.id())
            ? GarageService.Status.DUPLICATE : GarageService.Status.READY;
    }
    /**
     * Each action first needs baseReason to be READY. For APPLY, a chosen physical engine is
     * judged per slot rather than through the batch, and otherwise both the batch and the
     * inventory plan must be ready. TEST_DRIVE reuses the DEPLOY or ASSEMBLE reason for stored or
     * catalog choices. PARK compares storedCount from opening time against 32. The final branch
     * handles ASSEMBLE, where creative players skip the inventory check.
     */
    private GarageService.Status reason(Action action) {
        GarageService.Status base = baseReason();
        if (base != GarageService.Status.READY) return base;
        if (action == Action.CANCEL)
            return hasPendingChanges() ? GarageService.Status.READY : GarageService.Status.NO_CHANGES;
        if (action == Action.APPLY) {
            if (isCatalog()) return GarageService.Status.CATALOG;
            if (!hasPendingChanges()) return GarageService.Status.NO_CHANGES;
            GarageService.Status target = kind.get() == STORED ? storedReason() : liveReason();
            if (target != GarageService.Status.READY) return target;
            if (hasEngineSource()) return physicalEngineReason(selectedEngineSourceSlot());
            GarageService.Batch batch = draft(false);
            return batch.status() == GarageService.Status.READY
                ? inventoryPlan(batch).status() : batch.status();
        }
        if (action == Action.TEST_DRIVE) {
            if (hasPendingChanges()) return GarageService.Status.PENDING_CHANGES;
            if (!owner.containerMenu.getCarried().isEmpty() || owner.isPassenger())
                return GarageService.Status.OCCUPIED;
            if (!isAssembler() && !owner.isCreative())
                return GarageService.Status.ASSEMBLER_REQUIRED;
            if (kind.get() == STORED) return reason(Action.DEPLOY);
            if (kind.get() == CATALOG) return reason(Action.ASSEMBLE);
            GarageService.Status live = liveReason();
            if (live != GarageService.Status.READY) return live;
            return selectedVehicle().getVehicleAccess().isOwner(owner.getUUID())
                ? GarageService.Status.READY : GarageService.Status.PROTECTED;
        }
        if (action == Action.PARK) {
            if (kind.get() != LIVE) return GarageService.Status.STORED;
            if (hasPendingChanges()) return GarageService.Status.PENDING_CHANGES;
            if (!isAssembler()) return GarageService.Status.ASSEMBLER_REQUIRED;
            GarageService.Status live = liveReason();
            if (live != GarageService.Status.READY) return live;
            if (!selectedVehicle().getVehicleAccess().isOwner(owner.getUUID()))
                return GarageService.Status.PROTECTED;
            if (!GarageTransferRuntime.canStore(expected))
                return GarageService.Status.INTEGRATION;
            return opening.storedCount() >= 32 ? GarageService.Status.GARAGE_FULL
                : GarageService.Status.READY;
        }
        if (action == Action.DEPLOY) {
            if (kind.get() != STORED) return GarageService.Status.STORED;
            if (hasPendingChanges()) return GarageService.Status.PENDING_CHANGES;
            GarageService.Status target = storedDeployReason();
            return target != GarageService.Status.READY ? target
                : placementAvailable(expected)
                ? GarageService.Status.READY : GarageService.Status.BLOCKED;
        }
        if (!isCatalog()) return GarageService.Status.CATALOG;
        if (!isAssembler() && !owner.isCreative()) return GarageService.Status.ASSEMBLER_REQUIRED;
        GarageService.Batch batch = draft(true);
        if (batch.status() != GarageService.Status.READY) return batch.status();
        if (!owner.isCreative()) {
            GarageBatchPlan inventory = inventoryPlan(batch);
            if (!inventory.ready()) return inventory.status();
        }
        return placementAvailable(batch.replacement())
            ? GarageService.Status.READY : GarageService.Status.BLOCKED;
    }
    /**
     * Placement is probed again only for different parts or once 10 ticks have passed. A probe at
     * tick 100 for the same parts is reused until tick 110. This keeps the search from running on
     * every broadcast. A player that is not a ServerPlayer is never clear.
     */
    private boolean placementAvailable(GarageService.Components parts) {
        long now = level.getGameTime();
        if (probedParts == null || !probedParts.equals(parts) || now >= nextPlacementCheck) {
            placementClear = owner instanceof ServerPlayer player
                && GarageReturnPlacement.findDeployment(player, parts, opening.pos()).isPresent();
            probedParts = parts;
            nextPlacementCheck = now + 10L;
        }
        return placementClear;
    }
    /**
     * Judges one catalog or wheel option. The installed part is READY because choosing it clears
     * the pending slot. Otherwise it builds the batch that would result, keeping the other pending
     * part, and accepts READY or NO_CHANGES. Engines need 1 item, wheels need wheelCount, which
     * must fit in one stack. Creative players in catalog mode need none in the inventory.
     */
    private GarageService.Status optionReason(boolean engine, ItemStack item) {
        GarageService.Status base = baseReason();
        if (base != GarageService.Status.READY) return base;
        if (kind.get() == STORED) {
            GarageService.Status storedGuard = storedReason();
            if (storedGuard != GarageService.Status.READY) return storedGuard;
        }
        if (kind.get() == LIVE) {
            AutomobileEntity car = selectedVehicle();
            GarageService.Status access = accessReason(car);
            if (access != GarageService.Status.READY) return access;
            if (!expected.equals(car.garageComponents())) return GarageService.Status.STALE;
        }
        if (item.isEmpty()) return GarageService.Status.INVALID_PART;
        ItemStack installed = engine ? expected.engineStack() : expected.wheelStack();
        if (ItemStack.isSameItemSameComponents(item, installed)) return GarageService.Status.READY;
        int count = engine ? 1 : wheelCount();
        if (count <= 0 || count > item.getMaxStackSize()) return GarageService.Status.INVALID_PART;
        ItemStack engineDraft = engine ? item : display.getItem(PENDING_ENGINE);
        ItemStack wheelDraft = engine ? display.getItem(PENDING_WHEEL) : item.copy();
        if (!engine) wheelDraft.setCount(count);
        var batch = GarageService.batch(expected, engineDraft, wheelDraft, level.registryAccess(), isCatalog());
        if (batch.status() != GarageService.Status.READY && batch.status() != GarageService.Status.NO_CHANGES)
            return batch.status();
        return isCatalog() && owner.isCreative() || available(item) >= count
            ? GarageService.Status.READY : GarageService.Status.MISSING_PARTS;
    }
    /**
     * Fills each option's count and reason slot in id order, matching the indices addOptionSlots
     * created.
     */
    private void refreshOptions(boolean engine) {
        List<Identifier> ids = engine ? engineIds : wheelIds;
        List<DataSlot> counts = engine ? engineCounts : wheelCounts;
        List<DataSlot> reasons = engine ? engineReasons : wheelReasons;
        for (int i = 0; i < ids.size(); i++) {
            ItemStack item = template(ids.get(i), engine);
            counts.get(i).set(available(item));
            reasons.get(i).set(optionReason(engine, item).ordinal());
        }
    }
    /**
     * Recomputes every synced value from server state. recipeCounts follow the frame, engine,
     * wheel order of the replacement. The overall status is the commit reason when something is
     * pending, otherwise the mode label. It is then overridden by NO_VEHICLE, by a live car's
     * access problem, and finally by unexpired feedback.
     */
    private void refreshStatus() {
        for (int i = 0; i < 36; i++)
            physicalEngineReasons.get(i).set(physicalEngineReason(i).ordinal());
        for (Action action : Action.values())
            actionReasons.get(action.ordinal()).set(reason(action).ordinal());
        if (selectedVehicle() != null)
            mode.set(selectedVehicle().getVehicleDrivingMode().id());
        requiredCount.set(wheelCount());
        refreshOptions(true); refreshOptions(false);
        GarageService.Components recipe = draft(true).replacement();
        List<ItemStack> ingredients = recipe == null ? List.of()
            : List.of(recipe.frameStack(), recipe.engineStack(), recipe.wheelStack());
        for (int i = 0; i < recipeCounts.size(); i++)
            recipeCounts.get(i).set(ingredients.isEmpty() ? 0 : available(ingredients.get(i)));
        GarageService.Status value = hasPendingChanges() ? reason(isCatalog() ? Action.ASSEMBLE : Action.APPLY)
            : isCatalog() ? GarageService.Status.CATALOG
            : isStored() ? GarageService.Status.STORED : GarageService.Status.NO_CHANGES;
        if (choice() == null) value = GarageService.Status.NO_VEHICLE;
        else if (!hasPendingChanges() && kind.get() == LIVE) {
            GarageService.Status base = baseReason();
            GarageService.Status live = base == GarageService.Status.READY ? liveReason() : base;
            if (live != GarageService.Status.READY) value = live;
        } else if (!hasPendingChanges() && kind.get() == STORED
                && baseReason() == GarageService.Status.INTEGRATION)
            value = GarageService.Status.INTEGRATION;
        status.set(feedback != null && level.getGameTime() < feedbackUntil
            ? feedback.ordinal() : value.ordinal());
    }
    /**
     * Each display stack is stamped with a token newly created for the selected id.
     * currentComponents only trusts the stacks when the binding matches the selected id, so stacks
     * left over from a previous selection are not read as this one's parts.
     */
    private void refreshDisplay() {
        UUID id = selectedChoiceId();
        GarageReadonlySnapshotBinding.Token binding = id == null ? null
            : GarageReadonlySnapshotBinding.Token.fresh(id);
        display.setItem(DISPLAY_FRAME, expected == null || binding == null ? ItemStack.EMPTY
            : GarageReadonlySnapshotBinding.stamp(expected.frameStack(), binding));
        display.setItem(DISPLAY_WHEEL, expected == null || binding == null ? ItemStack.EMPTY
            : GarageReadonlySnapshotBinding.stamp(expected.wheelStack(), binding));
        display.setItem(DISPLAY_ENGINE, expected == null || binding == null ? ItemStack.EMPTY
            : GarageReadonlySnapshotBinding.stamp(expected.engineStack(), binding));
        rememberConfirmedComponents(expected);
    }
    /**
     * Drops any physical engine choice, prepared draft and pending parts, and forces a fresh
     * placement probe. Every selection change calls this.
     */
    private void clearDraft() {
        engineSource.set(0);
        engineRevision.set(0);
        engineOwnerReason.set(0);
        engineDraft = null;
        display.setItem(RETURNED_ENGINE, ItemStack.EMPTY);
        display.setItem(PENDING_ENGINE, ItemStack.EMPTY);
        display.setItem(PENDING_WHEEL, ItemStack.EMPTY);
        probedParts = null;
        nextPlacementCheck = Long.MIN_VALUE;
    }
    /**
     * The server recomputes all synced values before each broadcast, except after close or during
     * a commit, which calls finish itself.
     */
    @Override
    public void broadcastChanges() {
        if (!level.isClientSide() && !closed && !committing) refreshStatus();
        super.broadcastChanges();
    }
    /**
     * Shows the result for 40 ticks and pushes the slots at once. Only APPLIED, CANCELLED and
     * READY count as success for the click result.
     */
    private boolean finish(GarageService.Status result) {
        feedback = result;
        feedbackUntil = level.getGameTime() + 40L;
        refreshDisplay();
        refreshStatus();
        super.broadcastChanges();
        return result == GarageService.Status.APPLIED
            || result == GarageService.Status.CANCELLED
            || result == GarageService.Status.READY;
    }
    /**
     * Builds a new menu with fresh choices at the same block, skipping the rate limit. The
     * committed vehicle is selected if it is still listed.
     */
    private boolean reopen(UUID desired, boolean showCatalog) {
        return open(level, opening.pos(), owner, true, desired, showCatalog);
    }
    /**
     * Fixed ids: 0 apply (or prepare the chosen physical engine), 1 previous, 2 next, 3 park, 4
     * deploy, 5 switch between owned and catalog, 6 assemble, 7 cancel the draft, 8 test drive.
     * Navigation is refused while parts are pending. Catalog engine ids are accepted only in
     * catalog mode. Commits run with committing set, and any IO or runtime failure becomes
     * STORAGE_ERROR.
     */
    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (level.isClientSide() || player != owner || player.containerMenu != this
            || !stillValid(player) || committing) return false;
        feedback = null;
        if (button == 7) { clearDraft(); return finish(GarageService.Status.CANCELLED); }
        if (button >= PHYSICAL_ENGINE_ACTION_BASE && button < PHYSICAL_ENGINE_ACTION_BASE + 36)
            return chooseEngineSource(button - PHYSICAL_ENGINE_ACTION_BASE);
        if (button >= ENGINE_ACTION_BASE && button < ENGINE_ACTION_BASE + engineIds.size())
            return isCatalog() && choosePart(true, button - ENGINE_ACTION_BASE);
        if (button >= WHEEL_ACTION_BASE && button < WHEEL_ACTION_BASE + wheelIds.size())
            return choosePart(false, button - WHEEL_ACTION_BASE);
        if (button >= VEHICLE_ACTION_BASE && button < VEHICLE_ACTION_BASE + opening.choices().size()) {
            int index = button - VEHICLE_ACTION_BASE;
            // Clicking the choice that is already selected keeps the current draft.
            if (index == selected.get()) return true;
            if (hasPendingChanges()) return finish(GarageService.Status.PENDING_CHANGES);
            select(index); super.broadcastChanges(); return true;
        }
        if (button == 1 || button == 2 || button == 5) {
            if (hasPendingChanges()) return finish(GarageService.Status.PENDING_CHANGES);
            if (button == 5) selectFirst(!isCatalog());
            else step(button == 1 ? -1 : 1);
            super.broadcastChanges();
            return true;
        }
        try {
            committing = true;
            // Covers ids 10000..18191, and the offset is the revision the client saw.
            if (button >= ENGINE_CONFIRM_BASE && button < ENGINE_CONFIRM_BASE + 8192)
                return confirmEngine(button - ENGINE_CONFIRM_BASE);
            if (button == 0) return hasEngineSource() ? prepareEngine() : apply();
            if (button == 3) return park();
            if (button == 4) return deploy();
            if (button == 6) return assemble();
            if (button == 8) return testDrive();
            return false;
        } catch (IOException | RuntimeException error) {
            return finish(GarageService.Status.STORAGE_ERROR);
        } finally {
            committing = false;
        }
    }
    /**
     * Refused while a physical engine is chosen. Choosing the installed part clears that pending
     * slot, while any other part is staged at its full count (1 engine or wheelCount wheels).
     * Clearing probedParts makes the next status refresh probe placement for the new parts.
     */
    private boolean choosePart(boolean engine, int index) {
        if (hasEngineSource()) return finish(GarageService.Status.PENDING_CHANGES);
        List<Identifier> ids = engine ? engineIds : wheelIds;
        ItemStack item = template(ids.get(index), engine);
        GarageService.Status reason = optionReason(engine, item);
        if (reason != GarageService.Status.READY) return finish(reason);
        ItemStack installed = engine ? expected.engineStack() : expected.wheelStack();
        if (ItemStack.isSameItemSameComponents(item, installed)) item = ItemStack.EMPTY;
        else item.setCount(engine ? 1 : wheelCount());
        display.setItem(engine ? PENDING_ENGINE : PENDING_WHEEL, item.copy());
        probedParts = null;
        refreshStatus();
        super.broadcastChanges();
        return true;
    }

    /**
     * Slot 0 is stored as 1, so 0 can mean no source. A draft counts as prepared only once a
     * revision above 0 is set.
     */
    public boolean hasEngineSource() { return engineSource.get() > 0; }
    public int selectedEngineSourceSlot() { return engineSource.get() - 1; }
    public boolean enginePrepared() { return hasEngineSource() && engineRevision.get() > 0; }
    public int engineConfirmationRevision() { return engineRevision.get(); }

    /**
     * The client sends the confirm id once a draft is prepared, for example 10003 for revision 3.
     * Before that it sends 0, which asks the server to prepare.
     */
    public int applyButtonId() {
        return enginePrepared() ? ENGINE_CONFIRM_BASE + engineRevision.get() : 0;
    }

    public ItemStack returnedEngineView() { return display.getItem(RETURNED_ENGINE).copy(); }

    /**
     * Out-of-range synced values are clamped to the nearest valid Reason rather than failing.
     */
    public GarageEngineTransferParticipant.Reason engineOwnerReason() {
        var values = GarageEngineTransferParticipant.Reason.values();
        int index = engineOwnerReason.get();
        return values[Math.clamp(index, 0, values.length - 1)];
    }

    /**
     * Judges using the engine in one inventory slot. The check is not offered in catalog mode or
     * while a wheel change is pending, and runtime engine support is required. The chosen source
     * slot must still hold exactly the stack copied into the pending slot, or it is STALE. An item
     * on the cursor gives TAKE_OUTPUT.
     */
    private GarageService.Status physicalEngineReason(int slot) {
        if (isCatalog() || slot < 0 || slot >= 36) return GarageService.Status.CATALOG;
        GarageService.Status base = baseReason();
        if (base != GarageService.Status.READY) return base;
        if (!display.getItem(PENDING_WHEEL).isEmpty()) return GarageService.Status.PENDING_CHANGES;
        if (!GarageTransferRuntime.enginesAvailable()) return GarageService.Status.INTEGRATION;
        GarageService.Status target = kind.get() == STORED ? storedReason() : liveReason();
        if (target != GarageService.Status.READY) return target;
        ItemStack item = owner.getInventory().getItem(slot);
        if (item.isEmpty() || !item.is(AutomobilityItems.AUTOMOBILE_ENGINE.require()))
            return GarageService.Status.INVALID_PART;
        if (hasEngineSource() && slot == selectedEngineSourceSlot()
                && !ItemStack.matches(item, display.getItem(PENDING_ENGINE)))
            return GarageService.Status.STALE;
        return owner.containerMenu.getCarried().isEmpty()
            ? GarageService.Status.READY : GarageService.Status.TAKE_OUTPUT;
    }

    /**
     * clearDraft drops any earlier pending parts and revision. The whole source stack is copied
     * for display, and physicalEngineReason compares it later.
     */
    private boolean chooseEngineSource(int slot) {
        GarageService.Status reason = physicalEngineReason(slot);
        if (reason != GarageService.Status.READY) return finish(reason);
        clearDraft();
        engineSource.set(slot + 1);
        display.setItem(PENDING_ENGINE, owner.getInventory().getItem(slot).copy());
        return finish(GarageService.Status.READY);
    }

    /**
     * A second press while a draft exists only refreshes. The revision cap keeps the confirm id in
     * range: the highest revision issued is 0x1FFF, i.e. 8191, giving button 18191. At 8191 no
     * further draft is prepared. The transfer participant's reason is synced even when the
     * preparation fails.
     */
    private boolean prepareEngine() throws IOException {
        if (engineDraft != null) return finish(GarageService.Status.READY);
        GarageService.Status reason = reason(Action.APPLY);
        if (reason != GarageService.Status.READY) return finish(reason);
        if (!(owner instanceof ServerPlayer actor) || nextEngineRevision >= 0x1FFF)
            return finish(GarageService.Status.PROTECTED);
        var result = GarageTransferRuntime.prepareEngine(actor,
            kind.get() == LIVE ? selectedVehicle() : null,
            kind.get() == STORED ? stored : null,
            selectedEngineSourceSlot(), display.getItem(PENDING_ENGINE));
        engineOwnerReason.set(result.reason().ordinal());
        if (result.status() != GarageService.Status.READY || result.frozen() == null)
            return finish(result.status());
        engineDraft = result.frozen();
        display.setItem(RETURNED_ENGINE, engineDraft.exchange().finalReturnedEngine());
        engineRevision.set(++nextEngineRevision);
        return finish(GarageService.Status.READY);
    }

    /**
     * The confirm must carry the current positive revision, and the APPLY reason is checked again.
     * On APPLIED the snapshot is reloaded from storage or from the car, so later STALE checks
     * compare against the new parts. On any other result the draft stays.
     */
    private boolean confirmEngine(int revision) throws IOException {
        if (engineDraft == null || revision != engineRevision.get() || revision <= 0
                || !(owner instanceof ServerPlayer actor))
            return finish(GarageService.Status.STALE);
        GarageService.Status reason = reason(Action.APPLY);
        if (reason != GarageService.Status.READY) return finish(reason);
        GarageService.Status result = GarageTransferRuntime.confirmEngine(actor, engineDraft);
        if (result == GarageService.Status.APPLIED) {
            if (kind.get() == STORED) {
                stored = GarageStorage.get(actor.level(), owner.getUUID(), selectedChoiceId());
                var retained = storedSelection(stored);
                expected = retained.components();
                mode.set(retained.drivingMode());
                storedSelections.put(stored.id(), retained);
            } else expected = selectedVehicle().garageComponents();
            clearDraft();
        }
        return finish(result);
    }
    /**
     * Checks the APPLY reason, then plans the batch against the inventory. A stored vehicle must
     * still be PARKED with the same entity data that was selected, and it is reloaded after tuning
     * whatever the result. A live car must still have the snapshot parts and the inventory must be
     * unchanged since planning. Parts are set before items are taken. A failed commit puts the old
     * parts back.
     */
    private boolean apply() throws IOException {
        GarageService.Status reason = reason(Action.APPLY);
        if (reason != GarageService.Status.READY) return finish(reason);
        GarageService.Batch batch = draft(false);
        GarageBatchPlan inventory = inventoryPlan(batch);
        if (!inventory.ready()) return finish(inventory.status());
        GarageService.Components parts = batch.replacement();
        if (kind.get() == STORED) {
            ServerLevel server = (ServerLevel) level;
            GarageStorage.Entry latest = GarageStorage.get(server, owner.getUUID(), selectedChoiceId());
            if (latest == null || stored == null
                    || latest.state() != GarageStorage.State.PARKED
                    || !latest.entity().equals(stored.entity()))
                return finish(GarageService.Status.STALE);
            if (!GarageStorage.originalChunkLoaded(server, latest))
                return finish(GarageService.Status.UNLOADED);
            if (GarageStorage.uuidPresent(server, latest.id()))
                return finish(GarageService.Status.DUPLICATE);
            if (!(owner instanceof ServerPlayer actor))
                return finish(GarageService.Status.PROTECTED);
            GarageService.Status result = GarageTransferRuntime.tuneStoredWheels(
                actor, latest, batch, inventory);
            stored = GarageStorage.get(server, owner.getUUID(), latest.id());
            var retained = storedSelection(stored);
            expected = retained.components();
            mode.set(retained.drivingMode());
            if (result == GarageService.Status.APPLIED) clearDraft();
            storedSelections.put(latest.id(), retained);
            return finish(result);
        }
        AutomobileEntity car = selectedVehicle();
        GarageService.Status access = accessReason(car);
        if (access != GarageService.Status.READY) return finish(access);
        if (!expected.equals(car.garageComponents()) || !inventory.matches(owner.getInventory()))
            return finish(GarageService.Status.STALE);
        GarageService.Status operating = GarageService.operatingStatus(car);
        if (operating != GarageService.Status.READY) return finish(operating);
        try {
            car.setComponents(parts.frame(), parts.wheel(), parts.engine());
        } catch (RuntimeException error) {
            if (parts.equals(car.garageComponents()) && inventory.commit(owner.getInventory())) {
                expected = parts;
                clearDraft();
                return finish(GarageService.Status.APPLIED);
            }
            if (!expected.equals(car.garageComponents()))
                car.setComponents(expected.frame(), expected.wheel(), expected.engine());
            return finish(GarageService.Status.STORAGE_ERROR);
        }
        if (!inventory.commit(owner.getInventory())) {
            car.setComponents(expected.frame(), expected.wheel(), expected.engine());
            return finish(GarageService.Status.STALE);
        }
        expected = parts;
        clearDraft();
        return finish(GarageService.Status.APPLIED);
    }
    /**
     * The storage list is read again because storedCount dates from opening. A vehicle whose id is
     * already stored is not blocked by the 32 limit. On success the menu reopens with the
     * vehicle's id selected.
     */
    private boolean park() throws IOException {
        GarageService.Status reason = reason(Action.PARK);
        if (reason != GarageService.Status.READY) return finish(reason);
        AutomobileEntity car = selectedVehicle();
        ServerLevel server = (ServerLevel) level;
        List<GarageStorage.Entry> entries = GarageStorage.list(server, owner.getUUID());
        if (entries.size() >= 32 && entries.stream().noneMatch(e -> e.id().equals(car.getUUID())))
            return finish(GarageService.Status.GARAGE_FULL);
        if (!(owner instanceof ServerPlayer player))
            return finish(GarageService.Status.PROTECTED);
        UUID id = car.getUUID();
        GarageService.Status transferred = GarageTransferRuntime.store(player, car);
        return transferred == GarageService.Status.READY
            ? reopen(id, false) : finish(transferred);
    }
    /**
     * Stored and catalog choices are deployed or assembled first and then driven, and a live car
     * is driven as it is.
     */
    private boolean testDrive() throws IOException {
        GarageService.Status reason = reason(Action.TEST_DRIVE);
        if (reason != GarageService.Status.READY) return finish(reason);
        if (kind.get() == STORED) return deploy(true);
        if (kind.get() == CATALOG) return assemble(true);
        return drive(selectedVehicle());
    }

    /**
     * If the drive starts, nothing more is done here. If the player's menu has changed, this menu
     * is left alone. A car that differs from the selection, such as one just deployed or
     * assembled, gets a message and a reopen with it selected. Otherwise the failure reason is
     * shown as a Status.
     */
    private boolean drive(AutomobileEntity car) {
        if (!(owner instanceof ServerPlayer player)) return false;
        GarageTestDriveService.Reason result = GarageTestDriveService.start(
            player, car, opening.pos());
        if (result == GarageTestDriveService.Reason.STARTED) return true;
        if (player.containerMenu != this) return false;
        if (car != null && car.isAlive() && (kind.get() != LIVE
                || !car.getUUID().equals(selectedChoiceId()))) {
            player.sendOverlayMessage(Component.translatable(result.key()));
            return reopen(car.getUUID(), false);
        }
        GarageService.Status status = switch (result) {
            case MOVING -> GarageService.Status.MOVING;
            case ENGINE_RUNNING -> GarageService.Status.ENGINE_RUNNING;
            case OCCUPIED, MOUNT_FAILED -> GarageService.Status.OCCUPIED;
            case UNLOADED -> GarageService.Status.UNLOADED;
            case BLOCKED -> GarageService.Status.BLOCKED;
            case OUT_OF_RANGE -> GarageService.Status.OUT_OF_RANGE;
            default -> GarageService.Status.PROTECTED;
        };
        return finish(status);
    }
    private boolean deploy() throws IOException {
        return deploy(false);
    }
    /**
     * The freshly read entry must equal the cached one exactly, so an entry changed elsewhere
     * gives STALE. The deployment spot is searched again here rather than taken from the cached
     * placementClear.
     */
    private boolean deploy(boolean testDrive) throws IOException {
        if (hasPendingChanges()) return finish(GarageService.Status.PENDING_CHANGES);
        if (kind.get() != STORED) return finish(GarageService.Status.STORED);
        GarageService.Status target = storedDeployReason();
        if (target != GarageService.Status.READY) return finish(target);
        ServerLevel server = (ServerLevel) level;
        GarageStorage.Entry entry = GarageStorage.get(server, owner.getUUID(), selectedChoiceId());
        if (entry == null || stored == null || !entry.equals(stored)) return finish(GarageService.Status.STALE);
        if (!(owner instanceof ServerPlayer player)) return finish(GarageService.Status.PROTECTED);
        Optional<GarageReturnPlacement.Placement> placement = GarageReturnPlacement.findDeployment(player, expected, opening.pos());
        if (placement.isEmpty()) return finish(GarageService.Status.BLOCKED);
        var result = GarageTransferRuntime.deploy(
            player, entry, placement.get().car(), placement.get().yaw());
        if (result.status() != GarageService.Status.READY || result.car() == null)
            return finish(result.status());
        return testDrive ? drive(result.car()) : reopen(entry.id(), false);
    }
    private boolean assemble() { return assemble(false); }
    /**
     * The prefab is resolved again and must still match the snapshot. The new car is claimed for
     * the player and takes the prefab's light and signal settings. Items are taken only after a
     * spot is found. If the world rejects or fails to add the car, it is discarded and the items
     * are refunded.
     */
    private boolean assemble(boolean testDrive) {
        if (!isCatalog() || choice() == null) return finish(GarageService.Status.CATALOG);
        if (!isAssembler() && !owner.isCreative()) return finish(GarageService.Status.ASSEMBLER_REQUIRED);
        GarageService.Components current = prefabComponents(choice().prefab());
        if (current == null || !current.equals(expected)) return finish(GarageService.Status.STALE);
        GarageService.Batch batch = draft(true);
        if (batch.status() != GarageService.Status.READY) return finish(batch.status());
        GarageBatchPlan inventory = inventoryPlan(batch);
        if (!owner.isCreative() && !inventory.ready()) return finish(inventory.status());
        GarageService.Components parts = batch.replacement();
        AutomobileEntity car = new AutomobileEntity(level);
        car.setComponents(parts.frame(), parts.wheel(), parts.engine());
        car.setVehicleAccess(car.getVehicleAccess().claim(owner.getUUID()));
        AutomobileData prefab = AutomobileItem.PREFABS.get(choice().prefab());
        car.setVehicleLightMode(prefab.lightMode());
        car.setVehicleSignalAutoCancelEnabled(prefab.signalAutoCancel());
        car.setVehicleComfortSignalsEnabled(prefab.comfortSignals());
        if (!place(car)) return finish(GarageService.Status.BLOCKED);
        // Creative players pay nothing, so there is nothing to take or refund.
        boolean reserved = !owner.isCreative();
        if (reserved && !inventory.commit(owner.getInventory()))
            return finish(GarageService.Status.STALE);
        try {
            if (!((ServerLevel) level).addFreshEntity(car)) {
                car.discard();
                if (reserved) refund(inventory);
                return finish(GarageService.Status.DUPLICATE);
            }
        } catch (RuntimeException error) {
            car.discard();
            if (reserved) refund(inventory);
            return finish(GarageService.Status.STORAGE_ERROR);
        }
        clearDraft();
        return testDrive ? drive(car) : reopen(car.getUUID(), false);
    }
    /**
     * Tries the plan's own rollback first. Failing that, each debited stack is added back, and
     * whatever does not fit is dropped at the player.
     */
    private void refund(GarageBatchPlan plan) {
        if (plan.rollback(owner.getInventory())) return;
        for (ItemStack reserved : plan.debits()) {
            ItemStack stack = reserved.copy();
            owner.getInventory().add(stack);
            if (!stack.isEmpty()) owner.drop(stack, false, Prediction.SERVER_ONLY);
        }
        owner.getInventory().setChanged();
    }
    /**
     * Tries 12 spots: the block's facing, then clockwise, counter-clockwise and opposite, each at
     * 4, 5 and 6 blocks. Blocks without a FACING property use north. Each spot is lifted onto the
     * ground and must be within service range, loaded, inside the world border, interactable, and
     * free of entities and collisions.
     */
    private boolean place(AutomobileEntity car) {
        BlockState state = level.getBlockState(opening.pos());
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
            ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        for (Direction direction : List.of(facing, facing.getClockWise(),
                facing.getCounterClockWise(), facing.getOpposite())) {
            for (int distance : new int[]{4, 5, 6}) {
                BlockPos pos = opening.pos().relative(direction, distance);
                car.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                car.setYRot(direction.toYRot());
                car.setDeltaMovement(Vec3.ZERO);
                car.setOnGround(true);
                double lift = GaragePlacementPolicy.liftForGround(
                    pos.getY(), placementBounds(car).minY);
                if (!Double.isFinite(lift)) continue;
                car.setPos(car.getX(), car.getY() + lift, car.getZ());
                if (!GarageReturnPlacement.withinServiceRange(
                        Vec3.atCenterOf(opening.pos()), car.position(), owner.position()))
                    continue;
                AABB bounds = placementBounds(car).inflate(0.05D, 0D, 0.05D);
                if (!level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY - 1D, bounds.minZ),
                    BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
                        || !level.getWorldBorder().isWithinBounds(bounds))
                    continue;
                // Shifting floor coordinates right by 4 gives chunk coordinates, e.g. -1.2 floors
                // to -2, and -2 >> 4 is -1. Every chunk the bounds touch must have its entities
                // loaded before the entity check can be trusted.
                boolean entitiesLoaded = true;
                for (int x = (int) Math.floor(bounds.minX) >> 4;
                        x <= (int) Math.floor(bounds.maxX) >> 4; x++)
                    for (int z = (int) Math.floor(bounds.minZ) >> 4;
                            z <= (int) Math.floor(bounds.maxZ) >> 4; z++)
                        entitiesLoaded &= ((ServerLevel) level).areEntitiesLoaded(
                            ChunkPos.pack(x, z));
                // The bounds must be free, other cars included (they never collide), but something
                // must collide within 0.2 below them, so a spot over air is rejected.
                if (!entitiesLoaded || !level.mayInteract(owner, pos)
                        || !level.getEntities(car, bounds, e -> e instanceof AutomobileEntity).isEmpty()
                        || !level.noCollision(car, bounds)
                        || level.noCollision(car, bounds.move(0D, -0.2D, 0D)))
                    continue;
                return true;
            }
        }
        return false;
    }
    /**
     * Rotates each frame hitbox's origin by the car's yaw and joins the boxes with the entity box.
     * At yaw 0 the offset is (origin.x, origin.z). At yaw 90, cos is 0 and sin is -1, so it
     * becomes (-origin.z, origin.x). Each hitbox is square in plan, width by width, so its rotated
     * extent is not widened.
     */
    private AABB placementBounds(AutomobileEntity car) {
        AABB result = car.getBoundingBox();
        double yaw = Math.toRadians(-car.getYRot()), cos = Math.cos(yaw), sin = Math.sin(yaw);
        for (AutomobileFrame.Hitbox box : car.getFrame().hitboxes()) {
            Vec3 origin = box.origin();
            double x = car.getX() + origin.x * cos + origin.z * sin;
            double y = car.getY() + origin.y;
            double z = car.getZ() + origin.z * cos - origin.x * sin;
            double half = box.width() / 2D;
            result = result.minmax(new AABB(x - half, y - box.height() / 2D, z - half,
                x + half, y + box.height() / 2D, z + half));
        }
        return result;
    }
    /**
     * closed makes stillValid fail and stops status refreshes. The draft and component cache are
     * dropped with the menu.
     */
    @Override public void removed(Player player) { super.removed(player); closed = true; clearDraft(); confirmedComponents.clear(); }
    /**
     * Only player slots (menu 5..40) move: main inventory to hotbar or back. Display slots,
     * including the returned engine at 41, give EMPTY.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < PLAYER_SLOT_START || index >= PLAYER_SLOT_END) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index < PLAYER_HOTBAR_START) {
            if (!moveItemStackTo(stack, PLAYER_HOTBAR_START, PLAYER_SLOT_END, false))
                return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_HOTBAR_START, false))
            return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
    /**
     * An ordinal outside the enum reads as INVALID_PART, so a bad synced value disables the
     * action.
     */
    private static GarageService.Status status(int ordinal) {
        var values = GarageService.Status.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : GarageService.Status.INVALID_PART;
    }
    public GarageService.Status getStatus() { return status(status.get()); }
    public int getRequiredCount() { return requiredCount.get(); }
    public Component vehicleName() {
        return choice() == null ? Component.translatable("garage.automobility.status.no_vehicle") : choice().name();
    }
    /**
     * Reads the synced flag, which selectFirst sets even when a mode has no choices.
     */
    public boolean isCatalog() { return catalog.get() != 0; }
    public boolean isStored() { return kind.get() == STORED; }
    /**
     * Only the two pending display slots count. A chosen physical engine source counts through its
     * copy in PENDING_ENGINE.
     */
    public boolean hasPendingChanges() {
        return !display.getItem(PENDING_ENGINE).isEmpty() || !display.getItem(PENDING_WHEEL).isEmpty();
    }
    public boolean canApply() { return actionAvailability(Action.APPLY).enabled(); }
    public boolean canCancel() { return actionAvailability(Action.CANCEL).enabled(); }
    public boolean canPark() { return actionAvailability(Action.PARK).enabled(); }
    public boolean canDeploy() { return actionAvailability(Action.DEPLOY).enabled(); }
    public boolean canAssemble() { return actionAvailability(Action.ASSEMBLE).enabled(); }
    public boolean canTestDrive() { return actionAvailability(Action.TEST_DRIVE).enabled(); }
    public boolean resumeTuning() { return opening.resumeTuning(); }
    public ActionAvailability actionAvailability(Action action) {
        GarageService.Status reason = status(actionReasons.get(action.ordinal()).get());
        return new ActionAvailability(reason == GarageService.Status.READY, reason);
    }
    public ActionAvailability availability(Action action) { return actionAvailability(action); }
    /**
     * Counts only the current mode's choices. selectionIndex gives the selection's position among
     * them, or -1 when nothing is selected.
     */
    public int selectionCount() {
        return (int) opening.choices().stream().filter(c -> c.kind() == CATALOG == isCatalog()).count();
    }
    public int selectionIndex() {
        int result = 0;
        for (int i = 0; i < opening.choices().size(); i++)
            if (opening.choices().get(i).kind() == CATALOG == isCatalog()) {
                if (i == selected.get()) return result;
                result++;
            }
        return -1;
    }
    /**
     * The selected option uses parts read from the display stacks. Other options use the last
     * confirmed parts, or else the part ids captured at opening. Attachment types for the selected
     * option come from the live car when there is one.
     */
    public List<VehicleOption> selectionOptions() {
        ArrayList<VehicleOption> result = new ArrayList<>();
        GarageService.Components selectedParts = currentComponents();
        rememberConfirmedComponents(selectedParts);
        for (int i = 0; i < opening.choices().size(); i++) {
            Choice entry = opening.choices().get(i);
            if (entry.kind() != CATALOG == isCatalog()) continue;
            ResourceKey<AutomobileFrame> key = ResourceKey.create(AutomobileFrame.REGISTRY, entry.frame());
            ItemStack icon = level.registryAccess().lookupOrThrow(AutomobileFrame.REGISTRY).get(key).isPresent()
                ? AutomobilityItems.AUTOMOBILE_FRAME.require().createStack(key) : ItemStack.EMPTY;
            boolean current = i == selected.get();
            GarageService.Components parts = current ? selectedParts
                : confirmedComponents.get(entry.id());
            if (!current && parts == null) parts = choiceComponents(entry);
            RearAttachmentType<? extends RearAttachment> rear = current
                ? selectedRearAttachmentType() : RearAttachmentType.REGISTRY.getOrDefault(entry.rear());
            FrontAttachmentType<? extends FrontAttachment> front = current
                ? selectedFrontAttachmentType() : FrontAttachmentType.REGISTRY.getOrDefault(entry.front());
            result.add(new VehicleOption(entry.id(), VEHICLE_ACTION_BASE + i,
                entry.name(), entry.kind(), icon, current, entry.owned(), entry.frame(),
                parts, rear, front));
        }
        return List.copyOf(result);
    }
    /**
     * Records parts only when complete, matching the choice's frame id, and within the MAX_CHOICES
     * cap, though an existing key may always be replaced.
     */
    private void rememberConfirmedComponents(GarageService.Components selectedParts) {
        Choice current = choice();
        if (current == null || selectedParts == null || !selectedParts.complete()
                || !componentId(selectedParts, Part.FRAME).equals(current.frame())
                || !confirmedComponents.containsKey(current.id())
                    && confirmedComponents.size() >= MAX_CHOICES) return;
        confirmedComponents.put(current.id(), selectedParts);
    }
    /**
     * Builds components from the ids captured at opening, or null if any is unregistered or the
     * result is incomplete.
     */
    private GarageService.Components choiceComponents(Choice entry) {
        RegistryAccess registries = level.registryAccess();
        var frame = registries.lookupOrThrow(AutomobileFrame.REGISTRY)
            .get(ResourceKey.create(AutomobileFrame.REGISTRY, entry.frame()));
        var wheel = registries.lookupOrThrow(AutomobileWheel.REGISTRY)
            .get(ResourceKey.create(AutomobileWheel.REGISTRY, entry.wheel()));
        var engine = registries.lookupOrThrow(AutomobileEngine.REGISTRY)
            .get(ResourceKey.create(AutomobileEngine.REGISTRY, entry.engine()));
        if (frame.isEmpty() || wheel.isEmpty() || engine.isEmpty()) return null;
        GarageService.Components result = new GarageService.Components(
            frame.get(), wheel.get(), engine.get());
        return result.complete() ? result : null;
    }
    public List<VehicleOption> vehicleOptions() { return selectionOptions(); }
    /**
     * Catalog mode lists registry engines. Otherwise each engine stack in inventory slots 0..35
     * becomes an option with button 300 + slot and that slot's synced reason. Stacks without an
     * engine key are skipped.
     */
    public List<PartOption> engineOptions() {
        if (isCatalog()) return options(true);
        ArrayList<PartOption> result = new ArrayList<>();
        var item = AutomobilityItems.AUTOMOBILE_ENGINE.require();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = owner.getInventory().getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) continue;
            ResourceKey<AutomobileEngine> key = stack.get(item.dataComponent.require());
            if (key == null) continue;
            GarageService.Status reason = status(physicalEngineReasons.get(slot).get());
            result.add(new PartOption(key.identifier(), PHYSICAL_ENGINE_ACTION_BASE + slot,
                stack, stack.getCount(), 1, false,
                hasEngineSource() && slot == selectedEngineSourceSlot(),
                reason == GarageService.Status.READY, reason, Part.ENGINE));
        }
        return List.copyOf(result);
    }
    public List<PartOption> wheelOptions() { return options(false); }
    /**
     * With a physical engine source the summary is one debited engine, with the source stack's
     * count as available, and the returned engine as credit. Otherwise the batch is rebuilt from
     * the displayed parts. Creative assembly, or a batch without a replacement, gives empty lists.
     * Debits are named from the replacement, credits from the current parts.
     */
    public ExchangeSummary exchangeSummary() {
        boolean assembly = isCatalog(), free = assembly && owner.isCreative();
        GarageService.Status reason = actionAvailability(assembly ? Action.ASSEMBLE : Action.APPLY).reason();
        GarageService.Components current = currentComponents();
        if (hasEngineSource()) {
            ItemStack debit = display.getItem(PENDING_ENGINE);
            ItemStack credit = display.getItem(RETURNED_ENGINE);
            List<ExchangeLine> debits = debit.isEmpty() ? List.of()
                : List.of(new ExchangeLine(Part.ENGINE, debit, debit.getHoverName(), 1, debit.getCount()));
            List<ExchangeLine> credits = credit.isEmpty() ? List.of()
                : List.of(new ExchangeLine(Part.ENGINE, credit, credit.getHoverName(), 1, -1));
            return new ExchangeSummary(debits, credits, reason, false, false);
        }
        var batch = GarageService.batch(current, display.getItem(PENDING_ENGINE),
            display.getItem(PENDING_WHEEL), level.registryAccess(), assembly);
        if (free || batch.replacement() == null) return new ExchangeSummary(List.of(), List.of(), reason, assembly, free);
        return new ExchangeSummary(exchangeLines(batch.debits(), batch.replacement(), false),
            exchangeLines(batch.credits(), current, true), reason, assembly, false);
    }
    /**
     * countIndex reads the recipeCounts order frame, engine, wheel. Credits show -1 because they
     * go to the player. A stack of any other item throws.
     */
    private List<ExchangeLine> exchangeLines(List<ItemStack> stacks, GarageService.Components parts, boolean credits) {
        ArrayList<ExchangeLine> lines = new ArrayList<>();
        for (ItemStack stack : stacks) {
            final Part part;
            final Identifier id;
            final int countIndex;
            if (stack.is(AutomobilityItems.AUTOMOBILE_FRAME.require())) {
                part = Part.FRAME; id = parts.frame().unwrapKey().orElseThrow().identifier(); countIndex = 0;
            } else if (stack.is(AutomobilityItems.AUTOMOBILE_ENGINE.require())) {
                part = Part.ENGINE; id = parts.engine().unwrapKey().orElseThrow().identifier(); countIndex = 1;
            } else if (stack.is(AutomobilityItems.AUTOMOBILE_WHEEL.require())) {
                part = Part.WHEELS; id = parts.wheel().unwrapKey().orElseThrow().identifier(); countIndex = 2;
            } else throw new IllegalStateException("Unrecognized garage exchange part");
            MutableComponent name = Component.translatable((part == Part.FRAME ? "frame."
                : part == Part.ENGINE ? "engine." : "wheel.") + id.getNamespace() + "." + id.getPath());
            lines.add(new ExchangeLine(part, stack, name, stack.getCount(),
                credits ? -1 : recipeCounts.get(countIndex).get()));
        }
        return List.copyOf(lines);
    }
    /**
     * Only shown in catalog mode. The wheel line needs the synced wheel count, while frame and
     * engine need 1 each.
     */
    public List<Requirement> assemblyRequirements() {
        if (!isCatalog()) return List.of();
        GarageService.Components parts = previewComponents();
        if (parts == null) return List.of();
        return List.of(
            new Requirement(parts.frameStack(), recipeCounts.get(0).get(), 1),
            new Requirement(parts.engineStack(), recipeCounts.get(1).get(), 1),
            new Requirement(parts.wheelStack(), recipeCounts.get(2).get(), getRequiredCount()));
    }
    /**
     * Builds options from synced counts and reasons. An installed part outside catalog mode
     * requires 0 items. installed compares against the displayed parts, and selected against the
     * preview.
     */
    private List<PartOption> options(boolean engine) {
        List<Identifier> ids = engine ? engineIds : wheelIds;
        List<DataSlot> counts = engine ? engineCounts : wheelCounts;
        List<DataSlot> reasons = engine ? engineReasons : wheelReasons;
        GarageService.Components current = currentComponents(), preview = previewComponents();
        ArrayList<PartOption> result = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Identifier id = ids.get(i);
            ItemStack icon = template(id, engine);
            GarageService.Status reason = status(reasons.get(i).get());
            ItemStack installedPart = current == null ? ItemStack.EMPTY
                : engine ? current.engineStack() : current.wheelStack();
            ItemStack selectedPart = preview == null ? ItemStack.EMPTY
                : engine ? preview.engineStack() : preview.wheelStack();
            boolean installed = ItemStack.isSameItemSameComponents(icon, installedPart);
            result.add(new PartOption(id, (engine ? ENGINE_ACTION_BASE : WHEEL_ACTION_BASE) + i,
                icon, counts.get(i).get(), installed && !isCatalog()
                    ? 0 : engine ? 1 : getRequiredCount(), installed,
                ItemStack.isSameItemSameComponents(icon, selectedPart),
                reason == GarageService.Status.READY, reason));
        }
        return List.copyOf(result);
    }
    public VehicleDrivingMode drivingMode() { return VehicleDrivingMode.fromId(mode.get()); }
    public VehicleDrivingMode selectedDrivingMode() {
        return drivingMode();
    }
    /**
     * A live, loaded car gives its own rear attachment. Otherwise the id captured in the choice is
     * used, and EMPTY when nothing is selected. The front attachment below is resolved the same
     * way.
     */
    public RearAttachmentType<?> selectedRearAttachmentType() {
        AutomobileEntity car = selectedVehicle();
        return car != null ? car.getRearAttachmentType() : choice() == null
            ? RearAttachmentType.EMPTY : RearAttachmentType.REGISTRY.getOrDefault(choice().rear());
    }
    public FrontAttachmentType<?> selectedFrontAttachmentType() {
        AutomobileEntity car = selectedVehicle();
        return car != null ? car.getFrontAttachmentType() : choice() == null
            ? FrontAttachmentType.EMPTY : FrontAttachmentType.REGISTRY.getOrDefault(choice().front());
    }
    public ItemStack pendingEngine() { return display.getItem(PENDING_ENGINE).copy(); }
    public ItemStack pendingWheel() { return display.getItem(PENDING_WHEEL).copy(); }
    /**
     * Reads the selected vehicle's parts from the stamped display stacks. This works on the
     * client, which has no expected field. It gives null unless the binding matches the selected
     * id and all three parts resolve to complete components.
     */
    public GarageService.Components currentComponents() {
        if (!GarageReadonlySnapshotBinding.matches(selectedChoiceId(),
                display.getItem(DISPLAY_FRAME), display.getItem(DISPLAY_WHEEL),
                display.getItem(DISPLAY_ENGINE))) return null;
        GarageService.Components result = new GarageService.Components(
            AutomobilityItems.AUTOMOBILE_FRAME.require().lookupComponent(display.getItem(DISPLAY_FRAME), level.registryAccess()),
            AutomobilityItems.AUTOMOBILE_WHEEL.require().lookupComponent(display.getItem(DISPLAY_WHEEL), level.registryAccess()),
            AutomobilityItems.AUTOMOBILE_ENGINE.require().lookupComponent(display.getItem(DISPLAY_ENGINE), level.registryAccess()));
        return result.complete() ? result : null;
    }
    /**
     * With a physical engine source only the engine is swapped, and only for a registered,
     * non-empty engine. Otherwise the preview is the batch's replacement, or null.
     */
    public GarageService.Components previewComponents() {
        GarageService.Components current = currentComponents();
        if (current == null) return null;
        if (hasEngineSource()) {
            Holder<AutomobileEngine> engine = AutomobilityItems.AUTOMOBILE_ENGINE.require()
                .lookupComponent(display.getItem(PENDING_ENGINE), level.registryAccess());
            return engine.unwrapKey().isPresent() && !engine.value().isEmpty()
                ? new GarageService.Components(current.frame(), current.wheel(), engine) : null;
        }
        return GarageService.batch(current, display.getItem(PENDING_ENGINE),
            display.getItem(PENDING_WHEEL), level.registryAccess(), isCatalog()).replacement();
    }
    public AutomobileStats currentStats() { return stats(currentComponents()); }
    public AutomobileStats previewStats() { return stats(previewComponents()); }
    /**
     * Null parts give null stats, so the screen can hide them.
     */
    private AutomobileStats stats(GarageService.Components parts) {
        if (parts == null) return null;
        AutomobileStats value = new AutomobileStats();
        value.from(parts.frame().value(), parts.wheel().value(), parts.engine().value());
        return value;
    }
    /**
     * The shorter constructors fill empty ids. The seven-argument form marks only STORED choices
     * as owned, and the five-argument form also uses empty attachments.
     */
    public record Choice(UUID id, Component name, int kind, int prefab, int drivingMode,
                         Identifier rear, Identifier front, Identifier frame,
                         Identifier wheel, Identifier engine, boolean owned) {
        public Choice(UUID id, Component name, int kind, int prefab, int drivingMode,
                      Identifier rear, Identifier front, Identifier frame,
                      boolean owned) {
            this(id, name, kind, prefab, drivingMode, rear, front, frame,
                Automobility.rl("empty"), Automobility.rl("empty"), owned);
        }
        public Choice(UUID id, Component name, int kind, int prefab, int drivingMode,
                      Identifier rear, Identifier front) {
            this(id, name, kind, prefab, drivingMode, rear, front,
                Automobility.rl("empty"), kind == STORED);
        }
        public Choice(UUID id, Component name, int kind, int prefab, int drivingMode) {
            this(id, name, kind, prefab, drivingMode, Automobility.rl("empty"),
                Automobility.rl("empty"));
        }
    }
    /**
     * Validation runs on both sides, including after decode: at most 128 choices and 64 ids per
     * part, a stored count of 0..256, kinds LIVE to CATALOG, and unique choice ids, which
     * selection by id relies on.
     */
    public record OpeningData(BlockPos pos, List<Choice> choices, List<Identifier> engineIds,
                              List<Identifier> wheelIds, UUID desired, boolean catalogMode,
                              int storedCount, boolean resumeTuning) {
        public OpeningData {
            choices = List.copyOf(choices); engineIds = List.copyOf(engineIds); wheelIds = List.copyOf(wheelIds);
            if (choices.size() > MAX_CHOICES || engineIds.size() > MAX_PART_OPTIONS
                || wheelIds.size() > MAX_PART_OPTIONS || storedCount < 0 || storedCount > 256)
                throw new IllegalArgumentException("Invalid garage opening bounds");
            if (choices.stream().anyMatch(c -> c.kind() < LIVE || c.kind() > CATALOG)
                || choices.stream().map(Choice::id).distinct().count() != choices.size())
                throw new IllegalArgumentException("Invalid garage selection bindings");
        }
        public OpeningData(BlockPos pos, List<Choice> choices, List<Identifier> engineIds,
                           List<Identifier> wheelIds, UUID desired, boolean catalogMode,
                           int storedCount) {
            this(pos, choices, engineIds, wheelIds, desired, catalogMode,
                storedCount, false);
        }
        public OpeningData(BlockPos pos, List<Choice> choices) {
            this(pos, choices, List.of(), List.of(), null, false, 0);
        }
        /**
         * Wraps a single live choice with driving mode 0 and empty part ids. The choice is not
         * marked as owned.
         */
        public OpeningData(BlockPos pos, int entityId, UUID uuid, Component name) {
            this(pos, List.of(new Choice(uuid, name, LIVE, -1, 0)));
        }
        public static final StreamCodec<RegistryFriendlyByteBuf, OpeningData> STREAM_CODEC =
            StreamCodec.ofMember(OpeningData::encode, OpeningData::decode);
        /**
         * Field order here must mirror decode exactly. desired is preceded by a presence flag.
         */
        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeBlockPos(pos); buffer.writeVarInt(choices.size());
            for (Choice choice : choices) {
                buffer.writeUUID(choice.id());
                ComponentSerialization.STREAM_CODEC.encode(buffer, choice.name());
                buffer.writeVarInt(choice.kind()); buffer.writeVarInt(choice.prefab()); buffer.writeVarInt(choice.drivingMode());
                buffer.writeIdentifier(choice.rear()); buffer.writeIdentifier(choice.front());
                buffer.writeIdentifier(choice.frame()); buffer.writeIdentifier(choice.wheel());
                buffer.writeIdentifier(choice.engine()); buffer.writeBoolean(choice.owned());
            }
            writeIds(buffer, engineIds); writeIds(buffer, wheelIds);
            buffer.writeBoolean(desired != null); if (desired != null) buffer.writeUUID(desired);
            buffer.writeBoolean(catalogMode); buffer.writeVarInt(storedCount);
            buffer.writeBoolean(resumeTuning);
        }
        private static void writeIds(RegistryFriendlyByteBuf buffer, List<Identifier> ids) {
            buffer.writeVarInt(ids.size());
            for (Identifier id : ids) buffer.writeIdentifier(id);
        }
        /**
         * The count is bounds-checked before any id is read.
         */
        private static List<Identifier> readIds(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PART_OPTIONS)
                throw new IllegalArgumentException("Invalid part option count");
            ArrayList<Identifier> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) ids.add(buffer.readIdentifier());
            return List.copyOf(ids);
        }
        /**
         * Java evaluates constructor arguments left to right, so the reads follow the encode
         * order. The choice count is checked before reading, and the constructor validates the
         * result again.
         */
        private static OpeningData decode(RegistryFriendlyByteBuf buffer) {
            BlockPos pos = buffer.readBlockPos(); int count = buffer.readVarInt();
            if (count < 0 || count > MAX_CHOICES) throw new IllegalArgumentException("Invalid garage choices");
            ArrayList<Choice> choices = new ArrayList<>();
            for (int i = 0; i < count; i++) choices.add(new Choice(buffer.readUUID(),
                ComponentSerialization.STREAM_CODEC.decode(buffer), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readIdentifier(),
                buffer.readIdentifier(), buffer.readIdentifier(), buffer.readIdentifier(),
                buffer.readIdentifier(), buffer.readBoolean()));
            List<Identifier> engines = readIds(buffer), wheels = readIds(buffer);
            UUID desired = buffer.readBoolean() ? buffer.readUUID() : null;
            return new OpeningData(pos, choices, engines, wheels, desired,
                buffer.readBoolean(), buffer.readVarInt(), buffer.readBoolean());
        }
    }
}
