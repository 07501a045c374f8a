/*
 * Builds a new Server, world, plugin and two joined players before each test, and disables the
 * plugin after it. Subclasses reach the plugin through these fields and helpers. set edits the
 * live config, call fires an event and returns it, and craftRefused runs the two-step crafting
 * check. The item builders make plain, enchanted and shulker stacks.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a new server stand-in with the plug-in loaded from plugin.yml, and a new data folder. */
abstract class ServerTest {
    /**
     * Relative to the working directory; config.yml and offline-enderchest-cache.yml are read and
     * written here.
     */
    static final File DATA = new File("plugins/CombatControl");

    Server server;
    World world;
    CombatPlugin plugin;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        // Deletes the plugins tree. Reverse order visits children before their directory, because
        // File.delete only removes empty directories.
        if (new File("plugins").exists()) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        server = new Server();
        world = server.getWorld();
        plugin = (CombatPlugin) server.enable();
        alice = server.join("alice");
        bob = server.join("bob");
    }

    @AfterEach
    void stop() {
        // A test that called disable leaves plugin null, so the server is not disabled a second
        // time.
        if (plugin != null) {
            server.disable();
        }
    }

    void disable() {
        server.disable();
        plugin = null;
    }

    void set(String path, Object value) {
        // Changes only the in-memory config; nothing is written to disk here.
        plugin.getConfig().set(path, value);
    }

    <T extends Event> T call(T event) {
        return server.call(event);
    }

    /** The crafting table shows the result, then the player takes it; true if it was refused. */
    boolean craftRefused(Player player, ItemStack result) {
        // The result slot is filled first; the prepare listener refuses by clearing it.
        CraftingInventory grid = new CraftingInventory();
        grid.setResult(result);
        InventoryView view = new InventoryView(player, grid);
        call(new PrepareItemCraftEvent(view));
        boolean refused = grid.getResult() == null;
        // Both stages must agree: the craft event is cancelled exactly when the prepare stage
        // cleared the result.
        assertEquals(refused, call(new CraftItemEvent(view, result)).isCancelled());
        if (!refused) {
            // An allowed result goes into the player's inventory, so later limit checks in the
            // same test count it.
            player.getInventory().addItem(result);
        }
        return refused;
    }

    static ItemStack shulkerWith(int amount, ItemStack... items) {
        ItemStack shulker = new ItemStack(Material.SHULKER_BOX, amount);
        ((ShulkerBox) ((BlockStateMeta) shulker.getItemMeta()).getBlockState()).getInventory().addItem(items);
        return shulker;
    }

    Chest placeChest(int blockX, int blockZ, ItemStack... items) {
        Chest chest = new Chest();
        chest.getInventory().addItem(items);
        world.setBlockState(blockX, blockZ, chest);
        return chest;
    }

    static ItemStack item(Material material) {
        return new ItemStack(material);
    }

    static ItemStack enchanted(Material material) {
        ItemStack stack = new ItemStack(material);
        // Riptide at level 1 is the only enchantment these tests use to make an item count as
        // enchanted.
        stack.addEnchantment(Enchantment.RIPTIDE, 1);
        return stack;
    }

    static String last(List<String> lines) {
        // Returns null for an empty list rather than throwing.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
