// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private final List<ItemStack> items = new ArrayList<>();

    public List<ItemStack> getItems() {
        return List.copyOf(items);
    }

    public void addItem(ItemStack item) {
        items.add(item);
    }
}
