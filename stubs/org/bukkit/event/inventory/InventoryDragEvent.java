// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent {
    private final Map<Integer, ItemStack> newItems;

    /** newItems maps each raw slot the drag covers to the stack it will hold. */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }
}
