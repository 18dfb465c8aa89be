/*
 * Turns the mod's key bindings into client requests for the automobile the local player rides or
 * looks at. It also holds the client-side state those requests share: key mappings, a light-cycle
 * tracker, a queued menu, saved configuration profiles and a short-lived server action message.
 * `initialize` and the `initializeX` methods store the mappings and load the preference and
 * profile files. `tick` then runs once per client tick: it drains every key's queued clicks, opens
 * a pending or requested menu, and sends light, signal, ignition, lock and headlight-dance
 * packets. Each public request method re-checks driver, reach or permission conditions before
 * sending, so screens can call them directly.
 */
package io.github.sylavo.automobility.client.vehicle;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingMode;
import io.github.sylavo.automobility.automobile.driving.VehicleDrivingModeSupport;
import io.github.sylavo.automobility.automobile.engine.VehicleEngineSettings;
import io.github.sylavo.automobility.automobile.light.VehicleLightMode;
import io.github.sylavo.automobility.entity.AutomobileEntity;
import io.github.sylavo.automobility.entity.HitboxEntity;
import io.github.sylavo.automobility.screen.AutomobilityOptionsScreen;
import io.github.sylavo.automobility.screen.VehicleAccessScreen;
import io.github.sylavo.automobility.screen.VehicleSettingsScreen;
import io.github.sylavo.automobility.util.network.ClientPackets;
import io.github.sylavo.automobility.util.network.VehicleAccessPackets;
import io.github.sylavo.automobility.util.network.content.CoreClientContentSession;
import io.github.sylavo.automobility.util.network.content.Mx5Action;
import io.github.sylavo.automobility.util.network.content.Mx5MovingPartsSync;

import java.io.IOException;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;

public final class VehicleClientControls {
    private static KeyMapping settingsKey, lightKey, highBeamKey, engineKey, mx5HeadlightKey;
    /**
     * Turns the MX-5 key's held state and click count into a single press result; it is reset
     * whenever a new mapping is installed.
     */
    private static final Mx5HeadlightKeyEdge mx5HeadlightEdge = new Mx5HeadlightKeyEdge();
    private static KeyMapping signalLeftKey, signalRightKey, hazardsKey, comfortLeftKey, comfortRightKey;
    /**
     * Tracks the light mode across ticks for high-beam key cycling; it is reset whenever the
     * player is not driving or an explicit light or profile selection is sent.
     */
    private static final VehicleLightCycle lightCycle = new VehicleLightCycle();
    /**
     * Advanced once per `tick`, before use, and used as the timestamp for light-cycle observations
     * and queued menus.
     */
    private static long controlTick;
    private static VehicleHudPreferences preferences = VehicleHudPreferences.defaults();
    private static VehicleHudPreferenceStore store;
    /**
     * A menu requested while a chat screen may still be open; `tick` opens it once no screen is
     * shown, or drops it when `evaluate` returns DISCARD.
     */
    private static PendingVehicleMenu<ClientLevel, LocalPlayer, AutomobileEntity> pendingMenu;
    private static KeyMapping lockKey;
    private static VehicleProfileStore profileStore;
    private static List<VehicleConfigurationProfile> profiles = List.of();
    /**
     * Becomes false after a failed profile load; `saveProfile` and `deleteProfile` then refuse, so
     * the unreadable file is not overwritten.
     */
    private static boolean profilesReadable = true;
    /**
     * The server's last access message, shown only for the entity id and level stored with it, and
     * cleared when `feedbackTicks` counts down to zero.
     */
    private static Component actionFeedback;
    private static String feedbackKey;
    private static int feedbackEntity, feedbackTicks;
    private static ClientLevel feedbackLevel;
    private VehicleClientControls() {}

