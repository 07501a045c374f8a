/*
 * Tests the container scan, the offline ender chest cache file, the /unique book and the /combat
 * subcommands. The scan is configured through the restrictions.unique.global-scan keys and
 * advanced with server.tick. Its totals are read from the text of the book that /unique opens, and
 * from craft and anvil refusals that use the same counts. Cache tests stop and restart the plugin
 * on the same data folder to see what the YAML file carries across.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;

class ScanCacheCommandsTest extends ServerTest {
    /**
     * Runs /unique as the player and returns the meta of the book the server recorded as opened,
     * so its text reflects the counts at that moment.
     */
    private BookMeta book(Player player) {
        server.dispatch(player, "unique");
        return (BookMeta) player.openedBook.getItemMeta();
    }

    private String bookText(Player player) {
        // Pages are joined with newlines so that assertions can search across page breaks.
        return String.join("\n", book(player).getPages());
    }

    /**
     * Sets the same min and max for x and z, giving a square of block coordinates. For example, 0
     * to 31 covers chunks 0 and 1 on each axis, four chunks in all.
     */
    private void scanArea(int min, int max) {
        set("restrictions.unique.global-scan.min-block-x", min);
        set("restrictions.unique.global-scan.max-block-x", max);
        set("restrictions.unique.global-scan.min-block-z", min);
        set("restrictions.unique.global-scan.max-block-z", max);
    }

    @Test
    void aFullScanPassCountsContainersAndLaterEditsMoveTheTotals() {
        scanArea(0, 31);
        set("restrictions.unique.global-scan.worlds", List.of("world"));
        Chest chest = placeChest(20, 20, item(Material.MACE), item(Material.MACE),
                shulkerWith(1, new ItemStack(Material.IRON_SPEAR, 3)));
        // Two ticks do not finish a pass over the four chunks, so the book still reports that no
        // complete pass has happened; the third tick completes it.
        server.tick(2);
        assertTrue(bookText(alice).contains("noch kein kompletter Durchlauf"));
        server.tick(1);
        String text = bookText(alice);
        // Two maces give normal: 2. The three iron spears inside the shulker show a total of 3, so
        // nested containers are opened.
        assertTrue(text.contains("- normal: 2"), text);
        assertTrue(text.contains("§0- Iron Spear") && text.contains("§2  total: 3"), text);
        assertTrue(text.matches("(?s).*Letzter Scan: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), text);
        // Chunk 1,1 is not left loaded after the pass, so the scan unloads what it loaded itself.
        assertFalse(world.isChunkLoaded(1, 1));

        // Emptying slot 0 and closing the view lowers the total to 1 after one tick, without
        // waiting for another full pass.
        chest.getInventory().setItem(0, null);
        call(new InventoryCloseEvent(new InventoryView(alice, chest.getInventory())));
        server.tick(1);
        assertTrue(bookText(alice).contains("- normal: 1"));
    }

    @Test
    void aDoubleChestCountsOnceAndItsEditsMoveTheTotals() {
        scanArea(0, 31);
        Chest right = placeChest(2, 1, item(Material.MACE));
        // Pairing the chests makes one double chest. The two maces, one in each half, count 2 and
        // not 4.
        placeChest(1, 1, item(Material.MACE)).pair(right);
        server.tick(3);
        assertTrue(bookText(alice).contains("- normal: 2"));

        Inventory both = right.getInventory();
        // Slot 27 is the first slot after the 27-slot first half of the combined inventory, so
        // clearing it removes one of the two maces.
        both.setItem(27, null);
        call(new InventoryCloseEvent(new InventoryView(alice, both)));
        server.tick(1);
        assertTrue(bookText(alice).contains("- normal: 1"));
        // With the chunk loaded and the normal limit raised to 2, the single remaining mace leaves
        // room for bob to craft one more.
        world.getChunkAt(0, 0);
        set("restrictions.unique.mace.max-normal", 2);
        assertFalse(craftRefused(bob, item(Material.MACE)));
    }

    @Test
    void aNetheriteSpearInAnUnloadedChunkKeepsTheLock() {
        scanArea(0, 31);
        Chest chest = placeChest(1, 1, item(Material.NETHERITE_SPEAR));
        // The lock flag is set directly while the only netherite spear sits in a scanned chest.
        // Bob quitting with the chunk unloaded keeps the flag, because the scan still counts the
        // spear. Once the chunk is loaded and the chest emptied, alice quitting clears it.
        plugin.setFirstNetheriteSpearCrafted(true);
        server.tick(3);
        server.quit(bob);
        assertTrue(plugin.isFirstNetheriteSpearCrafted());

        world.getChunkAt(0, 0);
        chest.getInventory().setItem(0, null);
        server.quit(alice);
        assertFalse(plugin.isFirstNetheriteSpearCrafted());
    }

    @Test
    void scanBoundsMayBeNegativeOrSwappedAndWorldsMustExist() {
        // Min 15 and max -1 are swapped and include a negative bound. They resolve to chunks -1
        // and 0 on each axis, so the chest at -5,-5 is counted and the one at 16,0 falls outside,
        // giving a total of 1.
        scanArea(15, -1);
        placeChest(-5, -5, item(Material.MACE));
        placeChest(16, 0, item(Material.MACE));
        world.getChunkAt(0, 0);
        server.tick(3);
        assertTrue(bookText(alice).contains("- normal: 1"));
        // Chunk 0,0 was loaded before the scan and stays loaded, while chunk -1,-1, which the scan
        // loaded itself, is unloaded again.
        assertTrue(world.isChunkLoaded(0, 0));
        assertFalse(world.isChunkLoaded(-1, -1));
    }

    @Test
    void anUnknownScanWorldScansNothing() {
        // A worlds list that names only a world the server lacks leaves the scan with nothing to
        // do, so even five ticks produce no complete pass.
        scanArea(0, 15);
        set("restrictions.unique.global-scan.worlds", List.of("nether"));
        placeChest(1, 1, item(Material.MACE));
        server.tick(5);
        assertTrue(bookText(alice).contains("noch kein kompletter Durchlauf"));
    }

    @Test
    void containerAndEntityTokensChooseWhatCounts() {
        scanArea(0, 15);
        set("restrictions.unique.global-scan.container-materials", List.of("minecraft:SHULKER"));
        placeChest(1, 1, item(Material.MACE));
        ShulkerBox box = new ShulkerBox(Material.SHULKER_BOX);
        box.getInventory().addItem(item(Material.MACE));
        world.setBlockState(2, 2, box);
        server.tick(2);
        assertTrue(bookText(alice).contains("- normal: 1"));

        set("restrictions.unique.global-scan.entity-types", List.of("ARMOR"));
        new ArmorStand(world).getEquipment().slots[2] = enchanted(Material.MACE);
        new ItemFrame(world).setItem(enchanted(Material.MACE));
        server.dispatch(bob, "combat debug limits");
        // With the "ARMOR" entity token, exactly one of the two enchanted maces is counted: limit
        // 1 refuses the anvil result and limit 2 allows it.
        assertFalse(craftableEnchantedMace(1));
        assertTrue(craftableEnchantedMace(2));
    }

    /** Whether another enchanted mace is allowed with this limit, judged at the anvil. */
    private boolean craftableEnchantedMace(int limit) {
        set("restrictions.unique.mace.max-enchanted", limit);
        return call(new PrepareAnvilEvent(new InventoryView(alice, alice.getInventory()),
                enchanted(Material.MACE))).getResult() != null;
    }

    @Test
    void theOfflineEnderChestCacheOutlivesARestartUntilThePlayerReturns() throws Exception {
        set("restrictions.unique.global-scan.save-online-ender-cache-interval-ticks", 100);
        alice.getEnderChest().addItem(item(Material.MACE));
        server.quit(alice);
        server.tick(100);
        assertTrue(read(new File(DATA, "offline-enderchest-cache.yml")).contains("normal: 1"));

        // Stopping and starting again reads the file back. /unique marks alice as an offline cache
        // entry, and bob cannot craft a second mace. After alice rejoins, her live entry replaces
        // the cached one, and raising the limit to 2 lets bob craft.
        disable();
        plugin = (CombatPlugin) server.enable();
        assertTrue(bookText(bob).contains("- alice (offline cache) x1"));
        assertTrue(craftRefused(bob, item(Material.MACE)));
        server.join("alice");
        String text = bookText(bob);
        assertTrue(text.contains("- alice x1") && !text.contains("offline cache"), text);
        set("restrictions.unique.mace.max-normal", 2);
        assertFalse(craftRefused(bob, item(Material.MACE)));

        // With one netherite spear in alice's ender chest and a netherite limit of 2, bob's craft
        // is still allowed.
        alice.getEnderChest().addItem(item(Material.NETHERITE_SPEAR));
        set("restrictions.unique.spear.material-limits.minecraft:netherite_spear", 2);
        bookText(bob);
        assertFalse(craftRefused(bob, item(Material.NETHERITE_SPEAR)));
    }

    @Test
    void cachedCountsMultiplyNestedStacks() throws Exception {
        // A bundle holding a stack of 3 maces, inside a stack of 2 shulkers, is saved as 2 × 3 = 6
        // normal maces.
        ItemStack bundle = item(Material.BUNDLE);
        ((BundleMeta) bundle.getItemMeta()).addItem(new ItemStack(Material.MACE, 3));
        bob.getEnderChest().addItem(shulkerWith(2, bundle));
        server.quit(bob);
        disable();
        assertTrue(read(new File(DATA, "offline-enderchest-cache.yml")).contains("normal: 6"));
    }

    @Test
    void cacheLoadSkipsBadKeysAndNegativeCounts() throws Exception {
        disable();
        // Writes a UUID key next to a key that is not a UUID. Loading drops the non-UUID player,
        // shows no normal holder for the negative count, keeps enchanted 1, and reads the spear
        // key despite its upper-case namespace.
        String id = "00000000-0000-0000-0000-000000000001";
        Files.writeString(new File(DATA, "offline-enderchest-cache.yml").toPath(), """
                players:
                  not-a-uuid:
                    mace: {normal: 5}
                  %s:
                    mace: {normal: -2, enchanted: 1}
                    spear:
                      total: {MINECRAFT:IRON_SPEAR: 2}
                """.formatted(id));
        plugin = (CombatPlugin) server.enable();
        String text = bookText(bob);
        assertTrue(text.contains("Normal Mace:\n§8- Niemand"), text);
        assertTrue(text.contains("- " + id + " (offline cache) x1"), text);
        assertTrue(text.contains("Iron Spear x2"), text);
        assertFalse(text.contains("not-a-uuid"));
        // No normal maces are loaded from the file, so bob may craft one.
        assertFalse(craftRefused(bob, item(Material.MACE)));
    }

    @Test
    void uniqueOpensAPaginatedColouredBook() {
        // Title and author are fixed, and the default state renders as three pages.
        BookMeta book = book(alice);
        assertEquals("Unique Items", book.getTitle());
        assertEquals("CombatControl", book.getAuthor());
        List<String> pages = book.getPages();
        assertEquals(3, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            String[] lines = pages.get(i).split("\n");
            // Each page has at most a heading and a divider, ten entry lines and three footer
            // lines. The divider is always the second line and the page counter the last.
            assertTrue(lines.length <= 2 + 10 + 3);
            assertEquals("§8----------------", lines[1]);
            assertEquals("Seite " + (i + 1) + "/3", lines[lines.length - 1]);
        }
        // With no holders, the first page lists Normal Mace with the empty marker. The second page
        // carries the note section, and the third the scan summary.
        assertTrue(pages.get(0).startsWith("§1§lUnique Holders\n§8----------------\n§0Unique Item Holders\n\n§1Normal Mace:\n§8- Niemand"));
        assertTrue(pages.get(1).contains("§2Hinweis:"));
        assertTrue(pages.get(2).startsWith("§1§lContainer Scan\n"));
        assertTrue(pages.get(2).contains("§2(Scanbereich)") && pages.get(2).contains("§1Spears:\n§8- keine"));

        // The console is not a player, so /unique answers with a text line instead of a book.
        server.dispatch(server.console, "unique");
        assertEquals("Only players can use /unique.", last(server.consoleOutput));
    }

    @Test
    void combatCommandsCheckPermissions() throws Exception {
        // Without permissions, both subcommands are refused, and a bare /combat prints the usage
        // line.
        server.dispatch(alice, "combat reload");
        assertEquals("No permission.", last(alice.messages));
        server.dispatch(alice, "combat debug limits");
        assertEquals("No permission.", last(alice.messages));
        server.dispatch(alice, "combat");
        assertEquals("Usage: /combat reload | /combat debug limits", last(alice.messages));

        // Bob has one mace, two plain iron spears and an enchanted one in his off hand. The debug
        // output reports iron_spear total=3 enchanted=1, so the off hand is included and keys use
        // the lower-case namespaced form.
        bob.getInventory().addItem(item(Material.MACE), new ItemStack(Material.IRON_SPEAR, 2));
        bob.getInventory().setItemInOffHand(enchanted(Material.IRON_SPEAR));
        alice.permissions.add("combatcontrol.debug");
        server.dispatch(alice, "combat debug limits");
        assertEquals(List.of("CombatControl Limits Debug:", "Mace normal total: 1", "Mace enchanted total: 0",
                "Spear totals:", "- minecraft:iron_spear total=3 enchanted=1"),
                alice.messages.subList(alice.messages.size() - 5, alice.messages.size()));

        File config = new File(DATA, "config.yml");
        // The file on disk is edited rather than the in-memory config, so the 7-second duration
        // appears only after the reload reads the file.
        Files.writeString(config.toPath(), read(config).replace("duration-seconds: 20", "duration-seconds: 7"));
        alice.permissions.add("combatcontrol.reload");
        server.dispatch(alice, "combat reload");
        assertEquals("CombatControl config reloaded.", last(alice.messages));
        call(new EntityDamageByEntityEvent(alice, bob));
        server.tick(1);
        assertEquals(7, bob.getLevel());

    }

    @Test
    void npcRemovalClearsNonPlayersWhenEnabled() {
        Entity zombie = new Entity(EntityType.ZOMBIE, world);
        // Removal is off by default: after 100 ticks the zombie remains, and new spawns pass.
        server.tick(100);
        assertTrue(zombie.isValid());
        assertFalse(call(new EntitySpawnEvent(new Entity(EntityType.ZOMBIE, world))).isCancelled());

        set("npc-removal.enabled", true);
        set("npc-removal.interval-ticks", 20);
        // saveConfig writes the two settings to disk before the console reload, so the reload,
        // which reads the file, keeps them.
        plugin.saveConfig();
        server.dispatch(server.console, "combat reload");
        // After 20 ticks only the players are left in the world. Later non-player spawns are
        // cancelled, while a player's is not.
        server.tick(20);
        assertFalse(zombie.isValid());
        assertEquals(List.of(alice, bob), world.getEntities());
        assertTrue(call(new EntitySpawnEvent(new Entity(EntityType.ZOMBIE, world))).isCancelled());
        assertFalse(call(new EntitySpawnEvent(alice)).isCancelled());
    }
}
