// Stand-in for Minecraft's SynchedEntityData: an entity's values kept equal on server and clients;
// changed values are packed by the entity tracker and assigned on the client.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** Ids continue after those of the nearest superclass that defined any. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> type, EntityDataSerializer<T> serializer) {
        int id = ID_COUNTS.computeIfAbsent(type, c -> {
            for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) if (ID_COUNTS.containsKey(s)) return ID_COUNTS.get(s);
            return 0;
        });
        // Minecraft rejects ids past 254 here; this stub hands out any id.
        ID_COUNTS.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) { return (DataItem<T>) items[accessor.id()]; }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** The changed values since the last call, or null when none changed. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        dirty = false;
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && item.dirty) { item.dirty = false; values.add(item.value()); }
        return values;
    }

    /** Every value that differs from its initial one, or null when none does. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && !Objects.equals(item.value, item.initial)) values.add(item.value());
        return values.isEmpty() ? null : values;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<?> item = value.id() >= 0 && value.id() < items.length ? items[value.id()] : null;
            // An id out of range or with the wrong serializer is skipped here; Minecraft throws on
            // both.
            if (item != null && item.accessor.serializer() == value.serializer()) assign(item, value);
        }
        holder.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataItem<T> item, DataValue<?> value) {
        item.value = (T) value.value();
        holder.onSyncedDataUpdated(item.accessor);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }

        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.put(accessor.id(), new DataItem<>(accessor, value)) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            return this;
        }

        public SynchedEntityData build() {
            int size = items.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            // Ids that were never defined stay null here, and packDirty and getNonDefaultValues
            // skip them; Minecraft's build throws if any id below the size is missing.
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(holder, array);
        }
    }
}