    /**
     * Resets the cycle, tick counter and queued menu, initializes effects, then loads profiles and
     * preferences from the config directory. Either load failure is only logged: `profiles` keeps
     * its prior value and `preferences` stays at defaults.
     */
    public static void initialize(KeyMapping settings, KeyMapping lights, KeyMapping highBeam, KeyMapping engine) {
        engineKey = engine;
        settingsKey = settings; lightKey = lights; highBeamKey = highBeam;
        lightCycle.reset(); controlTick = 0; pendingMenu = null;
        preferences = VehicleHudPreferences.defaults();
        VehicleClientEffects.initialize();
        store = new VehicleHudPreferenceStore(
                FabricLoader.getInstance().getConfigDir().resolve("automobility-vehicle-ui.json"));
        profileStore = new VehicleProfileStore(
                FabricLoader.getInstance().getConfigDir().resolve("automobility-vehicle-profiles.json"));
        try { profiles = profileStore.load(); }
        catch (IOException error) {
            profilesReadable = false;
            Automobility.LOG.warn("Could not read vehicle profiles; preserving the file", error);
        }
        try { preferences = store.load(); }
        catch (IOException error) {
            Automobility.LOG.warn(
                    "Could not read vehicle UI preferences; using defaults and preserving the file", error);
        }
        // The UI state receives the loaded preferences and whether the store could be read;
        // `preferences()` later reads from this state, not from the field.
        VehicleUiState.initialize(FabricLoader.getInstance().getConfigDir(), preferences, store.readable());
    }

