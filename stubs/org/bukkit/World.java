// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** Chunks keep their contents while unloaded; only getChunkAt loads one. */
public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Set<Chunk> loaded = new LinkedHashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(chunks.get(key(x, z)));
    }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunk(x, z);
        loaded.add(chunk);
        return chunk;
    }

    public boolean unloadChunkRequest(int x, int z) {
        return loaded.remove(chunks.get(key(x, z)));
    }

    public Chunk[] getLoadedChunks() {
        return loaded.toArray(new Chunk[0]);
    }

    /** Server side: places a block's state at a block column without loading its chunk. */
    public void setBlockState(int blockX, int blockZ, BlockState state) {
        chunk(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)).tileEntities.add(state);
        state.location = new Location(this, blockX, 0, blockZ);
    }

    private Chunk chunk(int x, int z) {
        return chunks.computeIfAbsent(key(x, z), k -> new Chunk());
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
