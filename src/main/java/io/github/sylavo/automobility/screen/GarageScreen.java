/*
 * Shows the garage menu on the client, where the player browses owned or catalog vehicles in a
 * rail, watches a rotating preview, picks engines and wheels, and triggers park, deploy, assemble,
 * apply, cancel and test drive actions. Every control is a GarageUiButton that rebuild() recreates
 * from scratch out of the menu's current state. containerTick hashes that state each tick and
 * rebuilds whenever the hash changes. Clicks that change server state go through sendAction as
 * numbered button ids, while view-only clicks change local fields such as mode, tabs, pages and
 * zoom, then rebuild. Camera yaw, zoom and rotation are kept per selected vehicle id in static
 * memory, together with the last mode and engine tab, so they survive reopening the screen within
 * one level.
 */
package io.github.sylavo.automobility.screen;

import io.github.sylavo.automobility.automobile.driving.GarageDrivingStats;
import io.github.sylavo.automobility.automobile.garage.GarageEngineTransferParticipant;
import io.github.sylavo.automobility.entity.GarageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Screen over a GarageScreenHandler menu. The handler supplies all vehicle, part, exchange and
 * action state, and this class keeps only view state such as mode, pages, tabs and camera.
 */
public final class GarageScreen extends AbstractContainerScreen<GarageScreenHandler> {
    public static final int PANEL_WIDTH = 608;
    public static final int PANEL_HEIGHT = 352;
    /**
     * Rail groups and part rows shown per page. Page limits below divide by these, so with 4 per
     * page a list of 9 items spans pages 0 to 2.
     */
    private static final int CARS_PER_PAGE = 4;
    private static final int PARTS_PER_PAGE = 4;

    /**
     * Saved preview state for one vehicle id: yaw in degrees, zoom factor, and whether auto
     * rotation is on.
     */
    private record Camera(float yaw, float zoom, boolean rotating) {}

    /**
     * Level that the static camera memory belongs to. init compares it by reference, so entering
     * another level clears the remembered cameras and view.
     */
    private static Object cameraLevel;
    /**
     * Cameras keyed by selected choice id and shared by every instance of this screen. Insertion
     * order lets rememberCamera drop the oldest entry once 128 are stored.
     */
    private static final Map<UUID, Camera> CAMERAS = new LinkedHashMap<>();
    /**
     * Mode and engine tab that the next screen opened in the same level starts with.
     */
    private static GarageUiLayout.Mode rememberedMode = GarageUiLayout.Mode.OVERVIEW;
    private static boolean rememberedEngine = true;

    /**
     * Buttons keyed by server button id and by view id, refilled on every rebuild. They let a
     * control be found again after its widget has been recreated.
     */
    private final Map<Integer, Button> actionButtons = new HashMap<>();
    private final Map<String, Button> viewButtons = new HashMap<>();
    /**
     * Last variant chosen in each vehicle group key, so a collapsed color group keeps showing the
     * variant the player last picked.
     */
    private final Map<String, UUID> rememberedVariants = new HashMap<>();
    /**
     * Group keys on the current rail page, in display order.
     */
    private final List<String> visibleGroups = new ArrayList<>();
    private final GarageSelectionTransition selectionTransition = new GarageSelectionTransition();
    /**
     * Set to false while the selection transition curtain is still fading. Read through
     * previewTransitionSettled.
     */
    private boolean transitionSettled = true;
    /**
     * All GarageUiButtons in creation order. mouseClicked hit tests this list itself before any
     * default handling.
     */
    private final List<GarageUiButton> widgets = new ArrayList<>();
    private GarageUiLayout.Layout layout;
    private GarageUiLayout.Mode mode = GarageUiLayout.Mode.OVERVIEW;
    private boolean engineTab = true;
    private boolean draggingPreview;
    private boolean rotating = true;
    /**
     * Owned-only filter that parts() passes to GaragePartBrowser.visible.
     */
    private boolean ownedParts;
    /**
     * When set, the tuning drawer shows the exchange summary instead of the inventory slots.
     */
    private boolean exchangePane;
    /**
     * Pending state seen on the previous tick, used to notice the tick on which changes first
     * appear.
     */
    private boolean hadPending;
    /**
     * Set once per instance so that later init calls, for example after a window resize, keep the
     * current mode and tab.
     */
    private boolean initializedView;
    /**
     * Draft components seen on the previous tick. A change resets the part list to its first page.
     */
    private GarageService.Components lastDraft;
    private int carPage;
    private int partPage;
    /**
     * Hash of the state that rebuild last drew from. It is overwritten by the first rebuild, and
     * containerTick rebuilds whenever it differs.
     */
    private int fingerprint = Integer.MIN_VALUE;
    private float yaw = 35f;
    private float zoom = 1f;
    /**
     * Zero means there is no previous frame, which makes advanceRotation skip one step.
     */
    private long lastFrameNanos;
    /**
     * Choice id whose camera is held in yaw and zoom. It is null before the first selection.
     */
    private UUID cameraId;
    /**
     * Full text of a clipped label under the mouse. It is reset on each background pass and shown
     * as a tooltip.
     */
    private Component hoveredClippedText;
    /**
     * Mouse position relative to the panel's top-left corner, in the same relative coordinates
     * that clippedText tests against.
     */
    private int labelMouseX;
    private int labelMouseY;

    /**
     * Area of the vehicle preview, recomputed on each background pass. It is also the drag and
     * scroll target for the camera.
     */
    private GarageUiLayout.Box previewBox;
    private String lastStatus = "";
    /**
     * Ticks left to show the confirmation message after a success status. Counts down from 20 in
     * containerTick.
     */
    private int feedbackTicks;

    public GarageScreen(GarageScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Static memory belongs to one level. A new level object resets cameras, mode and tab to
        // their defaults.
        if (cameraLevel != minecraft.level) {
            cameraLevel = minecraft.level;
            CAMERAS.clear();
            rememberedMode = GarageUiLayout.Mode.OVERVIEW;
            rememberedEngine = true;
        }
        if (!initializedView) {
            // A menu that asks to resume tuning opens in tuning. Otherwise the screen uses the
            // mode last remembered in this level.
            mode = menu.resumeTuning() ? GarageUiLayout.Mode.TUNING : rememberedMode;
            engineTab = rememberedEngine;
            initializedView = true;
        }
        // A screen effect scale of zero counts as reduced motion here and elsewhere, and it turns
        // auto rotation off.
        if (minecraft.options.screenEffectScale().get() == 0) {
            rotating = false;
        }
        // restoreCamera runs before rebuild so the zoom label and the motion toggle reflect the
        // selected vehicle's saved camera.
        restoreCamera();
        rebuild();
    }

    @Nullable
    public Button buttonForAction(int menuButtonId) { return actionButtons.get(menuButtonId); }
    @Nullable public Button buttonForView(String id) { return viewButtons.get(id); }
    public String visibleView() { return mode.name().toLowerCase(Locale.ROOT); }
    public boolean showingEngines() { return engineTab; }
    public boolean showingOwnedParts() { return ownedParts; }
    public boolean showingExchange() { return exchangePane; }
    public float previewZoom() { return zoom; }
    public boolean previewTransitionSettled() { return transitionSettled; }
    public boolean reducedMotion() {
        return minecraft.options.screenEffectScale().get() == 0;
    }
    public List<String> visibleVehicleGroups() { return List.copyOf(visibleGroups); }
    @Nullable public Button buttonForVehicleGroup(String key) { return viewButtons.get("vehicleGroup:" + key); }
    /**
     * Searches every group of the current list in turn. It returns an empty string when the id is
     * null or not found, and restoreCamera relies on that value.
     */
    public String groupKeyFor(UUID id) {
        for (var group : carGroups()) {
            for (var variant : group.variants()) if (variant.id().equals(id)) return group.key();
        }
        return "";
    }

    /**
     * Stores yaw, zoom and rotation under cameraId. At 128 entries a new id evicts the first key
     * in insertion order, while updating an id already stored neither evicts an entry nor moves
     * it.
     */
    private void rememberCamera() {
        if (cameraId != null) {
            if (CAMERAS.size() >= 128 && !CAMERAS.containsKey(cameraId)) {
                CAMERAS.remove(CAMERAS.keySet().iterator().next());
            }
            CAMERAS.put(cameraId, new Camera(yaw, zoom, rotating));
        }
    }