    public static void tick(Minecraft client) {
        VehicleClientEffects.tick(client);
        UnifiedVehicleHud.tick(client);
        GarageTestDriveClient.tick(client);
        // Pre-decrement clears the message on the hundredth tick after a 100-tick message arrives.
        // The `> 0` guard stops the counter from going negative once it is idle.
        if (feedbackTicks > 0 && --feedbackTicks == 0) actionFeedback = null;
        if (pendingMenu != null) {
            // The player must exist, be alive, not be removed, and be in the client's current
            // level.
            boolean alive = client.player != null && client.player.isAlive() && !client.player.isRemoved()
                    && client.player.level() == client.level;
            // The effects menu has no vehicle, so it is always reported as a valid target; a
            // vehicle menu passes whether its vehicle is still current and in reach.
            var action = pendingMenu.evaluate(client.level, client.player,
                    client.gui.screen(), controlTick, alive,
                    pendingMenu.kind() == PendingVehicleMenu.Kind.EFFECTS
                            || currentMenuTarget(client, pendingMenu.vehicle()));
            if (action == PendingVehicleMenu.State.DISCARD) pendingMenu = null;
        }
        // Every key is drained on every tick, even when nothing will act on it, so presses made
        // behind a screen cannot pile up and fire later. `open` also counts a queued menu, which
        // suppresses the MX-5 press below.
        boolean openKey = consume(settingsKey), open = openKey || pendingMenu != null;
        boolean toggle = consume(lightKey);
        int lightCycleClicks = consumeClicks(highBeamKey);
        boolean ignition = consume(engineKey), locking = consume(lockKey);
        int leftSignals = consumeClicks(signalLeftKey), rightSignals = consumeClicks(signalRightKey);
        int hazards = consumeClicks(hazardsKey);
        int comfortLeft = consumeClicks(comfortLeftKey), comfortRight = consumeClicks(comfortRightKey);
        int mx5Clicks = consumeClicks(mx5HeadlightKey);
        // Only the ridden automobile counts here; a vehicle under the crosshair does not.
        var auto = client.player != null && client.player.getVehicle() instanceof AutomobileEntity car ? car : null;
        boolean driver = isDriver(client, auto);
        // A press counts only when no screen is shown, no menu is about to open, and the headlight
        // dance is currently allowed.
        boolean mx5Pressed = mx5HeadlightEdge.press(
                mx5HeadlightKey != null && mx5HeadlightKey.isDown(), mx5Clicks,
                client.gui.screen() == null && !open && canControlHeadlightDance(auto));
        long tick = ++controlTick;
        // Observation runs only while driving; otherwise the tracker resets so a sequence from an
        // earlier ride cannot continue.
        if (driver) lightCycle.observe(client.level, auto, client.player, auto.getVehicleLightMode(), tick);
        else lightCycle.reset();

        // Opening a menu returns early, so light, signal and ignition clicks drained this tick are
        // discarded. A settings key press overrides and clears any queued menu.
        if (client.gui.screen() == null && client.player != null) {
            if (openKey) { pendingMenu = null; openSettings(client); return; }
            if (pendingMenu != null) {
                var request = pendingMenu; pendingMenu = null;
                if (request.kind() == PendingVehicleMenu.Kind.EFFECTS)
                    client.gui.setScreen(new AutomobilityOptionsScreen(null));
                else openSettings(client, request.vehicle());
                return;
            }
            // Toggles the lock: value 0 is sent when currently locked, and 1 when unlocked. This
            // needs a key holder but not a driver.
            if (locking) {
                var target = targetVehicle(client);
                if (target != null && target.getVehicleAccess().hasKey(client.player.getUUID()))
                    requestAccess(target, VehicleAccessPackets.Action.LOCK,
                            target.getVehicleAccess().locked() ? 0 : 1, "");
            }
        }
        // `isDriver` already rejects a null `auto`, so the lambdas below and the comfort check
        // only dereference a non-null vehicle, thanks to `&&` short-circuiting.
        boolean signalControls = client.gui.screen() == null && driver;
        // Each key uses its own fixed request code: left 5, right 6, hazards 7, and the comfort
        // keys 8 and 9.
        dispatchSignalClicks(signalControls, leftSignals, () -> requestVehicleSignal(auto, 5));
        dispatchSignalClicks(signalControls, rightSignals, () -> requestVehicleSignal(auto, 6));
        dispatchSignalClicks(signalControls, hazards, () -> requestVehicleSignal(auto, 7));
        boolean comfortEnabled = signalControls && auto.isVehicleComfortSignalsEnabled();
        dispatchSignalClicks(comfortEnabled, comfortLeft, () -> requestVehicleSignal(auto, 8));
        dispatchSignalClicks(comfortEnabled, comfortRight, () -> requestVehicleSignal(auto, 9));
        // The remaining controls need no open screen and the player in the driver seat.
        if (client.gui.screen() != null || !driver) return;
        if (mx5Pressed) requestHeadlightDance(auto);
        // The toggle turns OFF into LOW and any other mode into OFF. When it fires, the cycle is
        // not consulted, so high-beam clicks from the same tick are dropped.
        if (toggle) requestLightMode(auto, auto.getVehicleLightMode() == VehicleLightMode.OFF
                ? VehicleLightMode.LOW : VehicleLightMode.OFF);
        else {
            VehicleLightMode mode = lightCycle.cycle(client.level, auto, client.player,
                    auto.getVehicleLightMode(), tick, lightCycleClicks);
            // `cycle` returns null when the clicks produce no mode to send.
            if (mode != null) ClientPackets.sendVehicleLightModePacket(auto, mode);
        }
        // Ignition state 0 requests a start; any other state requests a stop.
        if (ignition) requestIgnition(auto, auto.getIgnitionState() == 0);
    }

    /**
     * Returns the number of queued clicks, for example 3 for three presses in one tick. An unset
     * mapping yields 0.
     */
    private static int consumeClicks(KeyMapping mapping) {
        int clicks = 0;
        if (mapping != null) while (mapping.consumeClick()) clicks++;
        return clicks;
    }

    /**
     * When not allowed, the already drained clicks are simply lost; when allowed, three clicks
     * send three requests.
     */
    static void dispatchSignalClicks(boolean allowed, int clicks, Runnable send) {
        if (!allowed) return;
        // Requests are ordered intentions, not coalescible booleans.
        for (int click = 0; click < clicks; click++) send.run();
    }

    /**
     * Drains the queue but collapses any number of presses into one true.
     */
    private static boolean consume(KeyMapping mapping) {
        boolean pressed = false;
        if (mapping != null) while (mapping.consumeClick()) pressed = true;
        return pressed;
    }

