// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;

public class Chunk {
    final List<BlockState> tileEntities = new ArrayList<>();

    public BlockState[] getTileEntities() {
        return tileEntities.toArray(new BlockState[0]);
    }
}