    private void restoreCamera() {
        // Called from init and on every tick. Nothing happens until the menu's selected id differs
        // from cameraId.
        UUID selected = menu.selectedChoiceId();
        if (Objects.equals(selected, cameraId)) return;
        Camera previousCamera = new Camera(yaw, zoom, rotating);
        String previousGroup = menu.isCatalog() ? groupKeyFor(cameraId) : "";
        String nextGroup = menu.isCatalog() ? groupKeyFor(selected) : "";
        // Moving between color variants of the same family group in the catalog keeps the current
        // camera, so changing color does not jump the view.
        boolean sameColors = previousGroup.startsWith("family:") && previousGroup.equals(nextGroup);
        // The outgoing vehicle's camera is saved before cameraId moves to the new id.
        rememberCamera();
        cameraId = selected;
        Camera camera = sameColors ? previousCamera : CAMERAS.get(selected);
        // A vehicle with no saved camera starts at yaw 35 and zoom 1.
        yaw = camera == null ? 35f : camera.yaw();
        zoom = camera == null ? 1f : camera.zoom();
        // Auto rotation resumes only if motion is allowed and the saved camera had it on.
        rotating = minecraft.options.screenEffectScale().get() != 0 && (camera == null || camera.rotating());
        // Clearing lastFrameNanos keeps the first frame from adding time that passed while the
        // previous vehicle was shown.
        lastFrameNanos = 0;
        draggingPreview = false;
        partPage = 0;
        List<GarageVehicleCatalog.Group<GarageScreenHandler.VehicleOption>> groups = carGroups();
        // Moves the rail to the page holding the selection and records the selected variant for
        // its group. For example, group index 9 gives page 9 / 4 = 2.
        for (int i = 0; i < groups.size(); i++) {
            for (var variant : groups.get(i).variants()) if (variant.id().equals(selected)) {
                carPage = i / CARS_PER_PAGE;
                rememberedVariants.put(groups.get(i).key(), selected);
            }
        }
    }

    private void show(GarageUiLayout.Mode next) {
        // Mode changes are ignored while an item is on the cursor. Hovered and quick-craft slots
        // are cleared because the new mode may hide the inventory.
        if (!menu.getCarried().isEmpty()) return;
        rememberCamera();
        mode = next;
        rememberedMode = mode;
        hoveredSlot = null;
        quickCraftSlots.clear();
        rebuild();
    }

    /**
     * Sets and remembers the engine or wheel tab, then opens tuning at the first part page.
     */
    private void tune(boolean engine) {
        engineTab = engine;
        rememberedEngine = engine;
        partPage = 0;
        show(GarageUiLayout.Mode.TUNING);
    }
    private void exchange() {
        // Ignored while carrying an item, like show. Otherwise it opens tuning with the exchange
        // pane in the drawer.
        if (!menu.getCarried().isEmpty()) return;
        exchangePane = true;
        show(GarageUiLayout.Mode.TUNING);
    }
    /**
     * Zoom passes through GaragePreviewCamera.clampZoom and is saved for this vehicle. The rebuild
     * then refreshes the zoom label and which zoom buttons are enabled.
     */
    private void setZoom(float next) { zoom = GaragePreviewCamera.clampZoom(next); rememberCamera(); rebuild(); }

    private GarageUiButton widget(GarageUiLayout.Box box, Component label, GarageUiButton.Style style,
                                  Runnable action) {
        // Every control is created here, so it is both tracked in widgets and registered as a
        // renderable child.
        GarageUiButton result = new GarageUiButton(box, label, b -> action.run(), style);
        widgets.add(result);
        return addRenderableWidget(result);
    }

    private GarageUiButton view(String id, GarageUiLayout.Box box, Component label,
                                GarageUiButton.Style style, Runnable action) {
        GarageUiButton result = widget(box, label, style, action);
        // Registers the control under a string id for focus restore and for buttonForView.
        viewButtons.put(id, result);
        return result;
    }

    private GarageUiButton action(int id, GarageUiLayout.Box box, Component label,
                                  GarageUiButton.Style style) {
        GarageUiButton result = widget(box, label, style, () -> sendAction(id));
        // Registers a control that sends its id to the server. A later action with the same id
        // replaces the map entry, but both buttons stay on screen.
        actionButtons.put(id, result);
        return result;
    }

