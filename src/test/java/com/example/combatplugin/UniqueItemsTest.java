/*
 * Tests the unique-item limits on maces and spears: crafting, smithing, enchanting and anvil
 * refusals, the netherite spear lock, inventory trimming, loot filtering and destruction
 * announcements. Limits are set through restrictions.unique keys. Counts come from what players
 * hold, ender chests, frames and loaded containers. craftRefused adds each allowed result to the
 * crafter's inventory, so later crafts in the same test see the higher totals.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class UniqueItemsTest extends ServerTest {
    private static final String MACE_TAKEN = "EIN ANDERER SPIELER HAT BEREITS DIESEN MACE!";
    private static final String SPEAR_TAKEN = "EIN ANDERER SPIELER HAT BEREITS DIESEN SPEER!";
    private static final String MACE_GONE = "Ein Mace wurde zerstoert! Ihr habt jetzt Zeit, einen neuen zu craften!";

    /**
     * Sums the stack amounts of one material across the inventory contents, skipping empty slots.
     */
    private long count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * A 3-slot anvil with no holder; the anvil tests click slot 2 as the result slot.
     */
    private InventoryView anvil(Player player) {
        return new InventoryView(player, new Inventory(null, InventoryType.ANVIL, 3));
    }

    @Test
    void maceFlagsCancelItsUse() {
        // Normal mace use is allowed by default, and each flag blocks only its own kind, normal or
        // enchanted.
        assertFalse(call(new PlayerInteractEvent(alice, item(Material.MACE))).isCancelled());
        set("restrictions.block.mace-normal", true);
        assertTrue(call(new PlayerInteractEvent(alice, item(Material.MACE))).isCancelled());
        // With the extra false argument, only item use is checked, and it is denied.
        assertEquals(Event.Result.DENY, call(new PlayerInteractEvent(alice, item(Material.MACE), false)).useItemInHand());
        assertFalse(call(new PlayerInteractEvent(alice, enchanted(Material.MACE))).isCancelled());
        set("restrictions.block.mace-enchanted", true);
        assertTrue(call(new PlayerInteractEvent(alice, enchanted(Material.MACE))).isCancelled());
    }

    @Test
    void aSecondMaceCannotBeCrafted() {
        // A mace held by bob blocks alice's craft with the mace-taken message; clearing bob's slot
        // frees it.
        bob.getInventory().addItem(item(Material.MACE));
        assertTrue(craftRefused(alice, item(Material.MACE)));
        assertEquals(MACE_TAKEN, last(alice.messages));
        bob.getInventory().setItem(0, null);
        assertFalse(craftRefused(alice, item(Material.MACE)));
    }

    @Test
    void maceLimitCountsFramesContainersAndLeftPlayersShulkers() {
        // The framed mace counts while the frame exists; removing it lets the chest step start
        // from zero.
        ItemFrame frame = new ItemFrame(world);
        frame.setItem(item(Material.MACE));
        assertTrue(craftRefused(alice, item(Material.MACE)));
        frame.remove();

        world.getChunkAt(0, 0);
        placeChest(3, 4, item(Material.MACE));
        assertTrue(craftRefused(alice, item(Material.MACE)));
        // Unloading chunk 0,0 drops the chest's mace from the count, so alice may craft. Her new
        // mace is then removed so the next step starts empty.
        world.unloadChunkRequest(0, 0);
        assertFalse(craftRefused(alice, item(Material.MACE)));
        alice.getInventory().setItem(0, null);

        // A mace inside a shulker in bob's ender chest still counts after he leaves, and it also
        // empties the smithing result.
        bob.getEnderChest().addItem(shulkerWith(1, item(Material.MACE)));
        server.quit(bob);
        assertTrue(craftRefused(alice, item(Material.MACE)));
        PrepareSmithingEvent smithing = call(new PrepareSmithingEvent(new InventoryView(alice, new CraftingInventory()), item(Material.MACE)));
        assertNull(smithing.getResult());
    }

    @Test
    void aHeldItemCountsOnce() {
        set("restrictions.unique.trim-excess-inventory", true);
        // Trimming leaves alice one mace. With the normal limit at 2 and entity scanning off, bob
        // may still craft, so her off-hand mace counted once.
        alice.getInventory().setItemInOffHand(item(Material.MACE));
        call(new PlayerItemHeldEvent(alice));
        assertEquals(1, count(alice, Material.MACE));
        set("restrictions.unique.mace.max-normal", 2);
        set("restrictions.unique.global-scan.entity-types", List.of());
        assertFalse(craftRefused(bob, item(Material.MACE)));

        set("restrictions.unique.spear.material-limits.minecraft:netherite_spear", 2);
        bob.getInventory().setItemInOffHand(item(Material.NETHERITE_SPEAR));
        assertFalse(call(new EntityPickupItemEvent(bob, new Item(world, item(Material.NETHERITE_SPEAR)))).isCancelled());
    }

    @Test
    void theFirstNetheriteSpearLocksOtherSpearsUntilItIsGone() throws Exception {
        // The first netherite spear craft sets the lock and saves it into config.yml.
        assertFalse(craftRefused(alice, item(Material.NETHERITE_SPEAR)));
        assertTrue(read(new File(DATA, "config.yml")).contains("first-netherite-spear-crafted: true"));

        bob.getInventory().addItem(item(Material.IRON_SPEAR));
        // Once locked, using an iron spear is cancelled with an action-bar notice, while netherite
        // use passes. A held-item change removes bob's iron spear, a dropped one is removed, a
        // pickup is cancelled and the lying item removed, and crafting one is refused.
        assertTrue(call(new PlayerInteractEvent(bob, item(Material.IRON_SPEAR))).isCancelled());
        assertEquals("Nur Netherite Spear ist jetzt erlaubt.", last(bob.actionBars));
        assertFalse(call(new PlayerInteractEvent(alice, item(Material.NETHERITE_SPEAR))).isCancelled());
        call(new PlayerItemHeldEvent(bob));
        assertEquals(0, count(bob, Material.IRON_SPEAR));
        Item dropped = new Item(world, item(Material.IRON_SPEAR));
        call(new PlayerDropItemEvent(bob, dropped));
        assertFalse(dropped.isValid());
        Item lying = new Item(world, item(Material.IRON_SPEAR));
        assertTrue(call(new EntityPickupItemEvent(bob, lying)).isCancelled());
        assertFalse(lying.isValid());
        assertTrue(craftRefused(bob, item(Material.IRON_SPEAR)));

        // Alice's spear is cleared and the only other one despawns. A tick later bob is told, the
        // lock clears, and iron spears can be crafted again.
        alice.getInventory().setItem(0, null);
        Item onGround = new Item(world, item(Material.NETHERITE_SPEAR));
        call(new ItemDespawnEvent(onGround));
        onGround.remove();
        server.tick(1);
        assertEquals("Der einzige Netherite Speer wurde zerstoert. Ihr habt jetzt Zeit, einen neuen Netherite Speer zu craften!",
                last(bob.messages));
        assertFalse(plugin.isFirstNetheriteSpearCrafted());
        assertFalse(craftRefused(bob, item(Material.IRON_SPEAR)));
    }

    @Test
    void smithingANetheriteSpearAlsoSetsTheLock() {
        // Smithing a netherite spear is allowed at both the prepare and the final stage, and it
        // sets the same lock as crafting.
        InventoryView table = new InventoryView(alice, new CraftingInventory());
        assertNotNull(call(new PrepareSmithingEvent(table, item(Material.NETHERITE_SPEAR))).getResult());
        assertFalse(call(new SmithItemEvent(table, item(Material.NETHERITE_SPEAR))).isCancelled());
        assertTrue(plugin.isFirstNetheriteSpearCrafted());
    }

    @Test
    void spearLimitsPerMaterialWinOverTheEnchantedLimit() {
        // Bob's iron spear already blocks alice. At a limit of 2, her first craft passes; because
        // craftRefused gives her the result, her second is refused. A negative limit refuses even
        // a newly joined player.
        bob.getInventory().addItem(item(Material.IRON_SPEAR));
        assertTrue(craftRefused(alice, item(Material.IRON_SPEAR)));
        set("restrictions.unique.spear.material-limits.minecraft:iron_spear", 2);
        assertFalse(craftRefused(alice, item(Material.IRON_SPEAR)));
        assertTrue(craftRefused(alice, item(Material.IRON_SPEAR)));
        set("restrictions.unique.spear.material-limits.minecraft:iron_spear", -3);
        assertTrue(craftRefused(server.join("carol"), item(Material.IRON_SPEAR)));
    }

    @Test
    void enchantedSpearLimitsAtTheAnvilAndTable() {
        // Bob's enchanted iron spear empties the anvil result until the per-material enchanted
        // limit for iron spears is raised to 2.
        bob.getInventory().addItem(enchanted(Material.IRON_SPEAR));
        assertNull(call(new PrepareAnvilEvent(anvil(alice), enchanted(Material.IRON_SPEAR))).getResult());
        set("restrictions.unique.spear.enchanted-material-limits.minecraft:iron_spear", 2);
        assertNotNull(call(new PrepareAnvilEvent(anvil(alice), enchanted(Material.IRON_SPEAR))).getResult());

        set("restrictions.unique.spear.max-enchanted", 2);
        alice.getInventory().addItem(enchanted(Material.NETHERITE_SPEAR));
        bob.getInventory().addItem(enchanted(Material.NETHERITE_SPEAR));
        assertFalse(call(new EnchantItemEvent(alice, item(Material.NETHERITE_SPEAR))).isCancelled());
        alice.getInventory().addItem(enchanted(Material.NETHERITE_SPEAR));
        assertTrue(call(new EnchantItemEvent(alice, item(Material.NETHERITE_SPEAR))).isCancelled());
    }

    @Test
    void enchantingAndAnvilRefuseASecondUniqueItem() {
        // Each prepare is cancelled and the offers array is cleared to three nulls, yet the
        // message and the villager sound come only once across the three calls.
        bob.getInventory().addItem(enchanted(Material.NETHERITE_SPEAR));
        EnchantmentOffer[] offers = new EnchantmentOffer[3];
        Arrays.fill(offers, new EnchantmentOffer(null, 1, 1));
        for (int i = 0; i < 3; i++) {
            assertTrue(call(new PrepareItemEnchantEvent(alice, item(Material.NETHERITE_SPEAR), offers)).isCancelled());
        }
        assertArrayEquals(new EnchantmentOffer[3], offers);
        assertEquals(List.of(SPEAR_TAKEN), alice.messages);
        assertEquals(List.of(Sound.ENTITY_VILLAGER_NO), alice.sounds);
        assertTrue(call(new EnchantItemEvent(alice, item(Material.NETHERITE_SPEAR))).isCancelled());

        bob.getInventory().addItem(enchanted(Material.MACE));
        assertNull(call(new PrepareAnvilEvent(anvil(alice), enchanted(Material.MACE))).getResult());
        // Clicking result slot 2 is cancelled with the enchanted-mace message, while slot 1, an
        // input, is not.
        assertTrue(call(new InventoryClickEvent(anvil(alice), 2, enchanted(Material.MACE))).isCancelled());
        assertEquals("EIN ANDERER SPIELER HAT BEREITS EINEN VERZAUBERTEN MACE!", last(alice.messages));
        assertFalse(call(new InventoryClickEvent(anvil(alice), 1, enchanted(Material.MACE))).isCancelled());
    }

    @Test
    void inventoryRulesTrimAndRemove() {
        set("restrictions.unique.trim-excess-inventory", true);
        // Alice's two maces are cut to one when she rejoins.
        alice.getInventory().addItem(item(Material.MACE), item(Material.MACE));
        server.quit(alice);
        server.join("alice");
        assertEquals(1, count(alice, Material.MACE));

        set("restrictions.unique.spear.lock-others-after-first-netherite", false);
        // With the netherite lock off, loot still loses the iron spear, which is not an allowed
        // material, and keeps the mace.
        List<ItemStack> loot = new ArrayList<>(List.of(item(Material.IRON_SPEAR), item(Material.MACE)));
        call(new LootGenerateEvent(loot));
        assertEquals(List.of(Material.MACE), loot.stream().map(ItemStack::getType).toList());
        ItemStack iron = item(Material.IRON_SPEAR);
        // Placing a disallowed spear by click or by drag is cancelled, and the stack amount stays
        // at 1.
        assertTrue(call(new InventoryClickEvent(new InventoryView(alice, alice.getInventory()), 5, iron)).isCancelled());
        assertEquals(1, iron.getAmount());
        assertTrue(call(new InventoryDragEvent(new InventoryView(alice, alice.getInventory()), Map.of(5, iron))).isCancelled());

        set("restrictions.block.mace-normal", true);
        call(new EntityDamageByEntityEvent(alice, bob));
        call(new PlayerItemHeldEvent(alice));
        assertEquals(0, count(alice, Material.MACE));
    }

    @Test
    void trimmingKeepsTheConfiguredSpearCounts() {
        set("restrictions.unique.trim-excess-inventory", true);
        set("restrictions.unique.spear.material-limits.minecraft:netherite_spear", 2);
        set("restrictions.unique.spear.max-enchanted", 1);
        // Alice has three netherite spears and an enchanted diamond spear, and the wildcard allows
        // every material. She keeps two netherite spears and the diamond one. Bob's two enchanted
        // netherite spears are decided by the material limit of 2 until the limits map is removed;
        // then max-enchanted 1 trims him to one.
        alice.getInventory().addItem(new ItemStack(Material.NETHERITE_SPEAR, 3), enchanted(Material.DIAMOND_SPEAR));
        bob.getInventory().addItem(enchanted(Material.NETHERITE_SPEAR), enchanted(Material.NETHERITE_SPEAR));
        set("restrictions.unique.spear.allowed-materials", List.of("*"));
        call(new PlayerItemHeldEvent(alice));
        call(new PlayerItemHeldEvent(bob));
        assertEquals(2, count(alice, Material.NETHERITE_SPEAR));
        assertEquals(1, count(alice, Material.DIAMOND_SPEAR));
        set("restrictions.unique.spear.material-limits", null);
        call(new PlayerItemHeldEvent(bob));
        assertEquals(1, count(bob, Material.NETHERITE_SPEAR));
    }

    @Test
    void allowedMaterialsMatchWithOrWithoutPrefix() {
        set("restrictions.unique.spear.lock-others-after-first-netherite", false);
        // Each entry maps an allowed-materials list to what survives the loot filter: an empty
        // list keeps only netherite, a prefixed mixed-case name keeps iron only, and "ANY" keeps
        // both.
        List<Material> spears = List.of(Material.IRON_SPEAR, Material.NETHERITE_SPEAR);
        Map<List<String>, List<Material>> kept = Map.of(
                List.of(), List.of(Material.NETHERITE_SPEAR),
                List.of("minecraft:Iron_Spear"), List.of(Material.IRON_SPEAR),
                List.of("ANY"), spears);
        kept.forEach((allowed, expected) -> {
            set("restrictions.unique.spear.allowed-materials", allowed);
            List<ItemStack> loot = new ArrayList<>(spears.stream().map(ServerTest::item).toList());
            call(new LootGenerateEvent(loot));
            assertEquals(expected, loot.stream().map(ItemStack::getType).toList(), allowed.toString());
        });
        set("restrictions.unique.spear.only-netherite-allowed", false);
        List<ItemStack> loot = new ArrayList<>(List.of(item(Material.IRON_SPEAR)));
        call(new LootGenerateEvent(loot));
        assertEquals(1, loot.size());
    }

    @Test
    void aDestroyedMaceIsAnnouncedOnce() {
        // Damage and then despawn of the same mace item, followed by its removal, produce one
        // announcement, not two.
        Item mace = new Item(world, item(Material.MACE));
        server.dispatch(bob, "unique");
        call(new EntityDamageEvent(mace));
        call(new ItemDespawnEvent(mace));
        mace.remove();
        server.tick(2);
        assertEquals(1, bob.messages.stream().filter(MACE_GONE::equals).count());

        // An enchanted mace gets its own message. A damage event on a new plain mace that is never
        // removed adds no announcement, so the message follows the item actually going away.
        Item enchantedMace = new Item(world, enchanted(Material.MACE));
        call(new EntityDamageEvent(enchantedMace));
        enchantedMace.remove();
        server.tick(1);
        assertEquals("Der einzige verzauberte Mace wurde zerstoert! Ihr habt jetzt Zeit, einen neuen zu craften!", last(bob.messages));
        call(new EntityDamageEvent(new Item(world, item(Material.MACE))));
        server.tick(1);
        assertEquals(1, bob.messages.stream().filter(MACE_GONE::equals).count());
    }
}