    /**
     * A ridden or aimed-at vehicle takes priority. Otherwise the general options screen opens only
     * when the player and level exist and no screen is already shown.
     */
    public static boolean openSettings(Minecraft client) {
        var target = targetVehicle(client);
        if (target != null) return openSettings(client, target);
        if (client.player == null || client.level == null || client.gui.screen() != null) return false;
        client.gui.setScreen(new AutomobilityOptionsScreen(null));
        return true;
    }

    /**
     * The driver gets the settings screen directly. Anyone else gets the access screen, which
     * wraps the settings screen.
     */
    private static boolean openSettings(Minecraft client, AutomobileEntity auto) {
        if (!currentMenuTarget(client, auto)) return false;
        var settings = new VehicleSettingsScreen(auto);
        client.gui.setScreen(isDriver(client, auto) ? settings
                : new VehicleAccessScreen(settings, auto));
        return true;
    }

    /**
     * Queues rather than opens, so the request can come from a chat screen; `tick` opens the menu
     * later. It replaces any menu already queued.
     */
    public static boolean queueEffectsSettings(Minecraft client) {
        if (!mayQueueMenu(client)) return false;
        pendingMenu = new PendingVehicleMenu<>(PendingVehicleMenu.Kind.EFFECTS, client.level,
                client.player, null, client.gui.screen(), controlTick);
        return true;
    }

    /**
     * The target is validated at queue time, and `tick` validates it again before opening.
     */
    public static boolean queueSettings(Minecraft client) {
        var target = targetVehicle(client);
        if (!mayQueueMenu(client) || !currentMenuTarget(client, target)) return false;
        pendingMenu = new PendingVehicleMenu<>(PendingVehicleMenu.Kind.VEHICLE, client.level,
                client.player, target, client.gui.screen(), controlTick);
        return true;
    }

    /**
     * Queuing is allowed only with no screen or a chat screen open, and a live player in the
     * client's level.
     */
    private static boolean mayQueueMenu(Minecraft client) {
        return client.player != null && client.player.isAlive() && !client.player.isRemoved()
                && client.level != null && client.player.level() == client.level
                && (client.gui.screen() == null || client.gui.screen() instanceof ChatScreen);
    }

    /**
     * `canUseMenu` rejects a null target first. The level lookup then requires the entity id to
     * still map to this exact instance, which rejects stale references.
     */
    private static boolean currentMenuTarget(Minecraft client, AutomobileEntity target) {
        return canUseMenu(client, target) && target.isAlive()
                && client.level.getEntity(target.getId()) == target;
    }

    public static boolean isDriver(Minecraft client, AutomobileEntity auto) {
        return client.player != null && client.player.isAlive() && client.level != null && auto != null
                && auto.isAlive() && !auto.isRemoved() && auto.level() == client.level
                && client.player.getVehicle() == auto && auto.isDriving(client.player);
    }

    /**
     * Routed through the explicit path so the light cycle resets before the packet is sent.
     */
    public static void requestLightMode(AutomobileEntity auto, VehicleLightMode mode) {
        if (isDriver(Minecraft.getInstance(), auto) && mode != null)
            sendExplicitLightSelection(lightCycle, () -> ClientPackets.sendVehicleLightModePacket(auto, mode));
    }

    public static void initializeMx5HeadlightDance(KeyMapping mapping) {
        mx5HeadlightKey = mapping;
        mx5HeadlightEdge.reset();
    }

    public static Component mx5HeadlightBinding() {
        return binding(mx5HeadlightKey);
    }

    /**
     * Requires reach, a live vehicle with an opening hood, the content session support check, and
     * an MX-5 state that reports itself remote-bound.
     */
    private static boolean mx5Ready(Minecraft client, AutomobileEntity auto) {
        return canUseMenu(client, auto) && auto.isAlive() && auto.hasOpeningHood()
                && CoreClientContentSession.supports(2) && auto.mx5State().remoteBound();
    }