    private void sendAction(int id) {
        // Sends nothing when the layout is too small, when the client has no game mode or player,
        // or when the player's open container is no longer this menu.
        if (layout.small() || minecraft.gameMode == null || minecraft.player == null
                || minecraft.player.containerMenu != menu) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void rebuild() {
        // Focus is captured as an id because clearWidgets discards the focused object. The same id
        // is then looked up among the new widgets.
        Integer focusedAction = null;
        String focusedView = null;
        GuiEventListener focused = getFocused();
        for (var e : actionButtons.entrySet()) if (e.getValue() == focused) focusedAction = e.getKey();
        for (var e : viewButtons.entrySet()) if (e.getValue() == focused) focusedView = e.getKey();
        clearWidgets();
        widgets.clear();
        actionButtons.clear();
        viewButtons.clear();
        // Layout depends on screen size and mode. leftPos and topPos follow its panel, so
        // inherited slot drawing lines up with it.
        layout = GarageUiLayout.compute(width, height, mode);
        leftPos = layout.panel().x();
        topPos = layout.panel().y();
        // A screen too small for the panel gets only a Back button. The fingerprint is not
        // updated, and containerTick never rebuilds while the layout is small.
        if (layout.small()) {
            GarageUiButton close = view("close", new GarageUiLayout.Box(
                    Math.max(0, width / 2 - 60), Math.max(0, height - 32), Math.min(120, width), 20),
                    Component.translatable("gui.back"), GarageUiButton.Style.SECONDARY, this::onClose);
            setInitialFocus(close);
            return;
        }

        GarageUiButton overview = view("overview", layout.at(254, 12, 76, 22), text("polish.overview"),
                GarageUiButton.Style.TAB, () -> show(GarageUiLayout.Mode.OVERVIEW));
        GarageUiButton tuning = view("tuning", layout.at(334, 12, 68, 22), text("polish.tuning"),
                GarageUiButton.Style.TAB, () -> show(GarageUiLayout.Mode.TUNING));
        GarageUiButton details = view("details", layout.at(406, 12, 68, 22), text("polish.details"),
                GarageUiButton.Style.TAB, () -> show(GarageUiLayout.Mode.DETAILS));
        overview.setSelected(mode == GarageUiLayout.Mode.OVERVIEW);
        tuning.setSelected(mode == GarageUiLayout.Mode.TUNING);
        details.setSelected(mode == GarageUiLayout.Mode.DETAILS);
        boolean empty = menu.getCarried().isEmpty();
        // View tabs are disabled while an item is carried, matching the guard in show.
        details.active = overview.active = tuning.active = empty;
        GarageUiButton rotation = view("rotation", layout.at(478, 12, 78, 22), text("polish.motion"),
                GarageUiButton.Style.QUIET, () -> {
                    rotating = !rotating;
                    rememberCamera();
                    rebuild();
                });
        rotation.setSelected(rotating);
        rotation.setTooltip(Tooltip.create(text(rotating ? "rotation.pause" : "rotation.resume")));
        // With reduced motion the motion toggle stays disabled, and its tooltip says why.
        if (minecraft.options.screenEffectScale().get() == 0) {
            rotation.active = false;
            rotation.setTooltip(Tooltip.create(text("workshop.motion_disabled")));
        }
        GarageUiButton close = view("close", layout.at(560, 12, 36, 22), text("polish.close"),
                GarageUiButton.Style.QUIET, this::onClose);
        close.setTooltip(Tooltip.create(text("polish.close")));
        // Draws a multiplication sign in place of the translated label, which remains as the
        // tooltip.
        close.setContentRenderer((g, b, mx, my, pt) -> GarageUiDraw.button(g, font,
                layout.at(560, 12, 36, 22), Component.literal("\u00d7"),
                GarageUiButton.Style.QUIET, b.active, b.isHovered(), b.isFocused(), false, 1f));

        GarageUiButton owned = view("owned", layout.at(14, 50, 53, 22), text("polish.my"),
                GarageUiButton.Style.TAB, () -> { if (menu.isCatalog()) sendAction(5); });
        GarageUiButton catalog = view("catalog", layout.at(69, 50, 53, 22), text("polish.catalog"),
                GarageUiButton.Style.TAB, () -> { if (!menu.isCatalog()) sendAction(5); });
        owned.setSelected(!menu.isCatalog());
        catalog.setSelected(menu.isCatalog());
        // Switching lists requires no pending changes and an empty cursor.
        owned.active = catalog.active = !menu.hasPendingChanges() && menu.getCarried().isEmpty();
        owned.setTooltip(Tooltip.create(text(menu.hasPendingChanges()
                ? "polish.cancel_first" : "owned")));
        catalog.setTooltip(Tooltip.create(text(menu.hasPendingChanges()
                ? "polish.cancel_first" : "catalog")));

        // buildVariants runs after buildCars, so a swatch's action id replaces the rail button's
        // actionButtons entry when both hold the same car's id.
        buildCars();
        if (mode == GarageUiLayout.Mode.OVERVIEW) buildOverview();
        else if (mode == GarageUiLayout.Mode.TUNING) buildTuning();
        else view("engines", layout.at(144, 288, 268, 20), text("polish.back_to_tuning"),
                GarageUiButton.Style.SECONDARY, () -> tune(engineTab));
        buildZoom();
        buildVariants();
        buildPendingBar();
        // A focused rail button is restored by its group key first, since its action id may now
        // point at a swatch. Failing that, focus is restored by action id, then by any other view
        // id.
        if (focusedView != null && focusedView.startsWith("vehicleGroup:")
                && viewButtons.containsKey(focusedView)) setFocused(viewButtons.get(focusedView));
        else if (focusedAction != null && actionButtons.containsKey(focusedAction)) {
            setFocused(actionButtons.get(focusedAction));
        } else if (focusedView != null && viewButtons.containsKey(focusedView)) {
            setFocused(viewButtons.get(focusedView));
        }
        fingerprint = fingerprint();
    }

    private List<GarageScreenHandler.VehicleOption> cars() {
        // Kind 2 marks catalog entries. The catalog list shows only those, and the owned list
        // shows everything else.
        return menu.selectionOptions().stream()
                .filter(o -> (o.kind() == 2) == menu.isCatalog()).toList();
    }

    private List<GarageVehicleCatalog.Group<GarageScreenHandler.VehicleOption>> carGroups() {
        return GarageVehicleCatalog.group(cars(), GarageScreenHandler.VehicleOption::frameId,
                GarageScreenHandler.VehicleOption::id, menu.isCatalog());
    }

    private void buildCars() {
        List<GarageVehicleCatalog.Group<GarageScreenHandler.VehicleOption>> groups = carGroups();
        visibleGroups.clear();
        // Clamps the page after the list may have shrunk. For 9 groups the last page is (9 - 1) /
        // 4 = 2, and for 0 groups it is 0 because -1 / 4 truncates to 0.
        carPage = Math.clamp(carPage, 0, Math.max(0, (groups.size() - 1) / CARS_PER_PAGE));
        for (int i = 0; i < CARS_PER_PAGE; i++) {
            int index = carPage * CARS_PER_PAGE + i;
            if (index >= groups.size()) break;
            GarageVehicleCatalog.Group<GarageScreenHandler.VehicleOption> group = groups.get(index);
            visibleGroups.add(group.key());
            // The shown variant is the group's representative. It gets one predicate for the
            // selected option and one for the variant remembered under this group key.
            GarageScreenHandler.VehicleOption car = group.representative(
                    GarageScreenHandler.VehicleOption::selected,
                    candidate -> candidate.id().equals(rememberedVariants.get(group.key())));
            GarageUiLayout.Box box = layout.at(14, 78 + i * 58, 108, 56);
            // A color group shows its title and its number of colors. A single vehicle shows its
            // name and its kind, and an at-workshop vehicle the player does not own is labelled as
            // shared.
            Component name = group.colorGroup() ? Component.translatable(group.titleKey()) : car.name();
            Component subtitle = group.colorGroup()
                    ? text("picker.colors").copy().append(" \u00b7 " + group.variants().size())
                    : (car.kind() == 0 && !car.owned() ? text("polish.shared") : kindText(car.kind()));
            Component row = Component.empty().append(name).append(" \u00b7 ").append(subtitle);
            GarageUiButton button = view("vehicleGroup:" + group.key(), box, row,
                    GarageUiButton.Style.RAIL, () -> {
                        // A color group clicked outside the overview switches back to the overview
                        // first, since that is where its swatches appear. The server is asked to
                        // select the car only if it is not already selected.
                        if (group.colorGroup() && mode != GarageUiLayout.Mode.OVERVIEW) {
                            show(GarageUiLayout.Mode.OVERVIEW);
                        }
                        if (!car.selected()) sendAction(car.buttonId());
                    });
            // The rail button is also listed under the car's button id, so buttonForAction finds
            // it.
            actionButtons.put(car.buttonId(), button);
            // While changes are pending, only the selected car stays clickable. The other cars'
            // tooltips ask the player to cancel first.
            button.active = menu.getCarried().isEmpty() && (!menu.hasPendingChanges() || car.selected());
            button.setSelected(car.selected());
            button.setTooltip(Tooltip.create(menu.hasPendingChanges() && !car.selected()
                    ? text("polish.cancel_first") : Component.empty().append(row)
                    .append(group.colorGroup() ? "\n" : "")
                    .append(group.colorGroup() ? text("picker.color_help") : Component.empty())));
            // Copies the loop index into an effectively final local so the renderer lambda can use
            // it as the thumbnail slot.
            int thumbnailSlot = i;
            button.setContentRenderer((g, b, mx, my, pt) -> {
                GarageUiDraw.railRow(g, font, box, Component.empty(), null, car.selected(),
                        b.isHovered(), b.isFocused());
                var components = car.components();
                // A thumbnail needs complete components. Otherwise the frame item icon is drawn in
                // the middle of the row.
                if (components != null && components.complete()) {
                    GarageVehicleThumbnail.extract(g, box.x() + 4, box.y() + 2, 100, 34, thumbnailSlot,
                            components, car.rearAttachment(), car.frontAttachment());
                } else {
                    g.item(car.frameIcon(), box.x() + 46, box.y() + 10);
                }
                // nextStratum places the labels above the thumbnail.
                g.nextStratum();
                label(g, name, box.x() + 7, box.y() + 35, 96, 0xFFE8ECE6);
                label(g, subtitle, box.x() + 7, box.y() + 46, 96,
                        car.selected() ? 0xFFD6B783 : 0xFF94A7A5);
            });
        }

        GarageUiButton previous = view("previousCars", layout.at(16, 318, 48, 20),
                text("polish.previous"), GarageUiButton.Style.QUIET, () -> { carPage--; rebuild(); });
        GarageUiButton next = view("nextCars", layout.at(70, 318, 48, 20), text("polish.next"),
                GarageUiButton.Style.QUIET, () -> { carPage++; rebuild(); });
        previous.active = carPage > 0;
        next.active = (carPage + 1) * CARS_PER_PAGE < groups.size();
        previous.setTooltip(Tooltip.create(text("polish.previous")));
        next.setTooltip(Tooltip.create(text("polish.next")));
    }

    private void buildVariants() {
        // Swatches appear only in the catalog overview, and only for the color group holding the
        // selected car.
        if (mode != GarageUiLayout.Mode.OVERVIEW || !menu.isCatalog()) return;
        for (var group : carGroups()) {
            if (!group.colorGroup() || group.variants().stream()
                    .noneMatch(GarageScreenHandler.VehicleOption::selected)) continue;
            // Right-aligns 14-wide swatches on a 16-pixel step that ends at 588. With 3 variants x
            // starts at 588 - 46 = 542, and the last box spans 574 to 588.
            int x = 588 - (group.variants().size() * 16 - 2);
            for (var car : group.variants()) {
                // Every variant's frame must be known to describe; otherwise orElseThrow throws
                // while the screen is being built.
                var info = GarageVehicleCatalog.describe(car.frameId()).orElseThrow();
                GarageUiLayout.Box box = layout.at(x, 84, 14, 18);
                x += 16;
                Component row = Component.empty().append(Component.translatable(group.titleKey()))
                        .append(" \u00b7 ").append(Component.translatable(info.colorKey()));
                GarageUiButton b = action(car.buttonId(), box, row, GarageUiButton.Style.QUIET);
                b.active = menu.getCarried().isEmpty() && (!menu.hasPendingChanges() || car.selected());
                b.setSelected(car.selected());
                b.setTooltip(Tooltip.create(menu.hasPendingChanges() && !car.selected()
                        ? text("polish.cancel_first") : row));
                b.setContentRenderer((g, button, mx, my, pt) -> {
                    GarageUiDraw.button(g, font, box, Component.empty(), GarageUiButton.Style.QUIET,
                            button.active, button.isHovered(), button.isFocused(), car.selected(), 1f);
                    int color = info.colorArgb();
                    // A disabled swatch keeps its RGB but gets alpha 0x66, so it shows faded.
                    if (!button.active) color = (color & 0xFFFFFF) | 0x66000000;
                    g.fill(box.x() + 3, box.y() + 4, box.right() - 3, box.bottom() - 4, color);
                    // A thin gold bar under the swatch marks the selected color.
                    if (car.selected()) g.fill(box.x() + 4, box.bottom() - 2, box.right() - 4,
                            box.bottom() - 1, 0xFFD6B783);
                });
            }
        }
    }

    private GarageScreenHandler.Action primaryAction() {
        // Catalog vehicles are assembled and owned vehicles with pending changes are applied.
        // Otherwise a stored vehicle is deployed and a present one is parked.
        if (menu.isCatalog()) return GarageScreenHandler.Action.ASSEMBLE;
        if (menu.hasPendingChanges()) return GarageScreenHandler.Action.APPLY;
        return menu.isStored() ? GarageScreenHandler.Action.DEPLOY : GarageScreenHandler.Action.PARK;
    }

    private int actionId(GarageScreenHandler.Action action) {
        // Each action has a fixed server button id, except applying with an engine source, which
        // uses the id the menu supplies.
        if (action == GarageScreenHandler.Action.APPLY && menu.hasEngineSource()) {
            return menu.applyButtonId();
        }
        return switch (action) {
            case APPLY -> 0;
            case PARK -> 3;
            case DEPLOY -> 4;
            case ASSEMBLE -> 6;
            case CANCEL -> 7;
            case TEST_DRIVE -> 8;
        };
    }

    private Component actionLabel(GarageScreenHandler.Action action) {
        if (action == GarageScreenHandler.Action.APPLY && menu.hasEngineSource()) {
            // With an engine source, the apply label shows a prepare step, then a confirm step
            // once the menu reports the engine prepared.
            return text(menu.enginePrepared() ? "engine_confirm" : "engine_prepare");
        }
        return text(switch (action) {
            case APPLY -> "polish.apply";
            case PARK -> "park_vehicle";
            case DEPLOY -> "deploy_vehicle";
            case ASSEMBLE -> "assemble";
            case CANCEL -> "polish.cancel";
            case TEST_DRIVE -> "test_drive.start";
        });
    }

    private void buildOverview() {
        overviewPart(true, layout.motorCard());
        overviewPart(false, layout.wheelCard());
        // While changes are pending, the primary slot holds the exchange summary button, and
        // buildPendingBar supplies apply and cancel.
        if (menu.hasPendingChanges()) {
            GarageUiButton summary = view("exchangeOverview", layout.primaryAction(),
                    text("workshop.summary"), GarageUiButton.Style.SECONDARY, this::exchange);
            summary.setTooltip(Tooltip.create(exchangeTooltip()));
            return;
        }
        var selectedAction = primaryAction();
        var availability = menu.actionAvailability(selectedAction);
        GarageUiLayout.Box box = layout.primaryAction();
        GarageUiButton primary = action(actionId(selectedAction), box,
                actionLabel(selectedAction), GarageUiButton.Style.PRIMARY);
        // Enabled state and reason come from the menu's availability. The button's second line
        // shows either ready or that reason.
        primary.active = availability.enabled();
        primary.setTooltip(Tooltip.create(actionTooltip(availability.reason())));
        primary.setContentRenderer((g, b, mx, my, pt) -> {
            GarageUiDraw.button(g, font, box, Component.empty(), GarageUiButton.Style.PRIMARY,
                    b.active, b.isHovered(), b.isFocused(), false, 1f);
            int textColor = b.active ? 0xFF172126 : 0xFF94A7A5;
            label(g, actionLabel(selectedAction), box.x() + 12, box.y() + 10, box.width() - 24,
                    textColor);
            label(g, b.active ? text("polish.ready") : actionReason(availability.reason()),
                    box.x() + 12, box.y() + 29, box.width() - 24, textColor);
        });
    }

    private void overviewPart(boolean engine, GarageUiLayout.Box box) {
        var components = menu.previewComponents();
        var original = menu.currentComponents();
        // Shows the draft part, and falls back to the item's hover name when the part holder has
        // no registry key.
        ItemStack icon = components == null ? ItemStack.EMPTY
                : (engine ? components.engineStack() : components.wheelStack());
        ResourceKey<?> key = components == null ? null
                : (engine ? components.engine().unwrapKey().orElse(null)
                : components.wheel().unwrapKey().orElse(null));
        // A registry key ns:path becomes the translation key engine.ns.path or wheel.ns.path.
        Component name = key == null ? icon.getHoverName()
                : Component.translatable((engine ? "engine." : "wheel.")
                + key.identifier().getNamespace() + "." + key.identifier().getPath());
        // The engine card also counts as changed whenever an engine source is chosen, even if the
        // engine type is the same.
        boolean changed = components != null && original != null && (engine
                ? menu.hasEngineSource() || !components.engine().equals(original.engine())
                : !components.wheel().equals(original.wheel()));
        GarageUiButton card = view(engine ? "engines" : "wheels", box,
                text(engine ? "engine" : "wheels"), GarageUiButton.Style.SECONDARY,
                () -> tune(engine));
        // The card stays disabled until the current components have arrived.
        card.active = original != null;
        card.setContentRenderer((g, b, mx, my, pt) -> {
            GarageUiDraw.partCard(g, font, box, text(engine ? "engine" : "wheels"), name,
                    text(changed ? "polish.pending" : "polish.configure"), null, changed,
                    b.active, b.isHovered(), b.isFocused());
            g.item(icon, box.right() - 23, box.y() + 3);
        });
        card.setTooltip(Tooltip.create(Component.empty().append(name).append("\n")
                .append(text(engine ? "choose_engine_help" : "choose_wheels_help"))));
    }

    private List<GarageScreenHandler.PartOption> parts() {
        var source = engineTab ? menu.engineOptions() : menu.wheelOptions();
        // Passes each option of the current tab to GaragePartBrowser.visible as its id, installed,
        // selected, available and required values, together with the owned-only flag.
        return GaragePartBrowser.visible(source, ownedParts, part -> new GaragePartBrowser.State(
                part.id().toString(), part.installed(), part.selected(), part.available(),
                part.required()));
    }

    private void buildTuning() {
        GarageUiButton engines = view("engines", layout.at(144, 190, 60, 18), text("engine"),
                GarageUiButton.Style.TAB, () -> tune(true));
        GarageUiButton wheels = view("wheels", layout.at(208, 190, 54, 18), text("wheels"),
                GarageUiButton.Style.TAB, () -> tune(false));
        engines.setSelected(engineTab);
        wheels.setSelected(!engineTab);
        // The view id names the filter a click switches to, while the label names the filter now
        // in use.
        GarageUiButton owned = view(ownedParts ? "allParts" : "ownedParts",
                layout.at(266, 190, 90, 18), text(ownedParts
                ? "workshop.owned_only" : "workshop.all_parts"),
                GarageUiButton.Style.TAB, () -> {
                    ownedParts = !ownedParts;
                    // A filter change starts again from the first page.
                    partPage = 0;
                    rebuild();
                });
        owned.setSelected(ownedParts);
        owned.setTooltip(Tooltip.create(text("workshop.filter_help")));
        List<GarageScreenHandler.PartOption> all = parts();
        // Same clamp as the rail, applied to the filtered list.
        partPage = Math.clamp(partPage, 0, Math.max(0, (all.size() - 1) / PARTS_PER_PAGE));
        GarageUiButton previous = view("previousParts", layout.at(360, 190, 24, 18),
                Component.literal("\u2039"), GarageUiButton.Style.QUIET,
                () -> { partPage--; rebuild(); });
        GarageUiButton next = view("nextParts", layout.at(388, 190, 24, 18),
                Component.literal("\u203a"), GarageUiButton.Style.QUIET,
                () -> { partPage++; rebuild(); });
        previous.setTooltip(Tooltip.create(text("polish.previous")));
        next.setTooltip(Tooltip.create(text("polish.next")));
        previous.active = partPage > 0;
        next.active = (partPage + 1) * PARTS_PER_PAGE < all.size();

        for (int i = 0; i < PARTS_PER_PAGE; i++) {
            int index = partPage * PARTS_PER_PAGE + i;
            if (index >= all.size()) break;
            var part = all.get(index);
            GarageUiLayout.Box box = layout.at(144, 210 + i * 25, 268, 23);
            GarageUiButton b = action(part.buttonId(), box, part.name(), GarageUiButton.Style.SECONDARY);
            b.active = part.enabled();
            b.setSelected(part.selected());
            // A required count of 0 means the part costs nothing. Otherwise the row shows owned
            // against needed, such as 1 / 3.
            Component status = part.required() == 0 ? text("workshop.no_cost")
                    : Component.literal(part.available() + " / " + part.required());
            // A disabled part shows its reason, and a part with missing parts shows the shortfall:
            // required 3 and available 1 gives 2×. An enabled part shows installed, selected or
            // available, and outside the catalog a selection is worded as a replacement.
            Component action = !part.enabled() ? (part.reason()
                    == GarageService.Status.MISSING_PARTS
                    ? Component.empty().append(text("workshop.missing")).append(" "
                    + Math.max(0, part.required() - part.available()) + "\u00d7")
                    : reason(part.reason())) : text(part.installed() ? "polish.installed"
                    : part.selected() ? (menu.isCatalog() ? "polish.selected"
                    : "workshop.selected_replacement") : "polish.available");
            MutableComponent tooltipText = Component.empty().append(part.name()).append("\n")
                    .append(text("polish.owned_parts")).append(" ").append(status).append("\n")
                    .append(part.enabled() ? action : reason(part.reason()));
            // Detail lines built from the part's icon stack are appended to the tooltip.
            for (Component detail : GarageEngineItemDetails.lines(part.icon())) {
                tooltipText.append("\n").append(detail);
            }
            b.setTooltip(Tooltip.create(tooltipText));
            b.setContentRenderer((g, button, mx, my, pt) -> {
                GarageUiDraw.button(g, font, box, Component.empty(), GarageUiButton.Style.SECONDARY,
                        button.active, button.isHovered(), button.isFocused(), part.selected(), 1f);
                g.item(part.icon(), box.x() + 5, box.y() + 4);
                label(g, part.name(), box.x() + 26, box.y() + 3, 173,
                        button.active ? 0xFFE8ECE6 : 0xFF94A7A5);
                label(g, action, box.x() + 26, box.y() + 13, 173, !part.enabled() ? 0xFFE9A48F
                        : part.selected() ? 0xFFD6B783 : 0xFF94A7A5);
                // Status color is grey when the part is free, green when enough are owned, and red
                // when short.
                label(g, status, box.right() - 57, box.y() + 8, 51,
                        part.required() == 0 ? 0xFF94A7A5 : part.available() >= part.required()
                                ? 0xFFBDD4A1 : 0xFFE9A48F);
            });
        }

        GarageUiButton inventory = view("inventory", layout.at(426, 190, 79, 18), playerInventoryTitle,
                GarageUiButton.Style.TAB, () -> { exchangePane = false; rebuild(); });
        GarageUiButton exchangeButton = view("exchange", layout.at(509, 190, 79, 18),
                text("workshop.exchange"), GarageUiButton.Style.TAB, this::exchange);
        inventory.setSelected(!exchangePane);
        exchangeButton.setSelected(exchangePane);
        // Disabled while carrying an item, matching the guard in exchange().
        exchangeButton.active = menu.getCarried().isEmpty();
        exchangeButton.setTooltip(Tooltip.create(exchangeTooltip()));
    }

    private void buildZoom() {
        // Zoom steps by 0.1. Zoom out is disabled at or below 1 and zoom in at or above 1.65,
        // while the stored value itself is limited by clampZoom.
        GarageUiButton out = view("zoomOut", layout.at(148, 84, 22, 18), Component.literal("\u2212"),
                GarageUiButton.Style.QUIET, () -> setZoom(zoom - .1f));
        GarageUiButton reset = view("zoomReset", layout.at(174, 84, 48, 18),
                Component.literal(String.format(Locale.ROOT, "%.1f\u00d7", zoom)),
                GarageUiButton.Style.QUIET, () -> setZoom(1f));
        GarageUiButton in = view("zoomIn", layout.at(226, 84, 22, 18), Component.literal("+"),
                GarageUiButton.Style.QUIET, () -> setZoom(zoom + .1f));
        out.active = zoom > 1f;
        in.active = zoom < 1.65f;
        out.setTooltip(Tooltip.create(text("workshop.zoom_out")));
        reset.setTooltip(Tooltip.create(text("workshop.zoom_reset")));
        in.setTooltip(Tooltip.create(text("workshop.zoom_in")));
    }

    private void buildPendingBar() {
        // The test drive button, id 8, appears in every full-size mode. Its tooltip explains the
        // context or why driving is blocked, and in the catalog it also carries the exchange
        // summary.
        var driveState = menu.actionAvailability(GarageScreenHandler.Action.TEST_DRIVE);
        GarageUiButton drive = action(8, layout.at(256, 318, 116, 22), text("test_drive.start"),
                GarageUiButton.Style.PRIMARY);
        drive.active = driveState.enabled();
        Component driveTooltip = driveState.enabled()
                ? text(menu.isCatalog() ? "test_drive.catalog_help"
                : menu.isStored() ? "test_drive.stored_help" : "test_drive.start_help")
                : (menu.hasPendingChanges() ? text("test_drive.pending_help")
                : actionReason(driveState.reason()));
        if (menu.isCatalog()) {
            driveTooltip = Component.empty().append(driveTooltip).append("\n").append(exchangeTooltip());
        }
        drive.setTooltip(Tooltip.create(driveTooltip));

        // The overview without pending changes already has its primary action card, so the rest of
        // the bar is skipped.
        if (!menu.hasPendingChanges() && mode == GarageUiLayout.Mode.OVERVIEW) return;
        var primary = menu.isCatalog() ? GarageScreenHandler.Action.ASSEMBLE
                : GarageScreenHandler.Action.APPLY;
        var availability = menu.actionAvailability(primary);
        // Summary label: the blocking reason if pending changes cannot be applied, the changed
        // parts if they can, and otherwise a plain summary.
        GarageUiButton summary = view("exchangeSummary", layout.at(144, 318, 106, 22),
                !availability.enabled() && menu.hasPendingChanges()
                        ? actionReason(availability.reason())
                        : menu.hasPendingChanges() ? changedParts() : text("workshop.summary"),
                GarageUiButton.Style.QUIET, this::exchange);
        summary.setTooltip(Tooltip.create(exchangeTooltip()));
        summary.active = menu.getCarried().isEmpty();
        GarageUiButton apply = action(actionId(primary), layout.at(378, 318, 126, 22),
                actionLabel(primary), GarageUiButton.Style.PRIMARY);
        apply.active = availability.enabled();
        apply.setTooltip(Tooltip.create(actionTooltip(availability.reason())));
        GarageUiButton cancel = action(7, layout.at(510, 318, 86, 22), text("polish.cancel"),
                GarageUiButton.Style.SECONDARY);
        // Whether cancel is allowed is decided by the menu alone.
        cancel.active = menu.canCancel();
        cancel.setTooltip(Tooltip.create(text("polish.cancel_help")));
    }

    private Component changedParts() {
        // Names the parts that differ between current and draft, and counts an engine source alone
        // as an engine change. Without both sets of components it says only preview.
        var original = menu.currentComponents();
        var draft = menu.previewComponents();
        if (original == null || draft == null) return text("workshop.preview");
        boolean engine = menu.hasEngineSource() || !original.engine().equals(draft.engine());
        boolean wheel = !original.wheel().equals(draft.wheel());
        return Component.empty().append(text("workshop.preview")).append(" \u00b7 ")
                .append(text(engine && wheel ? "workshop.both" : engine ? "engine" : "wheels"));
    }

    private int fingerprint() {
        // Folds every input that rebuild reads into one int: menu state, view flags, and each car,
        // engine option, wheel option and action availability. Each is added as 31 * value + hash,
        // so the order of the lists affects the result.
        int value = Objects.hash(menu.selectedChoiceId(), menu.isCatalog(), menu.getStatus(),
                menu.hasPendingChanges(), menu.currentComponents(), menu.previewComponents(),
                menu.selectedEngineSourceSlot(), menu.engineConfirmationRevision(),
                menu.engineOwnerReason(), menu.pendingEngine().getComponents(),
                menu.pendingEngine().getCount(), menu.returnedEngineView().getComponents(),
                menu.getCarried().isEmpty(), mode, engineTab, ownedParts, exchangePane,
                reducedMotion());
        for (var car : cars()) value = 31 * value + Objects.hash(car.id(), car.kind(), car.selected(),
                car.components());
        for (var engine : menu.engineOptions()) value = 31 * value + Objects.hash(engine.id(),
                engine.buttonId(), engine.icon().getComponents(), engine.icon().getCount(),
                engine.available(), engine.required(), engine.enabled(), engine.selected(),
                engine.reason());
        for (var wheel : menu.wheelOptions()) value = 31 * value + Objects.hash(wheel.id(),
                wheel.buttonId(), wheel.icon().getComponents(), wheel.icon().getCount(),
                wheel.available(), wheel.required(), wheel.enabled(), wheel.selected(), wheel.reason());
        for (var action : GarageScreenHandler.Action.values()) value = 31 * value
                + menu.actionAvailability(action).hashCode();
        return value;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Checked on every tick because the menu's selection can change without a click on this
        // screen.
        restoreCamera();
        // Reduced motion can be switched on while the screen is open, so rotation is stopped and
        // saved here.
        if (reducedMotion() && rotating) {
            rotating = false;
            rememberCamera();
        }
        var draft = menu.previewComponents();
        // A new draft sends the part list back to its first page.
        if (!Objects.equals(lastDraft, draft)) {
            partPage = 0;
            lastDraft = draft;
        }
        // The exchange pane opens by itself only on the tick pending changes first appear with an
        // empty cursor. After that, the player's choice of pane is kept.
        if (menu.hasPendingChanges() && !hadPending && menu.getCarried().isEmpty()) {
            exchangePane = true;
        }
        hadPending = menu.hasPendingChanges();
        // Small layouts are skipped, as rebuild leaves them unchanged.
        if (layout != null && !layout.small() && fingerprint != fingerprint()) rebuild();
        String status = menu.getStatus().name();
        // Feedback fires once per status change. APPLIED, ASSEMBLED and DEPLOYED show the
        // confirmation for 20 ticks, and APPLIED also plays a sound.
        if (!status.equals(lastStatus)) {
            if (status.equals("APPLIED") || status.equals("ASSEMBLED") || status.equals("DEPLOYED")) {
                feedbackTicks = 20;
                if (status.equals("APPLIED")) minecraft.getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.IRON_GOLEM_REPAIR, .9f, .35f));
            }
            lastStatus = status;
        }
        if (feedbackTicks > 0) feedbackTicks--;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Nothing is drawn before init has computed a layout.
        if (layout == null) return;
        if (layout.small()) {
            // The too-small view draws its own backdrop, message and widgets, skipping the
            // inherited container rendering.
            graphics.fill(0, 0, width, height, 0xFF10191D);
            graphics.textWithWordWrap(font, text("too_small"), 16, 20, Math.max(1, width - 32), 0xFFE8ECE6);
            for (GarageUiButton b : widgets) b.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (layout == null || layout.small()) return;
        // Reset here and set again by any clipped label drawn below. The mouse position is made
        // panel-relative to match clippedText.
        hoveredClippedText = null;
        labelMouseX = mouseX - leftPos;
        labelMouseY = mouseY - topPos;
        GarageUiDraw.backdrop(graphics, layout);
        label(graphics, text("polish.brand"), leftPos + 18, topPos + 12, 230, 0xFFE8ECE6);
        label(graphics, text("polish.brand_subtitle"), leftPos + 18, topPos + 25, 230, 0xFF94A7A5);
        GarageUiLayout.Box hero = layout.hero();
        label(graphics, menu.vehicleName(), hero.x() + 14, hero.y() + 10,
                mode == GarageUiLayout.Mode.OVERVIEW ? 330 : 268, 0xFFE8ECE6);
        label(graphics, kindText(menu.isCatalog() ? 2 : menu.isStored() ? 1 : 0), hero.x() + 14,
                hero.y() + 24, 268, 0xFF94A7A5);
        // The overview preview fills the hero box minus a strip at the bottom. Other modes use a
        // fixed 286-wide box.
        if (mode == GarageUiLayout.Mode.OVERVIEW) {
            previewBox = new GarageUiLayout.Box(hero.x() + 6, hero.y() + 35, hero.width() - 12,
                    hero.height() - 65);
        } else {
            previewBox = new GarageUiLayout.Box(hero.x() + 6, hero.y() + 34, 286, hero.height() - 36);
        }
        var components = menu.previewComponents();
        // Falls back to the current components when there is no draft.
        if (components == null) components = menu.currentComponents();
        advanceRotation(mouseX, mouseY);
        // The transition is keyed on the selected id and runs without animation under reduced
        // motion.
        var transition = selectionTransition.update(menu.selectedChoiceId(), System.nanoTime(),
                !reducedMotion());
        transitionSettled = !transition.active();
        if (components != null && components.complete()) {
            GarageVehiclePreview.extract(graphics, previewBox.x(), previewBox.y(), previewBox.width(),
                    previewBox.height(), components, yaw, menu.selectedRearAttachmentType(),
                    menu.selectedFrontAttachmentType(), zoom);
        } else {
            graphics.centeredText(font, menu.selectedChoiceId() == null ? text("empty")
                            : (menu.getStatus() == GarageService.Status.INTEGRATION
                            ? text("preview.integration") : Component.literal("\u2026")),
                    previewBox.x() + previewBox.width() / 2, previewBox.y() + previewBox.height() / 2,
                    0xFF94A7A5);
        }
        if (transition.active()) {
            graphics.nextStratum();
            // Curtain alpha from 0 to 1 becomes the top byte of the ARGB color. For example, 0.5
            // rounds to 128, which gives 0x80111A21.
            int alpha = Math.clamp(Math.round(transition.curtainAlpha() * 255f), 0, 255);
            graphics.fill(previewBox.x(), previewBox.y(), previewBox.right(), previewBox.bottom(),
                    alpha << 24 | 0x111A21);
        }
        var current = GarageDrivingStats.snapshot(menu.currentComponents(), menu.drivingMode());
        var preview = GarageDrivingStats.snapshot(menu.previewComponents(), menu.drivingMode());
        // When there is no preview snapshot, the current one stands in, so every delta reads =.
        if (preview == null) preview = current;
        drawSummaryStats(graphics, current, preview);
        if (mode == GarageUiLayout.Mode.TUNING) {
            drawInstalledParts(graphics);
        }
        if (mode == GarageUiLayout.Mode.TUNING) {
            GarageUiDraw.surface(graphics, layout.drawer(), GarageUiDraw.Surface.DRAWER);
            if (exchangePane) drawExchange(graphics);
            else {
                label(graphics, text("polish.owned_parts"), leftPos + 426, topPos + 214, 162, 0xFF94A7A5);
                // Draws a frame for each slot from index 5 on, the same range that visibleSlot
                // allows.
                for (int i = 5; i < menu.slots.size(); i++) {
                    Slot slot = menu.slots.get(i);
                    GarageUiDraw.inventorySlot(graphics, leftPos + slot.x, topPos + slot.y, false);
                }
            }
        } else if (mode == GarageUiLayout.Mode.DETAILS) drawDetails(graphics, current, preview);
        GarageUiDraw.surface(graphics, layout.footer(), GarageUiDraw.Surface.DRAWER);
        // Pending changes mark the footer with a gold top line. Otherwise the overview footer
        // shows confirmation, a blocking reason or camera help.
        if (menu.hasPendingChanges()) {
            graphics.fill(layout.footer().x(), layout.footer().y(), layout.footer().right(),
                    layout.footer().y() + 1, 0xFFD6B783);
        } else if (mode == GarageUiLayout.Mode.OVERVIEW) {
            var primaryState = menu.actionAvailability(primaryAction());
            Component question = feedbackTicks > 0 ? text("polish.confirmed")
                    : (!primaryState.enabled() ? actionReason(primaryState.reason())
                    : text("workshop.camera_help"));
            label(graphics, question, leftPos + 144, topPos + 325, 106,
                    feedbackTicks > 0 ? 0xFFBDD4A1 : 0xFF94A7A5);
            label(graphics, text("test_drive.footer_help"), leftPos + 380, topPos + 325, 208, 0xFF94A7A5);
        }
        if (mode == GarageUiLayout.Mode.OVERVIEW && current != null) {
            label(graphics, text(current.extended() ? "polish.extended" : "polish.original"),
                    hero.right() - 144, hero.y() + 12, 130, 0xFFD6B783);
        }
    }

