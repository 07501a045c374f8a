// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** The meta is made on first use, by material, and changes to it stay on the stack. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return Map.copyOf(enchantments);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.containsKey(enchantment);
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // No check that the enchantment fits the item or that the level is in range, unlike
        // Bukkit, which throws.
        enchantments.put(enchantment, level);
    }

    /**
     * Bukkit hands out a new copy on each call.
     */
    public ItemMeta getItemMeta() {
        if (meta == null) {
            if (type == Material.WRITTEN_BOOK) {
                meta = new BookMeta();
            } else if (type == Material.BUNDLE) {
                meta = new BundleMeta();
            } else if (type.name().endsWith("SHULKER_BOX")) {
                meta = new BlockStateMeta(new ShulkerBox(type));
            } else {
                meta = new ItemMeta();
            }
        }
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            // The copy shares this stack's meta object if it was already made, unlike Bukkit,
            // which copies it.
            ItemStack copy = (ItemStack) super.clone();
            copy.enchantments = new HashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
