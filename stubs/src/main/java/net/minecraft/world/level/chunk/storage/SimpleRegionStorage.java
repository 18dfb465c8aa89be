// Stand-in for Minecraft's SimpleRegionStorage: one compressed NBT file per chunk in a world folder.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage implements AutoCloseable {
    private final Path folder;

    public SimpleRegionStorage(Path folder) { this.folder = folder; }

    private Path file(ChunkPos pos) { return folder.resolve("c." + pos.x() + "." + pos.z() + ".nbt"); }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        Path file = file(pos);
        try {
            if (!Files.isRegularFile(file)) return CompletableFuture.completedFuture(Optional.empty());
            // Reads on the calling thread and returns a finished future; Minecraft reads on its IO
            // worker.
            return CompletableFuture.completedFuture(Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Writes the chunk's data, or deletes it when data is null. */
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        Path file = file(pos);
        try {
            if (data == null) {
                Files.deleteIfExists(file);
            } else {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(data, file);
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Does nothing here, since each write is done at once; Minecraft flushes its region files.
     */
    public CompletableFuture<Void> synchronize(boolean flush) { return CompletableFuture.completedFuture(null); }
    @Override public void close() {}
}