    public static boolean canControlHeadlightDance(AutomobileEntity auto) {
        var client = Minecraft.getInstance();
        return mx5Ready(client, auto) && isDriver(client, auto);
    }

    public static boolean canControlHood(AutomobileEntity auto) {
        var client = Minecraft.getInstance();
        // Hood control needs configure permission rather than the driver seat. `mx5Ready` has
        // already ensured `client.player` is non-null before `getUUID`.
        return mx5Ready(client, auto) && auto.getVehicleAccess().mayConfigure(client.player.getUUID());
    }

    public static boolean requestHeadlightDance(AutomobileEntity auto) {
        if (!canControlHeadlightDance(auto)) return false;
        sendMx5Intent(auto, 2, false);
        return true;
    }

    /**
     * Opening additionally requires `canOpenHood`; closing does not.
     */
    public static boolean requestHood(AutomobileEntity auto, boolean open) {
        if (!canControlHood(auto)) return false;
        if (open && !auto.canOpenHood()) return false;
        sendMx5Intent(auto, 1, open);
        return true;
    }

    /**
     * The request carries the dimension, network id, UUID and current MX-5 state epoch alongside
     * the action code and value.
     */
    private static void sendMx5Intent(AutomobileEntity auto, int action, boolean value) {
        Mx5MovingPartsSync.clientRequest.accept(new Mx5Action(auto.level().dimension().identifier(),
                auto.getId(), auto.getUUID(), auto.mx5State().epoch(), action, value));
    }

    /**
     * Resetting first makes light cycling restart from the explicitly chosen mode rather than
     * continue an earlier click sequence.
     */
    static void sendExplicitLightSelection(VehicleLightCycle state, Runnable sendPacket) {
        state.reset();
        sendPacket.run();
    }

    public static VehicleHudPreferences preferences() { return VehicleUiState.current().basic(); }

    /**
     * Stopping the engine also deactivates cruise locally before the packet is sent.
     */
    public static void requestIgnition(AutomobileEntity auto, boolean start) {
        if (isDriver(Minecraft.getInstance(), auto)) {
            if (!start) {
                MomentumVehicleCapabilities.deactivateCruise(auto);
            }
            ClientPackets.sendVehicleIgnitionPacket(auto, start);
        }
    }

    public static void requestEngineSettings(AutomobileEntity auto, VehicleEngineSettings settings) {
        if (canConfigureDriving(auto) && settings != null)
            ClientPackets.sendVehicleEngineSettingsPacket(auto, settings);
    }

    public static void initializeLock(KeyMapping mapping) { lockKey = mapping; }

    public static KeyMapping lockKey() { return lockKey; }

    public static void initializeSignals(KeyMapping left, KeyMapping right, KeyMapping hazards) {
        signalLeftKey = left; signalRightKey = right; hazardsKey = hazards;
    }

    public static KeyMapping signalLeftKey() { return signalLeftKey; }
    public static KeyMapping signalRightKey() { return signalRightKey; }
    public static KeyMapping hazardsKey() { return hazardsKey; }

    public static void initializeComfortSignals(KeyMapping left, KeyMapping right) {
        comfortLeftKey = left;
        comfortRightKey = right;
    }

    public static KeyMapping comfortLeftKey() { return comfortLeftKey; }
    public static KeyMapping comfortRightKey() { return comfortRightKey; }

    public static void requestVehicleSignal(AutomobileEntity auto, int request) {
        if (isDriver(Minecraft.getInstance(), auto))
            ClientPackets.sendVehicleSignalPacket(auto, request);
    }

    /**
     * The current comfort and lock-confirmation flags are resent unchanged, so only automatic
     * cancel changes.
     */
    public static void requestVehicleSignalAutoCancel(AutomobileEntity auto, boolean enabled) {
        if (canConfigureDriving(auto)) {
            requestVehicleSignalSettings(auto, enabled,
                    auto.isVehicleComfortSignalsEnabled(),
                    auto.isVehicleLockSignalConfirmationEnabled());
        }
    }

