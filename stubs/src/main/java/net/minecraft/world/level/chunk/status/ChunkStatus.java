// Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated (only FULL is used).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
