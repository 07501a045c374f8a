// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** The meta of an item that places a block with contents, such as a shulker box. */
public class BlockStateMeta extends ItemMeta {
    private final BlockState blockState;

    public BlockStateMeta(BlockState blockState) {
        this.blockState = blockState;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