    public static void requestVehicleSignalSettings(
            AutomobileEntity auto, boolean automaticCancel, boolean comfort, boolean lockConfirmation) {
        if (canConfigureDriving(auto)) {
            ClientPackets.sendVehicleSignalSettingsPacket(
                    auto, automaticCancel, comfort, lockConfirmation);
        }
    }

    /**
     * `matches` is true only when all three flags equal the observed values.
     */
    public record SignalSettings(
            boolean automaticCancel, boolean comfort, boolean lockConfirmation) {
        public boolean matches(
                boolean observedAutomaticCancel, boolean observedComfort,
                boolean observedLockConfirmation) {
            return automaticCancel == observedAutomaticCancel
                    && comfort == observedComfort
                    && lockConfirmation == observedLockConfirmation;
        }
    }

    public static Component signalsHint() {
        return Component.translatable("vehicle.automobility.signals.keys",
                binding(signalLeftKey), binding(signalRightKey), binding(hazardsKey));
    }

    public static Component comfortSignalsHint() {
        return Component.translatable("vehicle.automobility.signals.comfort_keys",
                binding(comfortLeftKey), binding(comfortRightKey));
    }

    /**
     * The ridden automobile wins over the crosshair. A hitbox entity resolves to its automobile.
     */
    public static AutomobileEntity targetVehicle(Minecraft client) {
        if (client.player == null) return null;
        if (client.player.getVehicle() instanceof AutomobileEntity car) return car;
        if (client.hitResult instanceof EntityHitResult hit) {
            if (hit.getEntity() instanceof AutomobileEntity car) return car;
            if (hit.getEntity() instanceof HitboxEntity box) return box.automobile();
        }
        return null;
    }

    /**
     * `distanceToSqr` is compared with 64.0, which limits reach to 8 blocks.
     */
    public static boolean canUseMenu(Minecraft client, AutomobileEntity car) {
        return client.player != null && client.player.isAlive() && client.level != null
                && car != null && !car.isRemoved() && car.level() == client.level
                && client.player.distanceToSqr(car) <= 64.0;
    }

    public static boolean canConfigureDriving(AutomobileEntity car) {
        var client = Minecraft.getInstance();
        return isDriver(client, car) && car.getVehicleAccess().mayConfigure(client.player.getUUID());
    }

    /**
     * INHERIT passes whenever the other checks pass. Any other mode also needs bit 2 of the
     * capability mask: a mask of 3 allows it, a mask of 1 allows only INHERIT.
     */
    public static boolean canSelectDrivingMode(AutomobileEntity car, VehicleDrivingMode mode) {
        return mode != null && canUseMenu(Minecraft.getInstance(), car) && canConfigureDriving(car)
                && MomentumVehicleCapabilities.drivingModeSupported(car)
                && VehicleDrivingModeSupport.stationary(car)
                && (mode == VehicleDrivingMode.INHERIT
                || (car.getVehicleDrivingModeCapabilities() & 2) != 0);
    }

    public static boolean requestDrivingMode(AutomobileEntity car, VehicleDrivingMode mode) {
        if (!canSelectDrivingMode(car, mode)) return false;
        clearActionFeedback();
        ClientPackets.sendVehicleDrivingModePacket(car, mode);
        return true;
    }

    /**
     * When driving modes are unsupported, the profile's mode is ignored. Otherwise it must equal
     * the current mode or be selectable now.
     */
    public static boolean canApplyProfile(AutomobileEntity car, VehicleConfigurationProfile profile) {
        return profile != null && canUseMenu(Minecraft.getInstance(), car) && canConfigureDriving(car)
                && (!MomentumVehicleCapabilities.drivingModeSupported(car)
                || profile.drivingMode() == car.getVehicleDrivingMode()
                || canSelectDrivingMode(car, profile.drivingMode()));
    }

