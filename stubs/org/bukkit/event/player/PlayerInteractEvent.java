// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event.Result;
import org.bukkit.inventory.ItemStack;

/** Cancelled means the clicked block is denied; a click into the air has none, so it starts cancelled. */
public class PlayerInteractEvent extends PlayerEvent {
    private final ItemStack item;
    private Result useInteractedBlock;
    private Result useItemInHand = Result.DEFAULT;

    /** A right click on a block. */
    public PlayerInteractEvent(Player player, ItemStack item) {
        this(player, item, true);
    }

    public PlayerInteractEvent(Player player, ItemStack item, boolean onBlock) {
        super(player);
        this.item = item;
        useInteractedBlock = onBlock ? Result.DEFAULT : Result.DENY;
    }

    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Result.DENY;
    }

    /** Cancelling denies the block and the item; uncancelling allows both again. */
    @Override
    public void setCancelled(boolean cancelled) {
        useInteractedBlock = cancelled ? Result.DENY : Result.DEFAULT;
        useItemInHand = cancelled ? Result.DENY : Result.DEFAULT;
    }

    public ItemStack getItem() {
        return item;
    }

    public Result useInteractedBlock() {
        return useInteractedBlock;
    }

    public void setUseInteractedBlock(Result result) {
        useInteractedBlock = result;
    }

    public Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Result result) {
        useItemInHand = result;
    }
}