    /**
     * Draws four stats as columns 112 pixels apart in the overview, and elsewhere as rows 23
     * pixels apart in tuning and 28 in details.
     */
    private void drawSummaryStats(GuiGraphicsExtractor graphics,
                                  GarageDrivingStats.Snapshot current,
                                  GarageDrivingStats.Snapshot preview) {
        if (current == null || preview == null) return;
        float[] before = {current.acceleration(), current.speedBlocksPerSecond(),
                current.handling(), current.grip()};
        float[] after = {preview.acceleration(), preview.speedBlocksPerSecond(),
                preview.handling(), preview.grip()};
        String[] names = {"acceleration", "speed", "handling", "grip"};
        for (int i = 0; i < names.length; i++) {
            boolean overview = mode == GarageUiLayout.Mode.OVERVIEW;
            int x = leftPos + (overview ? 148 + i * 112 : 438);
            int y = topPos + (overview ? 228 : 63 + i * (mode == GarageUiLayout.Mode.TUNING ? 23 : 28));
            int width = overview ? 100 : 146;
            label(graphics, text((overview ? "workshop.stat." : "polish.stat.") + names[i]),
                    x, y, width - 40, 0xFFE8ECE6);
            float delta = after[i] - before[i];
            String deltaText = delta(before[i], after[i]);
            // Grey when the change is below 0.00001, green for a gain, red for a loss.
            label(graphics, Component.literal(deltaText), x + width - 38, y, 38,
                    Math.abs(delta) < .00001 ? 0xFF94A7A5 : delta > 0f ? 0xFFBDD4A1 : 0xFFE9A48F);
            // The speed bar gets a scale argument of 40 and the other stats get 1.
            GarageUiDraw.statBar(graphics, new GarageUiLayout.Box(x, y + 14, width, 4), before[i],
                    after[i], i == 1 ? 40f : 1f);
        }
    }

