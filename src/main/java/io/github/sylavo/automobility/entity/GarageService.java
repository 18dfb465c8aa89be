/*
 * Checks and plans part swaps on automobiles, either as single-part changes on a parked car, as
 * changes to a stored car, as catalog builds, or as a staged engine-and-wheel batch, and never
 * moves items itself. Callers first use operatingStatus and accessStatus to find out whether the
 * car may be worked on. They then call plan, planStored, planCatalog or batch, which return a
 * status, the replacement Components and the stacks to consume, return, debit or credit. Every
 * offered part is checked the same way: it must resolve to a registry-keyed, non-empty holder, and
 * the input must match the canonical stack for that key in item and data components. The static
 * engineIntegrationPresent flag is shared by all methods and refuses engine swaps and storage
 * while it is true.
 */
package io.github.sylavo.automobility.entity;

import io.github.sylavo.automobility.automobile.AutomobileEngine;
import io.github.sylavo.automobility.automobile.AutomobileFrame;
import io.github.sylavo.automobility.automobile.AutomobileWheel;
import io.github.sylavo.automobility.item.AutomobileItem;
import io.github.sylavo.automobility.item.AutomobilityItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class GarageService {
    private GarageService() {
    }

    /** Whether an engine integration is present; engine swaps and storage are refused while it is. */
    private static boolean engineIntegrationPresent = true;

    /**
     * The flag is static, so the change affects every later call from any caller. It starts as
     * true, so engine swaps and storage stay refused until this is called with false.
     */
    public static void setEngineIntegrationPresent(boolean present) {
        engineIntegrationPresent = present;
    }

    /**
     * Shared result codes for plans, batches and the operating and access checks.
     */
    public enum Status {
        READY, INSERT_PART, TAKE_OUTPUT, PARK, INVALID_PART, SAME_PART,
        MISSING_PARTS, INTEGRATION, STALE, PROTECTED, NO_VEHICLE, STORED, CATALOG,
        ASSEMBLER_REQUIRED, BLOCKED, UNLOADED, DUPLICATE, STORAGE_ERROR, GARAGE_FULL,
        RECOVERY_REQUIRED, DEPLOYED, ASSEMBLED, CLIENT_REQUIRED, NO_CHANGES,
        INVENTORY_FULL, PENDING_CHANGES, APPLIED, CANCELLED,
        OCCUPIED, MOVING, OUT_OF_RANGE, ENGINE_RUNNING
    }

    /**
     * The three parts of one car, held as registry holders and compared by holder equality in the
     * planning methods.
     */
    public record Components(
            Holder<AutomobileFrame> frame, Holder<AutomobileWheel> wheel, Holder<AutomobileEngine> engine) {
        /**
         * A holder without a registry key fails here even when its value is usable, because the
         * stack builders below need that key.
         */
        public boolean complete() {
            return this.frame.unwrapKey().isPresent()
                    && this.wheel.unwrapKey().isPresent()
                    && this.engine.unwrapKey().isPresent()
                    && !this.frame.value().isEmpty()
                    && !this.wheel.value().isEmpty()
                    && !this.engine.value().isEmpty();
        }

        /** Returns an independent canonical frame part. */
        public ItemStack frameStack() {
            // A holder without a key yields ItemStack.EMPTY instead of failing, and engineStack
            // and wheelStack behave the same way.
            return this.frame.unwrapKey().map(AutomobilityItems.AUTOMOBILE_FRAME.require()::createStack)
                    .orElse(ItemStack.EMPTY);
        }

        /** Returns an independent canonical wheel part; callers choose its total count. */
        public ItemStack wheelStack() {
            return this.wheel.unwrapKey().map(AutomobilityItems.AUTOMOBILE_WHEEL.require()::createStack)
                    .orElse(ItemStack.EMPTY);
        }

        public ItemStack engineStack() {
            return this.engine.unwrapKey().map(AutomobilityItems.AUTOMOBILE_ENGINE.require()::createStack)
                    .orElse(ItemStack.EMPTY);
        }
    }

    /**
     * Holds the outcome of one planned change. replacement is null when the change is denied,
     * returnedPart is the old part handed back (EMPTY when nothing is returned), and requiredCount
     * is how many input items the change consumes.
     */
    public record Plan(Status status, Components replacement, ItemStack returnedPart, int requiredCount) {
        /**
         * Even a denial carries requiredCount, so a caller can still show how many wheels the
         * frame needs.
         */
        static Plan denied(Status status, int requiredCount) {
            return new Plan(status, null, ItemStack.EMPTY, requiredCount);
        }
    }

    /**
     * Only engine and wheel items are accepted as inputs, and frames are not.
     */
    public static boolean accepts(ItemStack stack) {
        return stack.is(AutomobilityItems.AUTOMOBILE_ENGINE.require())
                || stack.is(AutomobilityItems.AUTOMOBILE_WHEEL.require());
    }

    /**
     * Returns an explicit custom name exactly, a matching prefab's item name, the known frame name, or vanilla's fallback.
     * Without garage components or a frame key, the vanilla display name is used.
     */
    public static Component displayName(AutomobileEntity car) {
        var custom = car.getCustomName();
        // The copy keeps callers from mutating the entity's own name component.
        if (custom != null) return custom.copy();
        var components = car.garageComponents();
        if (components == null) return car.getDisplayName();
        var frame = components.frame().unwrapKey();
        if (frame.isEmpty()) return car.getDisplayName();
        // The first prefab in PREFABS order that has this frame key and a prefab name wins.
        // Prefabs without a name are skipped.
        for (var prefab : AutomobileItem.PREFABS) {
            if (prefab.frame().equals(frame.get()) && prefab.prefabName().isPresent()) {
                return prefab.asStack().getHoverName();
            }
        }
        // For example, a frame whose identifier has namespace "a" and path "b" gives the
        // translation key "frame.a.b". The vanilla display-name string is shown when no
        // translation exists.
        var id = frame.get().identifier();
        return Component.translatableWithFallback(
                "frame." + id.getNamespace() + "." + id.getPath(),
                car.getDisplayName().getString());
    }

    /** Storage is offered only without an engine integration, for complete parts with a plain engine. */
    public static boolean supportsStorage(Components components) {
        return !engineIntegrationPresent
                && components != null
                && components.complete()
                && plainEngine(components.engine());
    }

    /**
     * The compact constructor and both accessors copy every stack into a new unmodifiable list. As
     * a result, neither the caller's input lists nor the lists handed out can change a batch. Both
     * lists must be non-null.
     */
    public record Batch(
            Status status, Components replacement, List<ItemStack> debits, List<ItemStack> credits
    ) {
        public Batch {
            debits = copy(debits);
            credits = copy(credits);
        }

        public List<ItemStack> debits() {
            return copy(this.debits);
        }

        public List<ItemStack> credits() {
            return copy(this.credits);
        }

        private static List<ItemStack> copy(List<ItemStack> stacks) {
            return stacks.stream().map(ItemStack::copy).toList();
        }
    }

    /**
     * Resolves a staged engine and wheel change into the parts to debit and the parts to credit.
     */
    public static Batch batch(
            Components current, ItemStack engine, ItemStack wheels, HolderLookup.Provider registries,
            boolean catalog) {
        // Without complete current parts there is nothing to price, so nothing is debited or
        // credited.
        if (current == null || !current.complete()) {
            return new Batch(Status.INVALID_PART, null, List.of(), List.of());
        }
        // An empty engine or wheels slot leaves that part as it is.
        var newEngine = current.engine();
        var newWheel = current.wheel();
        if (!engine.isEmpty()) {
            var selected = AutomobilityItems.AUTOMOBILE_ENGINE.require().lookupComponent(engine, registries);
            var key = selected.unwrapKey();
            // A staged engine must be exactly one canonical engine. A stack carrying extra
            // components, or a stack of two, is rejected before the wheels are looked at.
            if (key.isEmpty()
                    || selected.value().isEmpty()
                    || engine.getCount() != 1
                    || !ItemStack.isSameItemSameComponents(
                            engine, AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key.get()))) {
                return new Batch(Status.INVALID_PART, null, List.of(), List.of());
            }
            newEngine = selected;
        }
        // The frame's wheel base fixes the wheel count. For example, a four-wheel base requires a
        // staged stack of exactly 4, not 5.
        int requiredWheels = current.frame().value().model().wheelBase().wheelCount();
        if (!wheels.isEmpty()) {
            var selected = AutomobilityItems.AUTOMOBILE_WHEEL.require().lookupComponent(wheels, registries);
            var key = selected.unwrapKey();
            // A non-positive count, or one larger than the wheel item's maximum stack size, can
            // never be staged as a single stack, so it is rejected.
            if (key.isEmpty()
                    || selected.value().isEmpty()
                    || wheels.getCount() != requiredWheels
                    || requiredWheels <= 0
                    || requiredWheels > wheels.getMaxStackSize()
                    || !ItemStack.isSameItemSameComponents(
                            wheels, AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(key.get()))) {
                return new Batch(Status.INVALID_PART, null, List.of(), List.of());
            }
            newWheel = selected;
        }
        // A change is detected by holder equality, so restaging the current engine counts as no
        // change.
        boolean engineChanged = !newEngine.equals(current.engine());
        boolean wheelChanged = !newWheel.equals(current.wheel());
        // Catalog builds skip the integration rule. Outside the catalog, an engine change needs no
        // integration and plain engines on both sides.
        if (!catalog
                && engineChanged
                && (engineIntegrationPresent
                || !plainEngine(current.engine())
                || !plainEngine(newEngine))) {
            return new Batch(Status.INTEGRATION, null, List.of(), List.of());
        }
        Components replacement = new Components(current.frame(), newWheel, newEngine);
        // A catalog batch never reports NO_CHANGES, because a catalog build always debits a whole
        // car.
        if (!catalog && !engineChanged && !wheelChanged) {
            return new Batch(Status.NO_CHANGES, current, List.of(), List.of());
        }
        // Debits are the parts the player pays for, and credits are the old parts handed back. For
        // example, changing only the wheels on a four-wheel frame gives debits [new wheels x4] and
        // credits [old wheels x4]. A catalog build debits the frame, the engine and 4 wheels and
        // credits nothing.
        ArrayList<ItemStack> debits = new ArrayList<>();
        ArrayList<ItemStack> credits = new ArrayList<>();
        if (catalog) debits.add(replacement.frameStack());
        if (catalog || engineChanged) debits.add(replacement.engineStack());
        if (catalog || wheelChanged) {
            var stack = replacement.wheelStack();
            stack.setCount(requiredWheels);
            debits.add(stack);
        }
        if (!catalog && engineChanged) credits.add(current.engineStack());
        if (!catalog && wheelChanged) {
            var stack = current.wheelStack();
            stack.setCount(requiredWheels);
            credits.add(stack);
        }
        return new Batch(Status.READY, replacement, debits, credits);
    }

    /** Whether the car is empty, switched off, grounded and at rest. */
    public static boolean parked(AutomobileEntity car) {
        return stationary(
                car.isVehicle(), car.isPassenger(), car.engineRunning(), car.automobileOnGround(),
                car.getHSpeed(), car.getVSpeed(), car.getDeltaMovement().lengthSqr());
    }

    /** Reports why the car is not at rest, or READY when it is. */
    public static Status operatingStatus(AutomobileEntity car) {
        return operatingStatus(
                car.isVehicle(), car.isPassenger(), car.engineRunning(), car.automobileOnGround(),
                car.getHSpeed(), car.getVSpeed(), car.getDeltaMovement().lengthSqr());
    }

    /**
     * The checks run in order. At rest gives READY, then riders give OCCUPIED, then non-finite or
     * negative speeds give PARK, then speeds above the limits give MOVING. After that, a running
     * engine gives ENGINE_RUNNING, and anything else, such as being airborne, gives PARK. For
     * example, an empty, switched-off car with horizontal speed 0.02 reports MOVING.
     */
    static Status operatingStatus(
            boolean occupied, boolean passenger, boolean engine, boolean grounded,
            double horizontalSpeed, double verticalSpeed, double speedSquared) {
        if (stationary(occupied, passenger, engine, grounded, horizontalSpeed, verticalSpeed, speedSquared)) {
            return Status.READY;
        }
        if (occupied || passenger) return Status.OCCUPIED;
        if (!Double.isFinite(horizontalSpeed)
                || !Double.isFinite(verticalSpeed)
                || !Double.isFinite(speedSquared)
                || speedSquared < 0.0) {
            return Status.PARK;
        }
        if (Math.abs(horizontalSpeed) > 0.01
                || Math.abs(verticalSpeed) > 0.035
                || speedSquared > 0.0025) return Status.MOVING;
        return engine ? Status.ENGINE_RUNNING : Status.PARK;
    }

    /** Reports the first failing access check, in order. */
    public static Status accessStatus(
            boolean present, boolean authorized, boolean loaded, boolean inRange,
            boolean areaAccessible) {
        // An unauthorized user and an inaccessible area both report PROTECTED, so the two cannot
        // be told apart from the status alone.
        if (!present) return Status.NO_VEHICLE;
        if (!authorized) return Status.PROTECTED;
        if (!loaded) return Status.UNLOADED;
        if (!inRange) return Status.OUT_OF_RANGE;
        return areaAccessible ? Status.READY : Status.PROTECTED;
    }

    /**
     * All limits are inclusive. The overall squared motion may reach 0.0025, which is a speed of
     * 0.05. Any NaN or infinite speed fails.
     */
    static boolean stationary(
            boolean occupied, boolean passenger, boolean engine, boolean grounded,
            double horizontalSpeed, double verticalSpeed, double speedSquared) {
        return !occupied
                && !passenger
                && !engine
                && grounded
                && Double.isFinite(horizontalSpeed)
                && Double.isFinite(verticalSpeed)
                && Double.isFinite(speedSquared)
                && Math.abs(horizontalSpeed) <= 0.01
                && Math.abs(verticalSpeed) <= 0.035
                && speedSquared >= 0.0
                && speedSquared <= 0.0025;
    }

    /** Plans one part change without moving any items into the world or inventory. */
    public static Plan plan(
            AutomobileEntity car, Components expected, ItemStack input, boolean outputSlotEmpty) {
        // This is the parked-car path, so the car must also pass the parked check.
        return plan(car, expected, input, outputSlotEmpty, false);
    }

    /**
     * A stored car skips the parked check, but riders are still refused. Storage must be supported
     * for the car's current parts, and any failure here is reported as INTEGRATION.
     */
    public static Plan planStored(
            AutomobileEntity car, Components expected, ItemStack input, boolean outputSlotEmpty) {
        if (car == null
                || !GarageService.supportsStorage(car.garageComponents())
                || car.isVehicle()
                || car.isPassenger()) return Plan.denied(Status.INTEGRATION, 0);
        return plan(car, expected, input, outputSlotEmpty, true);
    }

    /**
     * A catalog plan has no live car, so there are no staleness, parking or output-slot checks,
     * and returnedPart is always EMPTY. An empty input returns the base unchanged as READY with a
     * count of 0.
     */
    public static Plan planCatalog(
            Components base, ItemStack input, HolderLookup.Provider registry) {
        if (base == null || !base.complete()) return Plan.denied(Status.INVALID_PART, 0);
        if (input.isEmpty()) return new Plan(Status.READY, base, ItemStack.EMPTY, 0);
        if (input.is(AutomobilityItems.AUTOMOBILE_WHEEL.require())) {
            int required = base.frame().value().model().wheelBase().wheelCount();
            var part = AutomobilityItems.AUTOMOBILE_WHEEL.require().lookupComponent(input, registry);
            var key = part.unwrapKey();
            if (key.isEmpty()
                    || part.value().isEmpty()
                    || !ItemStack.isSameItemSameComponents(
                    input, AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(key.get()))) {
                return Plan.denied(Status.INVALID_PART, required);
            }
            // Wheels are counted against the input's own maximum stack size. More wheels than
            // required are allowed, and requiredCount tells the caller to consume only the
            // required number.
            return validCount(required, input.getCount(), input.getMaxStackSize())
                    ? new Plan(Status.READY, new Components(
                            base.frame(), part, base.engine()), ItemStack.EMPTY, required)
                    : Plan.denied(Status.MISSING_PARTS, required);
        }
        if (input.is(AutomobilityItems.AUTOMOBILE_ENGINE.require())) {
            var part = AutomobilityItems.AUTOMOBILE_ENGINE.require().lookupComponent(input, registry);
            var key = part.unwrapKey();
            return !key.isEmpty()
                    && !part.value().isEmpty()
                    && ItemStack.isSameItemSameComponents(
                    input, AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key.get()))
                    ? new Plan(Status.READY, new Components(
                            base.frame(), base.wheel(), part), ItemStack.EMPTY, 1)
                    : Plan.denied(Status.INVALID_PART, 1);
        }
        return Plan.denied(Status.INVALID_PART, 0);
    }

    /**
     * The order of the checks decides which status the player sees. For example, a stale snapshot
     * reports STALE even while the car is moving.
     */
    private static Plan plan(
            AutomobileEntity car, Components expected, ItemStack input, boolean outputSlotEmpty,
            boolean stored) {
        var current = car.garageComponents();
        if (current == null || !current.complete()) return Plan.denied(Status.INVALID_PART, 0);
        // expected must equal the car's current parts exactly, and any difference in a holder
        // gives STALE.
        if (!current.equals(expected)) return Plan.denied(Status.STALE, 0);
        if (!stored && !parked(car)) return Plan.denied(Status.PARK, 0);
        if (!outputSlotEmpty) return Plan.denied(Status.TAKE_OUTPUT, 0);
        if (input.isEmpty()) return Plan.denied(Status.INSERT_PART, 0);
        if (input.is(AutomobilityItems.AUTOMOBILE_WHEEL.require())) {
            int required = current.frame().value().model().wheelBase().wheelCount();
            var part = AutomobilityItems.AUTOMOBILE_WHEEL.require()
                    .lookupComponent(input, car.registryAccess());
            var key = part.unwrapKey();
            if (key.isEmpty() || part.value().isEmpty()) return Plan.denied(Status.INVALID_PART, required);
            var canonical = AutomobilityItems.AUTOMOBILE_WHEEL.require().createStack(key.get());
            if (!ItemStack.isSameItemSameComponents(input, canonical)) {
                return Plan.denied(Status.INVALID_PART, required);
            }
            // Offering the wheel type already fitted is refused as SAME_PART before the counts are
            // checked.
            if (part.equals(current.wheel())) return Plan.denied(Status.SAME_PART, required);
            var returned = current.wheelStack();
            // The count is checked against the old wheel stack's maximum size, since that stack is
            // handed back. For example, on a four-wheel frame an input of 6 is READY with
            // requiredCount 4 and 4 old wheels returned, while an input of 3 gives MISSING_PARTS.
            if (!validCount(required, input.getCount(), returned.getMaxStackSize())) {
                return Plan.denied(Status.MISSING_PARTS, required);
            }
            returned.setCount(required);
            return new Plan(Status.READY, new Components(
                    current.frame(), part, current.engine()), returned, required);
        }
        if (input.is(AutomobilityItems.AUTOMOBILE_ENGINE.require())) {
            var part = AutomobilityItems.AUTOMOBILE_ENGINE.require()
                    .lookupComponent(input, car.registryAccess());
            var key = part.unwrapKey();
            if (key.isEmpty() || part.value().isEmpty()) return Plan.denied(Status.INVALID_PART, 1);
            var canonical = AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key.get());
            if (!ItemStack.isSameItemSameComponents(input, canonical)) {
                return Plan.denied(Status.INVALID_PART, 1);
            }
            if (part.equals(current.engine())) return Plan.denied(Status.SAME_PART, 1);
            // An engine swap needs no integration and plain engines both before and after. The old
            // engine comes back as its canonical stack.
            if (!engineIntegrationPresent
                    && plainEngine(current.engine())
                    && plainEngine(part)) {
                return new Plan(Status.READY, new Components(
                        current.frame(), current.wheel(), part), current.engineStack(), 1);
            }
            return Plan.denied(Status.INTEGRATION, 1);
        }
        return Plan.denied(Status.INVALID_PART, 0);
    }

    /** The required count must be positive, fit within the maximum and be covered by what is provided. */
    static boolean validCount(int required, int provided, int maximum) {
        return required > 0 && required <= maximum && provided >= required;
    }

    /**
     * Only the six listed engine keys count as plain, and a holder without a key is never plain.
     */
    private static boolean plainEngine(Holder<AutomobileEngine> engine) {
        return engine.unwrapKey().map(key -> key.equals(AutomobileEngine.STONE)
                || key.equals(AutomobileEngine.IRON)
                || key.equals(AutomobileEngine.COPPER)
                || key.equals(AutomobileEngine.GOLD)
                || key.equals(AutomobileEngine.DIAMOND)
                || key.equals(AutomobileEngine.CREATIVE)).orElse(false);
    }
}