    /**
     * Only reach is checked on the client. Old feedback is cleared so the next server reply is not
     * confused with the previous one.
     */
    public static void requestAccess(
            AutomobileEntity car, VehicleAccessPackets.Action action, int value, String target) {
        if (canUseMenu(Minecraft.getInstance(), car)) {
            clearActionFeedback();
            ClientPackets.sendVehicleAccessPacket(car, action, value, target);
        }
    }

    public static List<VehicleConfigurationProfile> profiles() { return profiles; }

    /**
     * The level is stored with the entity id so the same id in another world does not match. The
     * message lasts 100 ticks.
     */
    public static void receiveActionFeedback(int entity, String key) {
        feedbackEntity = entity;
        feedbackLevel = Minecraft.getInstance().level;
        feedbackTicks = 100;
        feedbackKey = key;
        actionFeedback = Component.translatable("vehicle.automobility.access." + key);
    }

    public static Component feedbackFor(AutomobileEntity car) {
        return car != null && car.getId() == feedbackEntity && car.level() == feedbackLevel
                ? actionFeedback : null;
    }

    /**
     * Only the `profile_applied` and `denied` messages are shown as profile feedback.
     */
    public static Component profileFeedbackFor(AutomobileEntity car) {
        return "profile_applied".equals(feedbackKey) || "denied".equals(feedbackKey)
                ? feedbackFor(car) : null;
    }

    public static void clearActionFeedback() {
        actionFeedback = null; feedbackKey = null; feedbackTicks = 0;
    }

    public static boolean profilesWritable() { return profilesReadable; }

    /**
     * `put` builds a new list, and the field is replaced only after the file is written, so memory
     * never runs ahead of disk.
     */
    public static boolean saveProfile(VehicleConfigurationProfile profile) {
        clearActionFeedback();
        if (!profilesReadable) return false;
        try {
            var next = VehicleProfileStore.put(profiles, profile);
            profileStore.save(next); profiles = next; return true;
        } catch (IOException | RuntimeException error) {
            Automobility.LOG.warn("Could not save vehicle profile", error); return false;
        }
    }

    public static boolean deleteProfile(VehicleConfigurationProfile profile) {
        clearActionFeedback();
        if (!profilesReadable) return false;
        try {
            // Names match case-insensitively, and every matching entry is removed.
            var next = profiles.stream()
                .filter(p -> !p.name().equalsIgnoreCase(profile.name())).toList();
            profileStore.save(next); profiles = next; return true;
        } catch (IOException | RuntimeException error) {
            Automobility.LOG.warn("Could not delete vehicle profile", error); return false;
        }
    }

    /**
     * Applying a profile goes through the explicit light path, so the light cycle resets first.
     */
    public static void applyProfile(AutomobileEntity car, VehicleConfigurationProfile profile) {
        if (canApplyProfile(car, profile)) {
            clearActionFeedback();
            sendExplicitLightSelection(lightCycle,
                    () -> ClientPackets.sendVehicleProfilePacket(car, profile));
        }
    }

    public static Component engineBinding() { return binding(engineKey); }
    public static KeyMapping engineKey() { return engineKey; }

    /**
     * Replaces only the basic part of the current UI state and reports whether saving succeeded.
     */
    public static boolean savePreferences(VehicleHudPreferences value) {
        return value != null && VehicleUiState.save(VehicleUiState.current().withBasic(value));
    }

    public static boolean preferencesWritable() { return VehicleUiState.writable(); }

    public static KeyMapping settingsKey() { return settingsKey; }

    /**
     * A null or unbound mapping shows the translated "unbound" text instead of a key name.
     */
    public static Component binding(KeyMapping mapping) {
        return mapping == null || mapping.isUnbound()
                ? Component.translatable("vehicle.automobility.unbound")
                : mapping.getTranslatedKeyMessage();
    }

    public static Component controlsHint() {
        return Component.translatable("vehicle.automobility.controls",
                binding(settingsKey), binding(lightKey), binding(highBeamKey));
    }
}