    public List<Component> installedPartLabels() {
        // Returns a heading plus one line each for engine and wheels, and the holders must have
        // registry keys or orElseThrow throws. Before components arrive, a loading line replaces
        // the part lines.
        Component heading = text(menu.isCatalog() ? "workshop.base_parts" : "workshop.installed_parts");
        var components = menu.currentComponents();
        if (components == null) return List.of(heading, text("workshop.parts_loading"));
        Identifier engineId = components.engine().unwrapKey().orElseThrow().identifier();
        Identifier wheelId = components.wheel().unwrapKey().orElseThrow().identifier();
        return List.of(heading,
                Component.empty().append(text("engine")).append(": ")
                        .append(Component.translatable("engine." + engineId.getNamespace()
                                + "." + engineId.getPath())),
                Component.empty().append(text("wheels")).append(": ")
                        .append(Component.translatable("wheel." + wheelId.getNamespace()
                                + "." + wheelId.getPath())));
    }

    private void drawInstalledParts(GuiGraphicsExtractor graphics) {
        GarageUiLayout.Box area = layout.installedParts();
        List<Component> lines = installedPartLabels();
        for (int line = 0; line < lines.size(); line++) {
            // Rows sit at offsets 0, 12 and 23, with the heading in grey.
            label(graphics, lines.get(line), area.x() + 8,
                    area.y() + (line == 0 ? 0 : line == 1 ? 12 : 23), 146,
                    line == 0 ? 0xFF94A7A5 : 0xFFE8ECE6);
        }
    }

