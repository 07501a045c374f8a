// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.event.enchantment;

import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Fired each time the enchanting table shows its offers. */
public class PrepareItemEnchantEvent extends EnchantItemEvent {
    private final EnchantmentOffer[] offers;

    public PrepareItemEnchantEvent(Player enchanter, ItemStack item, EnchantmentOffer[] offers) {
        super(enchanter, item);
        this.offers = offers;
    }

    /** The offers themselves: a slot set to null shows no offer. */
    public EnchantmentOffer[] getOffers() {
        return offers;
    }
}
