// Stand-in for Minecraft's PlayerDataStorage: one compressed <uuid>.dat file per player.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final File playerDir;

    public PlayerDataStorage(File playerDir) {
        this.playerDir = playerDir;
        playerDir.mkdirs();
    }

    public void save(Player player) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
            player.saveWithoutId(output);
            Path dir = playerDir.toPath();
            Files.createDirectories(dir);
            // Writes the .dat file in place, where Minecraft writes a temporary file first and
            // keeps the previous file as .dat_old.
            NbtIo.writeCompressed(output.buildResult(), dir.resolve(player.getStringUUID() + ".dat"));
        } catch (IOException e) {
            System.err.println("Failed to save player data for " + player.getName().getString() + ": " + e);
        }
    }

    public Optional<CompoundTag> load(Player player) {
        Path file = playerDir.toPath().resolve(player.getStringUUID() + ".dat");
        // Reads only the .dat file, with no .dat_old fallback and no data fixing, unlike
        // Minecraft's load.
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag));
            return Optional.of(tag);
        } catch (IOException e) {
            System.err.println("Failed to load player data for " + player.getName().getString() + ": " + e);
            return Optional.empty();
        }
    }
}