    private Component installedPartsTooltip() {
        MutableComponent result = Component.empty();
        for (Component line : installedPartLabels()) {
            // A newline is added only once some text exists, so the tooltip has no leading blank
            // line.
            if (!result.getString().isEmpty()) result.append("\n");
            result.append(line);
        }
        return result;
    }

    private void drawDetails(GuiGraphicsExtractor graphics, GarageDrivingStats.Snapshot current,
                             GarageDrivingStats.Snapshot preview) {
        GarageUiDraw.surface(graphics, layout.drawer(), GarageUiDraw.Surface.DRAWER);
        label(graphics, text("polish.parameters"), leftPos + 148, topPos + 197, 246, 0xFFE8ECE6);
        label(graphics, text("current"), leftPos + 416, topPos + 197, 70, 0xFF94A7A5);
        label(graphics, text("preview"), leftPos + 510, topPos + 197, 70, 0xFFD6B783);
        // Values are shown only when both snapshots exist. Headings and help text are drawn either
        // way.
        if (current != null && preview != null) {
            float[] before = {current.acceleration(), current.speedBlocksPerSecond(),
                    current.handling(), current.grip()};
            float[] after = {preview.acceleration(), preview.speedBlocksPerSecond(),
                    preview.handling(), preview.grip()};
            String[] names = {"acceleration", "speed", "handling", "grip"};
            for (int i = 0; i < names.length; i++) {
                int y = topPos + 218 + i * 14;
                label(graphics, text("stat." + names[i]), leftPos + 148, y, 240, 0xFF94A7A5);
                label(graphics, Component.literal(number(before[i])), leftPos + 416, y, 70, 0xFFE8ECE6);
                // Green when the preview is at least the current value, red when it is lower.
                label(graphics, Component.literal(number(after[i])), leftPos + 510, y, 70,
                        after[i] >= before[i] ? 0xFFBDD4A1 : 0xFFE9A48F);
            }
        }
        label(graphics, text("polish.detail_help"), leftPos + 148, topPos + 274, 434, 0xFF94A7A5);
    }

