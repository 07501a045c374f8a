// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    public MerchantInventory(InventoryHolder holder) {
        super(holder, InventoryType.MERCHANT, 3);
    }
}
