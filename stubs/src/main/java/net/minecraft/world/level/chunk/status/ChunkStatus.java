// Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated (only FULL is used).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
    @Override public String toString() { return "full"; }
}