    private static String delta(float before, float after) {
        // Gives the relative change as a signed whole percent. Before 10 and after 12 gives +20%,
        // and after 10.03 gives 0.3%, printed as ≈. Equal values print =, a zero base prints only
        // the sign, and non-finite input prints a dash.
        if (!Float.isFinite(before) || !Float.isFinite(after)) return "\u2014";
        if (Math.abs(after - before) < .00001) return "=";
        if (Math.abs(before) < .00001) return after > before ? "+" : "\u2212";
        // Dividing by the absolute base keeps the sign tied to the direction of change, even when
        // the values are negative.
        double percentage = (after - before) / Math.abs(before) * 100.0;
        return Math.abs(percentage) < .5 ? "\u2248"
                : String.format(Locale.ROOT, "%+.0f%%", percentage);
    }

    private void drawExchange(GuiGraphicsExtractor graphics) {
        // Debits start at y 227 and step down 16 per line. Returns use a fixed block from 267,
        // replaced by an assembly note when the summary is an assembly.
        var summary = menu.exchangeSummary();
        label(graphics, text("workshop.consume"), leftPos + 426, topPos + 214, 162, 0xFFE8ECE6);
        // Creative play consumes nothing, so only a note is shown.
        if (summary.creativeFree()) {
            graphics.textWithWordWrap(font, text("workshop.creative_free"), leftPos + 428,
                    topPos + 232, 156, 0xFF94A7A5);
            return;
        }
        int y = 227;
        for (var line : summary.debits()) {
            drawExchangeLine(graphics, line, y);
            y += 16;
        }
        if (summary.debits().isEmpty()) {
            label(graphics, text("workshop.no_debit"), leftPos + 428, topPos + y, 156, 0xFF94A7A5);
        }
        if (!summary.assembly()) {
            label(graphics, text("workshop.return"), leftPos + 426, topPos + 267, 162, 0xFFE8ECE6);
            y = 279;
            for (var line : summary.credits()) {
                drawExchangeLine(graphics, line, y);
                y += 16;
            }
            if (summary.credits().isEmpty()) {
                label(graphics, text("workshop.no_return"), leftPos + 428, topPos + 282, 156, 0xFF94A7A5);
            }
        } else {
            label(graphics, text("workshop.assembly_help"), leftPos + 428, topPos + 286, 156, 0xFF94A7A5);
        }
    }

    private void drawExchangeLine(GuiGraphicsExtractor graphics,
                                  GarageScreenHandler.ExchangeLine line, int localY) {
        // A negative available count means there is no ownership count, so the name also takes the
        // width of the count column.
        graphics.item(line.icon(), leftPos + 426, topPos + localY - 2);
        Component label = Component.literal(line.count() + "\u00d7 ").append(line.name());
        label(graphics, label, leftPos + 446, topPos + localY + 2,
                line.available() < 0 ? 142 : 101, 0xFFE8ECE6);
        if (line.available() >= 0) {
            label(graphics, Component.literal(line.available() + "/" + line.count()),
                    leftPos + 550, topPos + localY + 2, 38,
                    line.available() >= line.count() ? 0xFFBDD4A1 : 0xFFE9A48F);
        }
    }

    private void advanceRotation(int mouseX, int mouseY) {
        // Turns at 10 degrees per second of frame time, capped at 0.25 s per frame. A 16 ms frame
        // adds 0.16 degrees, and a long stall adds at most 2.5 degrees.
        long now = System.nanoTime();
        // Rotation pauses while the pointer is over the tuning drawer, while dragging, and on the
        // first frame after a reset.
        boolean reading = mode == GarageUiLayout.Mode.TUNING && layout.drawer().contains(mouseX, mouseY);
        if (rotating && !reading && !draggingPreview && lastFrameNanos != 0) {
            double delta = Math.max(0, Math.min(.25, (now - lastFrameNanos) / 1_000_000_000d));
            yaw = (float) ((yaw + delta * 10.0) % 360f);
        }
        // Updated even when paused, so resuming does not add the paused time.
        lastFrameNanos = now;
    }

    private Component statusText() {
        // Blocking statuses get the detailed action reason. Other statuses show the pending help
        // when changes are waiting, and otherwise the plain status text.
        var status = menu.getStatus();
        return switch (status) {
            case MISSING_PARTS, STALE, PROTECTED, ASSEMBLER_REQUIRED, BLOCKED, UNLOADED, OCCUPIED,
                    MOVING, ENGINE_RUNNING, OUT_OF_RANGE, DUPLICATE, STORAGE_ERROR, GARAGE_FULL,
                    RECOVERY_REQUIRED, INVENTORY_FULL -> actionReason(status);
            default -> menu.hasPendingChanges() ? text("polish.pending_help") : reason(status);
        };
    }

    private Component actionTooltip(GarageService.Status status) {
        // When an engine source is chosen, any reason reported by the engine owner replaces the
        // general tooltip.
        if (menu.hasEngineSource()
                && menu.engineOwnerReason() != GarageEngineTransferParticipant.Reason.NONE) {
            return text("engine_reason." + menu.engineOwnerReason().name().toLowerCase(Locale.ROOT));
        }
        return Component.empty().append(actionReason(status)).append("\n")
                .append(exchangeTooltip());
    }

    private Component actionReason(GarageService.Status status) {
        // For missing parts, names the first debit line that falls short: count 4 and available 1
        // gives missing 3× and the item name. Other statuses use the generic status text.
        if (status == GarageService.Status.MISSING_PARTS) {
            for (var line : menu.exchangeSummary().debits()) {
                if (line.available() < line.count()) {
                    return Component.empty().append(text("workshop.missing"))
                            .append(" " + (line.count() - line.available()) + "\u00d7 ")
                            .append(line.name());
                }
            }
        }
        return reason(status);
    }

    private Component exchangeTooltip() {
        // Builds the same consume and return lists as drawExchange, with ownership counts and item
        // detail lines, and adds the engine exchange rules when an engine source is chosen.
        var summary = menu.exchangeSummary();
        MutableComponent text = Component.empty().append(text("workshop.summary"));
        if (summary.creativeFree()) return text.append("\n").append(text("workshop.creative_free"));
        text.append("\n").append(text("workshop.consume"));
        for (var line : summary.debits()) {
            text.append("\n").append(line.count() + "\u00d7 ").append(line.name())
                    .append(" \u00b7 ").append(text("polish.owned_parts"))
                    .append(" " + line.available() + " / " + line.count());
            for (Component detail : GarageEngineItemDetails.lines(line.icon())) {
                text.append("\n").append(detail);
            }
        }
        if (summary.debits().isEmpty()) text.append("\n").append(text("workshop.no_debit"));
        if (!summary.assembly()) {
            text.append("\n").append(text("workshop.return"));
            for (var line : summary.credits()) {
                text.append("\n").append(line.count() + "\u00d7 ").append(line.name());
                for (Component detail : GarageEngineItemDetails.lines(line.icon())) {
                    text.append("\n").append(detail);
                }
            }
            if (summary.credits().isEmpty()) text.append("\n").append(text("workshop.no_return"));
        }
        if (menu.hasEngineSource()) text.append("\n").append(text("engine_exchange_rules"));
        return text;
    }

