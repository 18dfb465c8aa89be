// Stand-in for Minecraft's EntityType: a kind of entity, its factory, size and saved id.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("player"),
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave().build(null));
    public static final EntityType<ItemEntity> ITEM = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("item"),
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build(null));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean serialize;

    EntityType(EntityFactory<T> factory, EntityDimensions dimensions, boolean serialize) {
        this.factory = factory; this.dimensions = dimensions; this.serialize = serialize;
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getValue(key));
    }
    public static Optional<EntityType<?>> by(ValueInput input) { return input.getString("id").flatMap(EntityType::byString); }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    /** Creates the entity the saved data names and loads it; empty when the id is unknown or loading fails. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        Optional<EntityType<?>> type = by(input);
        if (type.isEmpty()) {
            System.err.println("Skipping entity with unknown id " + input.getStringOr("id", "?"));
            return Optional.empty();
        }
        Entity entity = type.get().create(level, reason);
        if (entity == null) return Optional.empty();
        try {
            entity.load(input);
        } catch (RuntimeException e) {
            System.err.println("Failed to load entity " + input.getStringOr("id", "?") + ": " + e);
            return Optional.empty();
        }
        return Optional.of(entity);
    }

    /** Loads an entity and, beneath it, its saved passengers, who board it. */
    public static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason, Function<Entity, Entity> after) {
        return create(input, level, reason).map(after).map(entity -> {
            for (ValueInput child : input.childrenListOrEmpty("Passengers")) {
                Entity passenger = loadEntityRecursive(child, level, reason, after);
                if (passenger != null) passenger.startRiding(entity, true, false);
            }
            return entity;
        }).orElse(null);
    }

    public boolean canSerialize() { return serialize; }
    public EntityDimensions getDimensions() { return dimensions; }
    /** In chunks; every type here is built with the default. */
    public int clientTrackingRange() { return 5; }
    public Component getDescription() {
        Identifier id = getKey(this);
        return Component.translatable(id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath());
    }
    @Override public String toString() { Identifier id = getKey(this); return id == null ? "EntityType[?]" : id.toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }
        /**
         * The category is dropped here, while Minecraft's builder keeps it on the type.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        /**
         * The key is ignored here; Minecraft uses it for the type's description and loot table
         * ids.
         */
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, dimensions, serialize);
        }
    }
}
