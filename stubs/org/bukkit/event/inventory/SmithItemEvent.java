// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Taking the result out of the smithing table's result slot. */
public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, ItemStack result) {
        super(view, 3, result);
    }
}