    private static Component reason(GarageService.Status status) {
        // Each status maps to the translation key status.<lowercase name>, except missing parts,
        // which has its own key.
        return status == GarageService.Status.MISSING_PARTS ? text("polish.missing_parts")
                : text("status." + status.name().toLowerCase(Locale.ROOT));
    }

    private static Component kindText(int kind) {
        // Kind 2 is a catalog car and kind 1 is stored; every other value reads as at the
        // workshop.
        return text(kind == 2 ? "polish.catalog_car" : kind == 1 ? "polish.stored" : "polish.at_workshop");
    }

    private static String number(float value) {
        // Two decimals in the root locale, or a dash for NaN or infinity.
        return Float.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "\u2014";
    }

    private void label(GuiGraphicsExtractor graphics, Component value, int x, int y, int width, int color) {
        // Takes absolute coordinates and converts them to panel-relative ones for clippedText,
        // which adds the panel offset back when drawing.
        clippedText(graphics, value, x - leftPos, y - topPos, width, color);
    }

    private void clippedText(GuiGraphicsExtractor graphics, Component value, int relativeX,
                             int relativeY, int width, int color) {
        // Fits the plain string to the width. When the full width is larger and the mouse is over
        // the label, the unclipped component becomes the tooltip.
        GarageTextLayout.Layout fitted = GarageTextLayout.fit(font, value.getString(), width);
        graphics.text(font, fitted.visualOrder(), leftPos + relativeX, topPos + relativeY, color, false);
        if (GarageTextTooltip.isHoveredClipped(fitted.fullWidth(), relativeX, relativeY, width,
                font.lineHeight, labelMouseX, labelMouseY)) {
            hoveredClippedText = value;
        }
    }

    private boolean inventoryVisible() {
        // The inventory shows only when the layout reports it visible and the exchange pane is not
        // open.
        return layout != null && layout.inventoryVisible() && !exchangePane;
    }

    private boolean visibleSlot(Slot slot) {
        // Only slots from index 5 on belong to the visible inventory. indexOf returns -1 for a
        // slot that is not in the menu.
        return inventoryVisible() && slot != null && menu.slots.indexOf(slot) >= 5;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

    @Override
    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A hidden inventory also clears hoveredSlot, so no tooltip or key press targets it.
        if (!inventoryVisible()) {
            hoveredSlot = null;
            return;
        }
        super.extractSlots(graphics, mouseX, mouseY);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        if (visibleSlot(slot)) super.extractSlot(graphics, slot, mouseX, mouseY);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        // A null slot, meaning a click outside any slot, passes through when the inventory is
        // visible. Clicks on hidden slots are dropped.
        if (!inventoryVisible() || (slot != null && !visibleSlot(slot))) return;
        super.slotClicked(slot, slotId, button, input);
    }

    @Override
    protected boolean checkHotbarKeyPressed(KeyEvent input) {
        // Hotbar number keys move items only while the inventory is visible.
        return inventoryVisible() && super.checkHotbarKeyPressed(input);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Custom tooltips are checked in this order, and each of the first three returns once it
        // applies. A clipped label only shows when none of them match.
        if (layout == null || layout.small()) return;
        if (inventoryVisible()) super.extractTooltip(graphics, mouseX, mouseY);
        if (mode == GarageUiLayout.Mode.TUNING && layout.installedParts().contains(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, installedPartsTooltip(), mouseX, mouseY);
            return;
        }
        if (layout.statsTooltip().contains(mouseX, mouseY)) {
            MutableComponent tooltip = Component.empty().append(text("workshop.delta_help"))
                    .append("\n").append(text("estimate_help"));
            // Wraps at most 240 wide and at least 1, and leaves a margin on narrow screens: a
            // screen 200 wide wraps at 176.
            int tooltipWidth = Math.max(1, Math.min(240, width - 24));
            graphics.setTooltipForNextFrame(font, font.split(tooltip, tooltipWidth), mouseX, mouseY);
            return;
        }
        if (mode == GarageUiLayout.Mode.TUNING && exchangePane
                && layout.at(426, 210, 162, 100).contains(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, exchangeTooltip(), mouseX, mouseY);
            return;
        }
        if (hoveredClippedText != null) {
            graphics.setTooltipForNextFrame(font, hoveredClippedText, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GarageUiButton button : widgets) {
            // Own widgets are hit tested first, with bounds that include the left and top edges
            // but not the right and bottom. A click on any visible widget is consumed, even if
            // that widget is disabled.
            if (!button.visible || event.x() < button.getX() || event.x() >= button.getX() + button.getWidth()
                    || event.y() < button.getY() || event.y() >= button.getY() + button.getHeight()) {
                continue;
            }

            // Ids are read before the click because its handler may rebuild and replace this very
            // button.
            Integer actionId = null;
            String viewId = null;
            for (var entry : actionButtons.entrySet()) if (entry.getValue() == button) actionId = entry.getKey();
            for (var entry : viewButtons.entrySet()) if (entry.getValue() == button) viewId = entry.getKey();
            if (button.active && button.mouseClicked(event, doubleClick)) {
                // The click may have rebuilt the widgets; refocus the replacement control if so.
                if (widgets.contains(button)) {
                    setFocused(button);
                } else if (actionId != null) {
                    setFocused(actionButtons.get(actionId));
                } else if (viewId != null) {
                    setFocused(viewButtons.get(viewId));
                }
            }
            return true;
        }
        if (layout == null || layout.small()) return false;
        // A left click in the preview starts a drag and stops auto rotation. The rebuild updates
        // the motion toggle.
        if (event.button() == 0 && previewBox != null && previewBox.contains(event.x(), event.y())) {
            draggingPreview = true;
            rotating = false;
            rememberCamera();
            rebuild();
            return true;
        }
        // Only clicks inside the shown inventory reach the inherited slot handling.
        if (inventoryVisible() && layout.inventory().inset(0).contains(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }
        // Other clicks on the panel are consumed. Clicks outside it fall through by returning
        // false.
        return layout.panel().contains(event.x(), event.y());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingPreview && event.button() == 0) {
            // Turns 0.65 degrees per pixel, and adding 360 before the remainder keeps yaw in range
            // for ordinary drags. For example, yaw 5 and deltaX -20 give (5 - 13 + 360) % 360 =
            // 352.
            if (Double.isFinite(deltaX)) yaw = (float) ((yaw + deltaX * .65 + 360.0) % 360.0);
            rememberCamera();
            return true;
        }
        return inventoryVisible() && super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A release of any button ends a preview drag and saves the camera.
        if (draggingPreview) {
            draggingPreview = false;
            rememberCamera();
            return true;
        }
        return inventoryVisible() && super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (layout == null || layout.small()) return false;
        // Scrolling over the preview zooms through GaragePreviewCamera.zoomBySteps. A zero or
        // non-finite scroll does nothing.
        if (previewBox != null && previewBox.contains(mouseX, mouseY) && Double.isFinite(scrollY)
                && scrollY != 0) {
            setZoom(GaragePreviewCamera.zoomBySteps(zoom, scrollY));
            return true;
        }
        if (layout.rail().contains(mouseX, mouseY)) {
            // Scrolling down, with a negative scrollY, moves to the next page and scrolling up to
            // the previous. The result is clamped like buildCars.
            carPage = Math.clamp(carPage + (scrollY < 0 ? 1 : -1), 0,
                    Math.max(0, (carGroups().size() - 1) / CARS_PER_PAGE));
            rebuild();
            return true;
        }
        // Part list scrolling works the same way, over the part rows in tuning.
        if (mode == GarageUiLayout.Mode.TUNING
                && layout.at(140, 210, 276, 100).contains(mouseX, mouseY)) {
            partPage = Math.clamp(partPage + (scrollY < 0 ? 1 : -1), 0,
                    Math.max(0, (parts().size() - 1) / PARTS_PER_PAGE));
            rebuild();
            return true;
        }
        return inventoryVisible() && super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Clears a hover left over from a hidden inventory before the key is handled.
        if (!inventoryVisible()) hoveredSlot = null;
        // 256 is the Escape key
        if (input.key() == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        // Saves the camera so the last drag or zoom survives closing. removed does the same when
        // the screen is replaced.
        rememberCamera();
        super.onClose();
    }

    @Override
    public void removed() {
        rememberCamera();
        super.removed();
    }

    private static Component text(String key) {
        // Every screen text key is prefixed with garage.automobility.
        return Component.translatable("garage." + "automobility." + key);
    }
}
