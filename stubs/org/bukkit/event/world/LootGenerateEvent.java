// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Loot about to fill a container; what stays in the list is what it gets. */
public class LootGenerateEvent extends Event {
    private final List<ItemStack> loot;

    public LootGenerateEvent(List<ItemStack> loot) {
        this.loot = loot;
    }

    public List<ItemStack> getLoot() {
        return loot;
    }
}
