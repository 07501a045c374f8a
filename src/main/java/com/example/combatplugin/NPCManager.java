/*
 * Enforces server-wide limits on maces and spears. When enabled, it also removes and blocks every
 * non-player entity. Counts combine live online inventories and ender chests, a YAML-persisted
 * ender chest cache for offline players, a chunk scan whose totals a per-location snapshot and
 * delta scheme keeps current, and stacks held by entities. Event handlers use these counts to
 * clear or cancel craft, smithing, enchant and anvil results, pickups, drops and clicks. Refresh
 * methods detect when the last netherite spear or mace is gone, broadcast it, and lift the
 * netherite-first lock. The scan advances only while tickGlobalScan keeps being called, and
 * loadOfflineEnderCache fills the offline cache.
 */
package com.example.combatplugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;

/**
 * Keeps all of its state in plain HashMaps and fields with no locking. The shown callers reach
 * that state from event handlers and from tasks queued with runTask, which Bukkit runs on the main
 * server thread.
 */
public final class NPCManager implements Listener {
    /**
     * Red chat texts sent when a craft, smithing, enchant or anvil take is refused. The spear text
     * is also reused when an enchanted-spear count limit, not just a conflict, causes the refusal.
     */
    private static final String SPEAR_CONFLICT_MSG = "EIN ANDERER SPIELER HAT BEREITS DIESEN SPEER!";
    private static final String MACE_CONFLICT_MSG = "EIN ANDERER SPIELER HAT BEREITS DIESEN MACE!";
    private static final String ENCHANTED_MACE_CONFLICT_MSG = "EIN ANDERER SPIELER HAT BEREITS EINEN VERZAUBERTEN MACE!";
    /**
     * Window for announcing one dropped item entity. An entry stamped at 0 ms blocks a repeat at
     * 2499 ms but not at 2500 ms, because the lookup test is strictly less-than and the purge is
     * strictly greater-than.
     */
    private static final long DESTROY_MESSAGE_DEDUP_MS = 2500L;

    private final CombatPlugin plugin;
    /**
     * Lives in the plugin's data folder and is written wholesale by saveOfflineEnderCache and read
     * back by loadOfflineEnderCache.
     */
    private final File offlineEnderCacheFile;
    /**
     * Ender chest totals per player UUID, with shulker and bundle contents included. Snapshots add
     * online players as well. Every reader skips entries whose player is currently online, because
     * that ender chest is counted live instead.
     */
    private final Map<UUID, CachedEnderCounts> offlineEnderCache = new HashMap<>();
    /**
     * Container totals from the last completed scan, adjusted afterwards by per-container deltas
     * from updateContainerSnapshot. Mace values are clamped at zero, and spear keys that reach
     * zero are dropped.
     */
    private int cachedContainerMaceNormal;
    private int cachedContainerMaceEnchanted;
    private final Map<String, Integer> cachedContainerSpearTotal = new HashMap<>();
    private final Map<String, Integer> cachedContainerSpearEnchanted = new HashMap<>();
    /**
     * Totals of the scan pass in progress. They reach the cached container fields only through
     * commitScanBuildToCache at the end of a pass, so readers never see a half-scanned sum.
     */
    private final Map<String, Integer> scanBuildSpearTotal = new HashMap<>();
    private final Map<String, Integer> scanBuildSpearEnchanted = new HashMap<>();
    private int scanBuildMaceNormal;
    private int scanBuildMaceEnchanted;
    /**
     * Scan area and cursor: the worlds to walk, inclusive chunk bounds, and the next world index
     * and chunk coordinates to visit.
     */
    private List<World> scanWorlds = new ArrayList<>();
    private int scanMinChunkX;
    private int scanMaxChunkX;
    private int scanMinChunkZ;
    private int scanMaxChunkZ;
    private int scanWorldIndex;
    private int scanChunkX;
    private int scanChunkZ;
    /**
     * Set once by configureScanIfNeeded and not reset anywhere shown, so scan bounds and world
     * list stay as first read from the config.
     */
    private boolean scanConfigured;
    /**
     * Counts tickGlobalScan calls since the last ender chest snapshot and save.
     */
    private long enderSnapshotTickCounter;
    /**
     * Epoch millis of the last finished scan pass; 0 means no pass has finished yet.
     */
    private long lastScanCompletedAtMillis;
    /**
     * Keyed by the container's location, since the server hands out a new inventory object on each
     * call; a scan's baseline so meets a later edit of the same container.
     */
    private final Map<Location, CounterResult> containerSnapshots = new HashMap<>();
    /**
     * Item entity UUID to the time its destruction was last announced, used by
     * shouldAnnounceDestroyForEntity.
     */
    private final Map<UUID, Long> recentDestroyAnnouncements = new HashMap<>();
    /**
     * Player UUID to the time of the last throttled enchant warning.
     */
    private final Map<UUID, Long> recentEnchantWarns = new HashMap<>();
    /**
     * The -1 start value means no reading yet; broadcasts fire only on a drop from a positive
     * value, so the first reading can never announce.
     */
    private int lastKnownNetheriteSpears = -1;
    private int lastKnownMaceNormal = -1;
    private int lastKnownMaceEnchanted = -1;

    /**
     * Spear maps are keyed by ids from normalizeMaterialId, such as minecraft:netherite_spear;
     * spearTotal includes the enchanted ones that spearEnchanted also holds.
     */
    private record CachedEnderCounts(int maceNormal, int maceEnchanted, Map<String, Integer> spearTotal, Map<String, Integer> spearEnchanted) {
    }

    /**
     * Only resolves the cache file; nothing is read until loadOfflineEnderCache runs.
     */
    public NPCManager(CombatPlugin plugin) {
        this.plugin = plugin;
        this.offlineEnderCacheFile = new File(plugin.getDataFolder(), "offline-enderchest-cache.yml");
    }

    /**
     * Off unless npc-removal.enabled is true; run per world and also removes non-living entities
     * such as dropped items, since only the PLAYER type is spared.
     */
    public void tickNpcRemoval() {
        if (!plugin.getConfig().getBoolean("npc-removal.enabled", false)) {
            return;
        }
        // Remove every entity except players.
        for (World world : Bukkit.getWorlds()) {
            // Walks a copy of the entity list so removing entities inside the loop does not touch
            // the list being iterated.
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (entity.getType() == EntityType.PLAYER) {
                    continue;
                }
                entity.remove();
            }
        }
    }

    /**
     * One scheduler step of the global scan: lazily sets up the cursor, visits a few chunks, and
     * every so many calls snapshots online ender chests and saves the offline cache.
     */
    public void tickGlobalScan() {
        configureScanIfNeeded();
        if (scanWorlds.isEmpty()) {
            return;
        }
        // At least one chunk per call, two by default. With the default 0..5000 block bounds each
        // axis spans chunks 0..312, so one world takes 313 x 313 = 97969 steps, about 48985 calls
        // at 2 per call.
        int chunksPerTick = Math.max(1, plugin.getConfig().getInt("restrictions.unique.global-scan.chunks-per-tick", 2));
        for (int i = 0; i < chunksPerTick; i++) {
            scanSingleChunkStep();
        }

        // Clamped to at least 100 calls, 1200 by default.
        long snapshotEvery = Math.max(100L, plugin.getConfig().getLong("restrictions.unique.global-scan.save-online-ender-cache-interval-ticks", 1200L));
        enderSnapshotTickCounter += 1L;
        if (enderSnapshotTickCounter >= snapshotEvery) {
            enderSnapshotTickCounter = 0L;
            // Online players are snapshotted first so the saved file also holds their current
            // ender chest contents should they be offline at the next load.
            snapshotAllOnlineEnderChestsToCache();
            saveOfflineEnderCache();
        }
    }

    /**
     * Reads scan bounds and worlds from the config once; later calls return at once while
     * scanConfigured is true.
     */
    private void configureScanIfNeeded() {
        if (scanConfigured) {
            return;
        }
        int minX = plugin.getConfig().getInt("restrictions.unique.global-scan.min-block-x", 0);
        int maxX = plugin.getConfig().getInt("restrictions.unique.global-scan.max-block-x", 5000);
        int minZ = plugin.getConfig().getInt("restrictions.unique.global-scan.min-block-z", 0);
        int maxZ = plugin.getConfig().getInt("restrictions.unique.global-scan.max-block-z", 5000);
        // Bounds may be given in either order, and floorDiv rounds toward negative infinity, so
        // block -1 maps to chunk -1 where plain division would give 0.
        scanMinChunkX = Math.floorDiv(Math.min(minX, maxX), 16);
        scanMaxChunkX = Math.floorDiv(Math.max(minX, maxX), 16);
        scanMinChunkZ = Math.floorDiv(Math.min(minZ, maxZ), 16);
        scanMaxChunkZ = Math.floorDiv(Math.max(minZ, maxZ), 16);
        scanWorlds = new ArrayList<>();
        List<String> worldsCfg = plugin.getConfig().getStringList("restrictions.unique.global-scan.worlds");
        // An empty list scans every world loaded at this moment; names that do not resolve are
        // skipped, and if none resolve scanWorlds stays empty and tickGlobalScan does nothing.
        if (worldsCfg == null || worldsCfg.isEmpty()) {
            scanWorlds.addAll(Bukkit.getWorlds());
        } else {
            for (String worldName : worldsCfg) {
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    scanWorlds.add(world);
                }
            }
        }
        // Start a fresh pass at the first world and lowest chunk with empty accumulators.
        scanWorldIndex = 0;
        scanChunkX = scanMinChunkX;
        scanChunkZ = scanMinChunkZ;
        scanBuildMaceNormal = 0;
        scanBuildMaceEnchanted = 0;
        scanBuildSpearTotal.clear();
        scanBuildSpearEnchanted.clear();
        scanConfigured = true;
    }

    /**
     * Either visits one chunk and advances the cursor, or, when every world has been walked,
     * commits the pass and restarts; the commit step scans nothing.
     */
    private void scanSingleChunkStep() {
        // Reached one step after the last chunk of the last world, so a pass costs its chunk count
        // plus one step.
        if (scanWorldIndex >= scanWorlds.size()) {
            commitScanBuildToCache();
            scanWorldIndex = 0;
            scanChunkX = scanMinChunkX;
            scanChunkZ = scanMinChunkZ;
            scanBuildMaceNormal = 0;
            scanBuildMaceEnchanted = 0;
            scanBuildSpearTotal.clear();
            scanBuildSpearEnchanted.clear();
            return;
        }

        // Example of the cursor: with chunk bounds 0..1 on both axes, visits go (0,0), (0,1),
        // (1,0), (1,1), then the next world.
        World world = scanWorlds.get(scanWorldIndex);
        int cx = scanChunkX;
        int cz = scanChunkZ;
        // Read before getChunkAt, which loads the chunk if needed, so the code can tell afterwards
        // whether the scan itself caused the load.
        boolean wasLoaded = world.isChunkLoaded(cx, cz);
        Chunk chunk = world.getChunkAt(cx, cz);
        for (BlockState state : chunk.getTileEntities()) {
            // Only block states that hold an inventory and whose material passes the container
            // filter are counted.
            if (!(state instanceof InventoryHolder holder)) {
                continue;
            }
            if (!shouldCountContainerBlock(state.getType().name())) {
                continue;
            }
            Inventory inventory = holder.getInventory();
            // A double chest appears at both halves with one shared inventory; skipping the right
            // half keeps it from being counted twice.
            if (inventory == null || isRightHalfOfDoubleChest(state, inventory)) {
                continue;
            }
            // Counts nested shulker and bundle contents too, through countItemRecursive.
            CounterResult snapshot = countInventoryContents(inventory);
            scanBuildMaceNormal += snapshot.maceNormal();
            scanBuildMaceEnchanted += snapshot.maceEnchanted();
            mergeCounts(scanBuildSpearTotal, snapshot.spearTotal());
            mergeCounts(scanBuildSpearEnchanted, snapshot.spearEnchanted());
            // Stores the baseline without changing the cached container totals, since this content
            // is already in the pass accumulators; a later updateContainerSnapshot for the same
            // location then adds only the change since this scan.
            containerSnapshots.put(inventory.getLocation(), snapshot);
        }
        if (!wasLoaded) {
            // The chunk was only loaded for the scan, so release it again.
            world.unloadChunkRequest(cx, cz);
        }

        // Z runs fastest, then X, then world index; reaching past the X bound also resets Z and
        // moves to the next world.
        scanChunkZ++;
        if (scanChunkZ > scanMaxChunkZ) {
            scanChunkZ = scanMinChunkZ;
            scanChunkX++;
        }
        if (scanChunkX > scanMaxChunkX) {
            scanChunkX = scanMinChunkX;
            scanChunkZ = scanMinChunkZ;
            scanWorldIndex++;
        }
    }

    /**
     * Replaces the cached container totals with the finished pass.
     */
    private void commitScanBuildToCache() {
        cachedContainerMaceNormal = scanBuildMaceNormal;
        cachedContainerMaceEnchanted = scanBuildMaceEnchanted;
        // Copies entries rather than sharing the maps, because the build maps are cleared right
        // after this for the next pass.
        cachedContainerSpearTotal.clear();
        cachedContainerSpearTotal.putAll(scanBuildSpearTotal);
        cachedContainerSpearEnchanted.clear();
        cachedContainerSpearEnchanted.putAll(scanBuildSpearEnchanted);
        // Stamp read by getLastScanCompletedAtFormatted.
        lastScanCompletedAtMillis = System.currentTimeMillis();
        refreshFirstNetheriteSpearState();
    }

    /**
     * Recounts netherite spears and both mace kinds from global counts, which use the scan cache
     * for containers. It fires any depletion broadcast and, when enabled, lifts the
     * first-netherite lock once no netherite spear is counted.
     */
    private void refreshFirstNetheriteSpearState() {
        int netheriteSpears = countGlobalSpearAmount("minecraft:netherite_spear", false, null);
        int maceNormal = countGlobalMaceAmount(false, null);
        int maceEnchanted = countGlobalMaceAmount(true, null);
        broadcastUniqueDepletedMessagesIfNeeded(netheriteSpears, maceNormal, maceEnchanted);
        // The broadcasts above run regardless of this setting; only the lock release depends on
        // it.
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) {
            return;
        }
        if (!plugin.isFirstNetheriteSpearCrafted()) {
            return;
        }
        // The lock is released only when the count reaches zero; one remaining netherite spear
        // anywhere keeps it.
        if (netheriteSpears > 0) {
            return;
        }
        clearFirstNetheriteSpearLock();
    }

    /**
     * Same steps as refreshFirstNetheriteSpearState, but the netherite spear count comes from
     * countImmediateNetheriteSpears, which counts loaded containers live instead of trusting the
     * scan cache for them.
     */
    private void refreshFirstNetheriteSpearStateImmediate() {
        int netheriteSpears = countImmediateNetheriteSpears();
        int maceNormal = countGlobalMaceAmount(false, null);
        int maceEnchanted = countGlobalMaceAmount(true, null);
        broadcastUniqueDepletedMessagesIfNeeded(netheriteSpears, maceNormal, maceEnchanted);
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) {
            return;
        }
        if (!plugin.isFirstNetheriteSpearCrafted()) {
            return;
        }
        if (netheriteSpears > 0) {
            return;
        }
        clearFirstNetheriteSpearLock();
    }

    /**
     * Only writes the flag when it is set, so calling it with the lock already off changes
     * nothing.
     */
    private void clearFirstNetheriteSpearLock() {
        if (!plugin.isFirstNetheriteSpearCrafted()) {
            return;
        }
        plugin.setFirstNetheriteSpearCrafted(false);
    }

    /**
     * Announces only a fall from a positive count to zero, then stores the new readings. Example:
     * last 1 and now 0 broadcasts once; the next call sees last 0 and stays quiet until the count
     * rises and falls again.
     */
    private void broadcastUniqueDepletedMessagesIfNeeded(int netheriteSpears, int maceNormal, int maceEnchanted) {
        // The spear message is broadcast inline, while maces go through
        // broadcastMaceDestroyedMessage, which also zeroes the matching last-known field.
        if (lastKnownNetheriteSpears > 0 && netheriteSpears <= 0) {
            Bukkit.broadcast(Component.text(
                    "Der einzige Netherite Speer wurde zerstoert. Ihr habt jetzt Zeit, einen neuen Netherite Speer zu craften!",
                    NamedTextColor.GREEN));
        }
        if (lastKnownMaceEnchanted > 0 && maceEnchanted <= 0) {
            broadcastMaceDestroyedMessage(true);
        }
        if (lastKnownMaceNormal > 0 && maceNormal <= 0) {
            broadcastMaceDestroyedMessage(false);
        }
        // Stored after the checks so each comparison uses the previous reading.
        lastKnownNetheriteSpears = netheriteSpears;
        lastKnownMaceNormal = maceNormal;
        lastKnownMaceEnchanted = maceEnchanted;
    }

    /**
     * Also called straight from the despawn and item damage handlers, outside the transition
     * check, with the enchanted flag taken from the destroyed stack.
     */
    private void broadcastMaceDestroyedMessage(boolean enchanted) {
        // This announcement stands for the drop to zero, so the next reading does not repeat it.
        if (enchanted) {
            lastKnownMaceEnchanted = 0;
            Bukkit.broadcast(Component.text(
                    "Der einzige verzauberte Mace wurde zerstoert! Ihr habt jetzt Zeit, einen neuen zu craften!",
                    NamedTextColor.GREEN));
            return;
        }
        lastKnownMaceNormal = 0;
        Bukkit.broadcast(Component.text(
                "Ein Mace wurde zerstoert! Ihr habt jetzt Zeit, einen neuen zu craften!",
                NamedTextColor.GREEN));
    }

    /**
     * Red chat line plus the villager refusal sound at the player's position, volume and pitch 1.
     */
    private void sendEnchantBlockedFeedback(Player player, String message) {
        player.sendMessage(Component.text(message, NamedTextColor.RED));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0F, 1.0F);
    }

    /**
     * At most one warning per player per second. Example: sent at 0 ms, skipped at 600 ms, sent
     * again at 1000 ms because 1000 is not less than 1000; skipped calls do not move the stamp.
     */
    private void sendEnchantBlockedFeedbackThrottled(Player player, String message) {
        long now = System.currentTimeMillis();
        Long last = recentEnchantWarns.get(player.getUniqueId());
        if (last != null && now - last < 1000L) {
            return;
        }
        recentEnchantWarns.put(player.getUniqueId(), now);
        sendEnchantBlockedFeedback(player, message);
    }

    /**
     * Writes null into every position of the offers array so the table keeps no offer after the
     * event is cancelled.
     */
    private void clearEnchantOffers(PrepareItemEnchantEvent event) {
        if (event == null || event.getOffers() == null) {
            return;
        }
        for (int i = 0; i < event.getOffers().length; i++) {
            event.getOffers()[i] = null;
        }
    }

    /**
     * This reads live state. Online inventories and ender chests are counted directly, the cache
     * is used only for players not online, and loaded containers are counted live; the scan cache
     * stands for containers in unloaded chunks.
     */
    private int countImmediateNetheriteSpears() {
        // Counts every netherite spear stack by material id, enchanted or not, in top-level slots;
        // shulker and bundle contents are not looked into here except through the two caches.
        String target = "minecraft:netherite_spear";
        int count = 0;
        // Online UUIDs are gathered so offline cache entries of online players are skipped, since
        // their ender chests were just counted live.
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            count += countNetheriteInInventory(player.getInventory(), target);
            count += countNetheriteInInventory(player.getEnderChest(), target);
        }
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            if (online.contains(entry.getKey())) {
                continue;
            }
            count += entry.getValue().spearTotal().getOrDefault(target, 0);
        }
        // Sum of the scan baselines for the loaded containers counted live here. Example: the scan
        // cache holds 3, of which 2 lie in loaded containers that now hold 1 live, giving 1 +
        // max(0, 3 - 2) = 2.
        int cachedLoaded = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk loaded : world.getLoadedChunks()) {
                for (BlockState state : loaded.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) {
                        continue;
                    }
                    if (!shouldCountContainerBlock(state.getType().name())) {
                        continue;
                    }
                    Inventory inv = holder.getInventory();
                    if (inv != null && !isRightHalfOfDoubleChest(state, inv)) {
                        count += countNetheriteInInventory(inv, target);
                        CounterResult cached = containerSnapshots.get(inv.getLocation());
                        cachedLoaded += cached == null ? 0 : cached.spearTotal().getOrDefault(target, 0);
                    }
                }
            }
            // Dropped items are counted by their own stack; other entities by the stacks
            // getTrackedEntityItems returns, with no entity-type filter in this method.
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item dropped) {
                    ItemStack item = dropped.getItemStack();
                    if (isSpear(item) && target.equals(normalizeMaterialId(item))) {
                        count += item.getAmount();
                    }
                } else {
                    // Top-level stacks only; a spear inside a shulker box held by an entity is not
                    // counted here.
                    List<ItemStack> tracked = getTrackedEntityItems(entity);
                    for (ItemStack item : tracked) {
                        if (item != null && item.getType() != Material.AIR
                                && isSpear(item)
                                && target.equals(normalizeMaterialId(item))) {
                            count += item.getAmount();
                        }
                    }
                }
            }
        }
        // Containers in unloaded chunks count as the scan cache holds them: its total less what it
        // holds for the loaded containers counted live above.
        count += Math.max(0, cachedContainerSpearTotal.getOrDefault(target, 0) - cachedLoaded);
        return count;
    }

    /**
     * Counts any spear whose id equals materialId, so it works for any spear material; only
     * top-level slots are read and a null inventory counts as 0.
     */
    private int countNetheriteInInventory(Inventory inventory, String materialId) {
        if (inventory == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            if (isSpear(stack) && materialId.equals(normalizeMaterialId(stack))) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    /**
     * Replaces the in-memory cache with the file's contents; a missing file or a file with no
     * players section leaves the cache empty.
     */
    public void loadOfflineEnderCache() {
        offlineEnderCache.clear();
        if (!offlineEnderCacheFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(offlineEnderCacheFile);
        if (!yaml.isConfigurationSection("players")) {
            return;
        }
        // Each key under players is a UUID string holding mace.normal, mace.enchanted, spear.total
        // and spear.enchanted.
        for (String key : yaml.getConfigurationSection("players").getKeys(false)) {
            // UUID.fromString throws IllegalArgumentException for keys that are not UUIDs, and the
            // catch below drops just that entry.
            try {
                UUID uuid = UUID.fromString(key);
                String base = "players." + key;
                // Negative stored values are clamped to 0, and missing ones read as 0.
                int maceNormal = Math.max(0, yaml.getInt(base + ".mace.normal", 0));
                int maceEnch = Math.max(0, yaml.getInt(base + ".mace.enchanted", 0));
                Map<String, Integer> spearTotal = new HashMap<>();
                Map<String, Integer> spearEnch = new HashMap<>();
                if (yaml.isConfigurationSection(base + ".spear.total")) {
                    for (String mat : yaml.getConfigurationSection(base + ".spear.total").getKeys(false)) {
                        // Material keys are lower-cased so they match the lower-case ids that
                        // normalizeMaterialId produces.
                        spearTotal.put(mat.toLowerCase(Locale.ROOT),
                                Math.max(0, yaml.getInt(base + ".spear.total." + mat, 0)));
                    }
                }
                if (yaml.isConfigurationSection(base + ".spear.enchanted")) {
                    for (String mat : yaml.getConfigurationSection(base + ".spear.enchanted").getKeys(false)) {
                        spearEnch.put(mat.toLowerCase(Locale.ROOT),
                                Math.max(0, yaml.getInt(base + ".spear.enchanted." + mat, 0)));
                    }
                }
                offlineEnderCache.put(uuid, new CachedEnderCounts(maceNormal, maceEnch, spearTotal, spearEnch));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Builds a fresh YAML document from the whole cache, so entries removed from memory also
     * disappear from the file; all-zero entries are still written.
     */
    public void saveOfflineEnderCache() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            String base = "players." + entry.getKey();
            CachedEnderCounts cached = entry.getValue();
            yaml.set(base + ".mace.normal", cached.maceNormal());
            yaml.set(base + ".mace.enchanted", cached.maceEnchanted());
            for (Map.Entry<String, Integer> spear : cached.spearTotal().entrySet()) {
                yaml.set(base + ".spear.total." + spear.getKey(), spear.getValue());
            }
            for (Map.Entry<String, Integer> spear : cached.spearEnchanted().entrySet()) {
                yaml.set(base + ".spear.enchanted." + spear.getKey(), spear.getValue());
            }
        }
        // The data folder is created if missing; a write failure is logged and the in-memory cache
        // is left as it was.
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            yaml.save(offlineEnderCacheFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed saving offline ender chest cache", ex);
        }
    }

    /**
     * While online the player is counted live, so the cache entry is dropped; the file keeps it
     * until the next save.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        offlineEnderCache.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Captures the ender chest before the player leaves so its contents still count, then recounts
     * at once.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cacheOfflineEnderChest(event.getPlayer());
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Adds or replaces an entry for every online player; readers ignore these entries while the
     * player stays online.
     */
    public void snapshotAllOnlineEnderChestsToCache() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            cacheOfflineEnderChest(online);
        }
    }

    /**
     * Applies the per-player rules to storage slots and the offhand; armor slots are not read. It
     * changes amounts on the stacks it gathers, then resends the inventory. Bypassing players and
     * null are skipped.
     */
    public void enforcePlayerInventoryRules(Player player) {
        if (player == null || plugin.canBypass(player)) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        // Storage contents and the offhand are gathered into one list so a single loop applies the
        // rules to both.
        List<ItemStack> all = new ArrayList<>();
        for (ItemStack stack : inv.getStorageContents()) {
            all.add(stack);
        }
        all.add(inv.getItemInOffHand());

        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearMaterialCounts = new HashMap<>();
        // Limits are read on every call and clamped at 0; a missing setting means 1.
        int maxMaceNormal = Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-normal", 1));
        int maxMaceEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-enchanted", 1));
        int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        boolean uniqueMace = plugin.getConfig().getBoolean("restrictions.unique.mace.enabled", true);
        boolean uniqueSpear = plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true);
        // Trimming of excess stacks happens only with trim-excess-inventory on, which defaults to
        // false; combat-blocked maces and disallowed spears are zeroed either way.
        boolean onlyNetheriteSpear = isOnlyNetheriteRestrictionActiveNow();
        boolean trimExcess = plugin.getConfig().getBoolean("restrictions.unique.trim-excess-inventory", false);

        // Running totals are kept across the list in order, so with trimming on the later stacks
        // lose amount first.
        for (ItemStack item : all) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            if (isMace(item)) {
                boolean ench = !item.getEnchantments().isEmpty();
                // A mace blocked for this player in combat is zeroed before the uniqueness setting
                // is even checked.
                if (isMaceBlockedInCombat(player, ench)) {
                    item.setAmount(0);
                    continue;
                }
                if (!uniqueMace) {
                    continue;
                }
                if (!ench) {
                    maceNormal += item.getAmount();
                    // Example with a limit of 1 and two single maces: the first brings the total
                    // to 1; the second makes it 2, so remove is 1, newAmount 0, and the total goes
                    // back to 1.
                    if (trimExcess && maceNormal > maxMaceNormal) {
                        int remove = maceNormal - maxMaceNormal;
                        int newAmount = Math.max(0, item.getAmount() - remove);
                        maceNormal -= (item.getAmount() - newAmount);
                        item.setAmount(newAmount);
                    }
                } else {
                    maceEnch += item.getAmount();
                    if (trimExcess && maceEnch > maxMaceEnch) {
                        int remove = maceEnch - maxMaceEnch;
                        int newAmount = Math.max(0, item.getAmount() - remove);
                        maceEnch -= (item.getAmount() - newAmount);
                        item.setAmount(newAmount);
                    }
                }
            }
            if (isSpear(item)) {
                boolean ench = !item.getEnchantments().isEmpty();
                // A spear outside the allowed list is zeroed while the netherite-only rule is
                // active, before any counting.
                if (onlyNetheriteSpear && !isAllowedSpear(item)) {
                    item.setAmount(0);
                    continue;
                }
                if (!uniqueSpear) {
                    continue;
                }
                // A per-material limit wins: when one is set for this material the enchanted limit
                // below is not applied to the stack.
                int perMaterialLimit = getSpearMaterialLimit(item);
                if (perMaterialLimit >= 0) {
                    String key = normalizeMaterialId(item);
                    int current = spearMaterialCounts.getOrDefault(key, 0);
                    int after = current + item.getAmount();
                    // Example with a per-material limit of 1 and two stacks of 1: the second gives
                    // after 2, remove 1, newAmount 0, and the stored count stays at 1.
                    if (trimExcess && after > perMaterialLimit) {
                        int remove = after - perMaterialLimit;
                        int newAmount = Math.max(0, item.getAmount() - remove);
                        spearMaterialCounts.put(key, current + newAmount);
                        item.setAmount(newAmount);
                    } else {
                        spearMaterialCounts.put(key, after);
                    }
                    continue;
                }
                // Only enchanted spears that are on the allowed list and have no per-material
                // limit reach the enchanted limit.
                if (ench && isAllowedSpear(item)) {
                    int enchLimit = getSpearEnchantedMaterialLimit(item, maxSpearEnch);
                    // The prefix keeps the enchanted running totals apart from the per-material
                    // totals in the same map.
                    String key = "__enchanted__" + normalizeMaterialId(item);
                    int current = spearMaterialCounts.getOrDefault(key, 0);
                    int after = current + item.getAmount();
                    if (trimExcess && after > enchLimit) {
                        int remove = after - enchLimit;
                        int newAmount = Math.max(0, item.getAmount() - remove);
                        spearMaterialCounts.put(key, current + newAmount);
                        item.setAmount(newAmount);
                    } else {
                        spearMaterialCounts.put(key, after);
                    }
                }
            }
        }
        // Resends the inventory so the client shows the changed amounts.
        player.updateInventory();
    }

    /**
     * Matches the MACE material name only.
     */
    public boolean isMace(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        return "MACE".equals(item.getType().name());
    }

    /**
     * Any material whose name contains SPEAR counts, so every spear material is covered.
     */
    public boolean isSpear(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String name = item.getType().name();
        return name.contains("SPEAR");
    }

    /**
     * Exact NETHERITE_SPEAR name match.
     */
    public boolean isNetheriteSpear(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        return "NETHERITE_SPEAR".equals(item.getType().name());
    }

    /**
     * With npc-removal on, cancels every non-player spawn; HIGHEST priority runs this after
     * lower-priority handlers, and ignoreCancelled skips spawns already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!plugin.getConfig().getBoolean("npc-removal.enabled", false)) {
            return;
        }
        if (event.getEntityType() == EntityType.PLAYER) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Every hotbar slot change re-runs the inventory rules.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        enforcePlayerInventoryRules(event.getPlayer());
    }

    /**
     * Drops are handled by deleting the dropped item entity, which destroys the item since it has
     * already left the inventory.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (plugin.canBypass(player)) {
            return;
        }
        ItemStack item = event.getItemDrop().getItemStack();
        // Disallowed spear while the netherite-only rule is active.
        if (isSpear(item) && isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.getItemDrop().remove();
            return;
        }
        // No return after this check, but a mace is never a spear, so the spear check below does
        // not apply to it.
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(player, ench)) {
                event.getItemDrop().remove();
            }
        }
        // The limit check runs against the dropping player's own inventory plus the dropped
        // amount.
        if (isSpear(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (uniqueSpearPickupWouldExceed(player, item, ench)) {
                event.getItemDrop().remove();
                refreshFirstNetheriteSpearStateImmediate();
            }
        }
    }

    /**
     * A rejected pickup is cancelled and the item entity removed, so the item vanishes instead of
     * staying on the ground.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        ItemStack item = event.getItem().getItemStack();
        // Removing a spear here can lower the netherite count, so state is refreshed at once.
        if (isSpear(item) && isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            event.getItem().remove();
            refreshFirstNetheriteSpearStateImmediate();
            return;
        }
        // Combat-blocked maces are deleted without a refresh.
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(player, ench)) {
                event.setCancelled(true);
                event.getItem().remove();
                return;
            }
        }
        if (isSpear(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (uniqueSpearPickupWouldExceed(player, item, ench)) {
                event.setCancelled(true);
                event.getItem().remove();
                refreshFirstNetheriteSpearStateImmediate();
                return;
            }
        }
        // Pickups not rejected are checked again next tick, once the item is in the inventory.
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
    }

    /**
     * Checks anvil output takes first, then any clicked item that must not exist, then merchant
     * screens. Any click that gets this far queues a next-tick enforcement and container
     * snapshots.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInvClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        // Raw slot 2 is the anvil's output slot, so this branch runs only when the player takes an
        // anvil result.
        if (event.getView().getTopInventory() != null
                && event.getView().getTopInventory().getType() == InventoryType.ANVIL
                && event.getRawSlot() == 2) {
            ItemStack result = event.getCurrentItem();
            if (result != null && isMace(result) && !result.getEnchantments().isEmpty()) {
                if (isGlobalMaceConflict(null, result, true)) {
                    event.setCancelled(true);
                    sendEnchantBlockedFeedback(player, ENCHANTED_MACE_CONFLICT_MSG);
                    return;
                }
            }
            if (result != null && isSpear(result) && !result.getEnchantments().isEmpty()) {
                // A spear result is refused when it conflicts globally or when enchanted copies
                // already reach the limit anywhere.
                if (isGlobalSpearConflict(null, result, true)
                        || wouldExceedEnchantedSpearLimitAfterAnvil(result)) {
                    event.setCancelled(true);
                    sendEnchantBlockedFeedback(player, SPEAR_CONFLICT_MSG);
                    return;
                }
            }
        }
        // Covers items shouldHardRemove rejects for this player, such as a combat-blocked mace or
        // a disallowed spear.
        ItemStack current = event.getCurrentItem();
        if (current != null && shouldHardRemove(player, current)) {
            event.setCancelled(true);
            // Spears are only refused with an action bar note; other items, in practice maces, are
            // zeroed.
            if (isSpear(current)) {
                player.sendActionBar(Component.text("Dieser Spear ist nicht erlaubt.", NamedTextColor.RED));
            } else {
                current.setAmount(0);
            }
            // Even cancelled clicks queue enforcement and snapshots so counts follow whatever
            // state the inventories end up in.
            Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
            scheduleContainerSnapshot(event.getInventory());
            scheduleContainerSnapshot(event.getView().getTopInventory());
            return;
        }

        // Merchant screens repeat the clicked-item check; by here the general check above already
        // let the same item pass.
        Inventory inv = event.getInventory();
        InventoryHolder holder = inv.getHolder();
        if (holder instanceof Villager || inv instanceof MerchantInventory) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && shouldHardRemove(player, clicked)) {
                event.setCancelled(true);
                if (isSpear(clicked)) {
                    player.sendActionBar(Component.text("Dieser Spear ist nicht erlaubt.", NamedTextColor.RED));
                } else {
                    clicked.setAmount(0);
                }
            }
        }
        // Queued for next tick so enforcement and snapshots see the inventory after the click has
        // been applied.
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
        scheduleContainerSnapshot(event.getInventory());
        scheduleContainerSnapshot(event.getView().getTopInventory());
    }

    /**
     * A drag is cancelled as a whole if any stack it would place is rejected.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInvDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        // getNewItems maps each target slot to the stack it would hold after the drag.
        for (ItemStack stack : event.getNewItems().values()) {
            if (stack != null && shouldHardRemove(player, stack)) {
                event.setCancelled(true);
                return;
            }
        }
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayerInventoryRules(player));
        scheduleContainerSnapshot(event.getInventory());
        scheduleContainerSnapshot(event.getView().getTopInventory());
    }

    /**
     * Automated moves change two inventories, so both get a fresh snapshot next tick.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        scheduleContainerSnapshot(event.getSource());
        scheduleContainerSnapshot(event.getDestination());
    }

    /**
     * Closing a container snapshots it so the cache follows edits made while it was open.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent event) {
        scheduleContainerSnapshot(event.getInventory());
    }

    /**
     * Clears the crafting output before the player can take it; checks run with no actor, so
     * combat rules and per-player exclusions do not apply here.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (result == null) {
            return;
        }
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.getInventory().setResult(null);
            return;
        }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.getInventory().setResult(null);
            return;
        }
        if (shouldHardRemove(null, result)) {
            // Craft is known but not permitted now, clear result before completion.
            event.getInventory().setResult(null);
        }
    }

    /**
     * Same three checks as crafting, applied to the smithing output slot.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareSmith(PrepareSmithingEvent event) {
        ItemStack result = event.getResult();
        if (result == null) {
            return;
        }
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.setResult(null);
            return;
        }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.setResult(null);
            return;
        }
        if (shouldHardRemove(null, result)) {
            event.setResult(null);
        }
    }

    /**
     * Checked in order: mace conflict, non-spear items pass, disallowed spear while netherite-only
     * is active, then spear conflict or enchanted limit. Warnings are throttled because this event
     * repeats as the table changes.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        if (!(event.getEnchanter() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        ItemStack item = event.getItem();
        // The mace check passes no actor, so the enchanter's own maces count toward the limit too.
        if (isMace(item) && isGlobalMaceConflict(null, item, true)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, ENCHANTED_MACE_CONFLICT_MSG);
            return;
        }
        // Items that are neither maces nor spears are left alone.
        if (!isSpear(item)) {
            return;
        }
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, SPEAR_CONFLICT_MSG);
            return;
        }
        // Passing the player keeps their own spears out of the global count, while
        // wouldExceedEnchantedSpearLimitAfterEnchant counts their enchanted spears separately.
        if (isGlobalSpearConflict(player, item, true)
                || wouldExceedEnchantedSpearLimitAfterEnchant(player, item)) {
            event.setCancelled(true);
            clearEnchantOffers(event);
            sendEnchantBlockedFeedbackThrottled(player, SPEAR_CONFLICT_MSG);
        }
    }

    /**
     * Repeats the prepare checks when the enchant is actually applied, with unthrottled feedback.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        if (!(event.getEnchanter() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        ItemStack item = event.getItem();
        if (isMace(item) && isGlobalMaceConflict(null, item, true)) {
            event.setCancelled(true);
            sendEnchantBlockedFeedback(player, ENCHANTED_MACE_CONFLICT_MSG);
            return;
        }
        if (!isSpear(item)) {
            return;
        }
        // Cancelled without a message here, unlike the prepare step.
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            event.setCancelled(true);
            return;
        }
        if (isGlobalSpearConflict(player, item, true)
                || wouldExceedEnchantedSpearLimitAfterEnchant(player, item)) {
            event.setCancelled(true);
            sendEnchantBlockedFeedback(player, SPEAR_CONFLICT_MSG);
        }
    }

    /**
     * Refuses a craft on global conflict or hard-remove rule, otherwise records the first
     * netherite spear craft.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (plugin.canBypass(player)) {
            return;
        }
        ItemStack result = event.getCurrentItem();
        if (result != null && isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(MACE_CONFLICT_MSG, NamedTextColor.RED));
            return;
        }
        if (result != null && isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(SPEAR_CONFLICT_MSG, NamedTextColor.RED));
            return;
        }
        // The hard-remove check uses the crafting player, so a combat-blocked mace is refused here
        // though the prepare step passed it.
        if (result != null && shouldHardRemove(player, result)) {
            event.setCancelled(true);
        } else {
            // Only a craft that went through can set the first-netherite flag.
            if (!event.isCancelled()) {
                markFirstNetheriteSpearCraftedIfNeeded(result);
            }
        }
    }

    /**
     * Refuses smithing results that conflict globally; a netherite spear made by smithing sets the
     * first-netherite flag.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSmith(SmithItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack result = event.getCurrentItem();
        if (result == null) {
            return;
        }
        if (isMace(result) && isGlobalMaceConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(MACE_CONFLICT_MSG, NamedTextColor.RED));
            return;
        }
        if (isSpear(result) && isGlobalSpearConflict(null, result, false)) {
            event.setCancelled(true);
            player.sendMessage(Component.text(SPEAR_CONFLICT_MSG, NamedTextColor.RED));
            return;
        }

        // Reached only if neither conflict check cancelled the event.
        if (!event.isCancelled()) {
            markFirstNetheriteSpearCraftedIfNeeded(result);
        }
    }

    /**
     * Strips freshly generated loot that shouldHardRemove rejects without an actor. That covers
     * disallowed spears while netherite-only is active and spear stacks above their limit by stack
     * size alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onLootGenerate(LootGenerateEvent event) {
        List<ItemStack> loot = event.getLoot();
        Iterator<ItemStack> it = loot.iterator();
        while (it.hasNext()) {
            ItemStack item = it.next();
            if (item == null) {
                continue;
            }
            // Loot stacks are judged one at a time, not against the global counts.
            if (!shouldHardRemove(null, item)) {
                continue;
            }
            it.remove();
        }
        // Refresh runs even when nothing was removed.
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Explosions can destroy items and containers, so the netherite state is recounted at once.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Same recount for block-caused explosions.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Announces a despawning mace, deduplicated by entity UUID, then recounts next tick, once the
     * entity is gone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        ItemStack stack = event.getEntity().getItemStack();
        // The dedup map also stops a repeat when the damage handler already announced the same
        // entity.
        if (isMace(stack)
                && shouldAnnounceDestroyForEntity(event.getEntity().getUniqueId())) {
            broadcastMaceDestroyedMessage(!stack.getEnchantments().isEmpty());
        }
        // Netherite spears and maces both queue the same refresh; other items do nothing further.
        if (isNetheriteSpear(stack)) {
            Bukkit.getScheduler().runTask(plugin, this::refreshFirstNetheriteSpearStateImmediate);
            return;
        }
        if (isMace(stack)) {
            Bukkit.getScheduler().runTask(plugin, this::refreshFirstNetheriteSpearStateImmediate);
        }
    }

    /**
     * Watches dropped netherite spears and maces that take damage; one tick later, if the entity
     * is gone, it announces a lost mace and recounts.
     */
    @EventHandler(ignoreCancelled = true)
    public void onItemDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item dropped)) {
            return;
        }
        // Cloned now because the entity's stack may no longer be readable after it is destroyed.
        ItemStack snapshot = dropped.getItemStack() == null ? null : dropped.getItemStack().clone();
        if (!isNetheriteSpear(snapshot) && !isMace(snapshot)) {
            return;
        }
        UUID id = dropped.getUniqueId();
        // One tick later the damage has been applied, so isValid and isDead show whether the item
        // was destroyed.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Still alive means the damage did not destroy it, so nothing is announced.
            if (dropped.isValid() && !dropped.isDead()) {
                return;
            }
            if (isMace(snapshot)
                    && shouldAnnounceDestroyForEntity(id)) {
                broadcastMaceDestroyedMessage(!snapshot.getEnchantments().isEmpty());
            }
            refreshFirstNetheriteSpearStateImmediate();
        }, 1L);
    }

    /**
     * Clears anvil results that would break the unique limits, unless any viewer may bypass. Maces
     * are checked only when the result is enchanted.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // One bypassing viewer skips the checks for everyone looking at this anvil.
        for (HumanEntity viewer : event.getViewers()) {
            if (viewer instanceof Player player && plugin.canBypass(player)) {
                return;
            }
        }
        ItemStack result = event.getResult();
        if (result == null) {
            return;
        }
        if (isMace(result) && !result.getEnchantments().isEmpty() && isGlobalMaceConflict(null, result, true)) {
            event.setResult(null);
            return;
        }
        if (isSpear(result) && !result.getEnchantments().isEmpty()) {
            if (isGlobalSpearConflict(null, result, true)
                    || wouldExceedEnchantedSpearLimitAfterAnvil(result)) {
                event.setResult(null);
            }
        }
    }

    /**
     * True when this item entity has not been announced within the dedup window, and records the
     * new time when it returns true.
     */
    private boolean shouldAnnounceDestroyForEntity(UUID itemEntityId) {
        long now = System.currentTimeMillis();
        // Old entries are purged on each call so the map holds only recent announcements.
        recentDestroyAnnouncements.entrySet().removeIf(e -> now - e.getValue() > DESTROY_MESSAGE_DEDUP_MS);
        Long last = recentDestroyAnnouncements.get(itemEntityId);
        if (last != null && now - last < DESTROY_MESSAGE_DEDUP_MS) {
            return false;
        }
        recentDestroyAnnouncements.put(itemEntityId, now);
        return true;
    }

    /**
     * Decides without global counts whether a stack must not exist. It checks a combat-blocked
     * mace for the actor, a disallowed spear while netherite-only is active, or a single spear
     * stack larger than its per-material or enchanted limit.
     */
    private boolean shouldHardRemove(Player actor, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        if (isMace(item)) {
            boolean ench = !item.getEnchantments().isEmpty();
            if (isMaceBlockedInCombat(actor, ench)) {
                return true;
            }
        }
        if (isSpear(item)) {
            if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
                return true;
            }
            // Compares this stack's amount only: with a limit of 1, a stack of 2 is rejected and a
            // stack of 1 passes.
            int perMaterialLimit = getSpearMaterialLimit(item);
            if (perMaterialLimit >= 0) {
                return item.getAmount() > perMaterialLimit;
            }
            // Used only when no per-material limit is set; unenchanted spears without one are
            // never rejected here.
            if (!item.getEnchantments().isEmpty() && isAllowedSpear(item)) {
                int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
                return item.getAmount() > maxSpearEnch;
            }
        }
        return false;
    }

    /**
     * False for a null player, so checks run without an actor never block maces; both settings
     * default to false.
     */
    private boolean isMaceBlockedInCombat(Player player, boolean enchanted) {
        if (player == null) {
            return false;
        }
        if (!plugin.isInCombat(player.getUniqueId())) {
            return false;
        }
        if (enchanted) {
            return plugin.getConfig().getBoolean("restrictions.block.mace-enchanted", false);
        }
        return plugin.getConfig().getBoolean("restrictions.block.mace-normal", false);
    }

    /**
     * Tests whether adding this stack to the player's storage and offhand would pass the limit;
     * ender chests are not counted.
     */
    private boolean uniqueSpearPickupWouldExceed(Player player, ItemStack item, boolean enchanted) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) {
            return false;
        }
        // Enchanted allowed spears use the per-material limit against all copies of the material
        // when one is set, otherwise the enchanted limit against enchanted copies only.
        if (enchanted && isAllowedSpear(item)) {
            int perMaterialLimit = getSpearMaterialLimit(item);
            if (perMaterialLimit >= 0) {
                int currentAny = countSpearMaterial(player, item, false);
                return (currentAny + item.getAmount()) > perMaterialLimit;
            }
            int maxSpearEnch = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
            int enchLimit = getSpearEnchantedMaterialLimit(item, maxSpearEnch);
            int current = countSpearMaterial(player, item, true);
            return (current + item.getAmount()) > enchLimit;
        }
        // Other spears are limited only when a per-material limit exists. Example: limit 1, one
        // iron spear held and one picked up gives 2 > 1, so it would exceed.
        int perMaterialLimit = getSpearMaterialLimit(item);
        if (perMaterialLimit < 0) {
            return false;
        }
        int currentAny = countSpearMaterial(player, item, false);
        return (currentAny + item.getAmount()) > perMaterialLimit;
    }

    /**
     * Counts spears of the same material as baseItem in storage and offhand, optionally only
     * enchanted ones.
     */
    private int countSpearMaterial(Player player, ItemStack baseItem, boolean enchantedOnly) {
        int current = 0;
        String materialId = normalizeMaterialId(baseItem);
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR && isSpear(stack)
                    && normalizeMaterialId(stack).equals(materialId)
                    && (!enchantedOnly || !stack.getEnchantments().isEmpty())) {
                current += stack.getAmount();
            }
        }
        // The offhand is read separately because getStorageContents does not include it.
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isSpear(off)
                && normalizeMaterialId(off).equals(materialId)
                && (!enchantedOnly || !off.getEnchantments().isEmpty())) {
            current += off.getAmount();
        }
        return current;
    }

    /**
     * Returns the configured per-material limit clamped at 0, or -1 when none is set, under a key
     * such as material-limits.minecraft:iron_spear.
     */
    private int getSpearMaterialLimit(ItemStack item) {
        String key = normalizeMaterialId(item);
        String path = "restrictions.unique.spear.material-limits." + key;
        if (plugin.getConfig().isSet(path)) {
            return Math.max(0, plugin.getConfig().getInt(path, 0));
        }
        return -1;
    }

    /**
     * Per-material enchanted limit when set, otherwise the given fallback; both are clamped at 0.
     */
    private int getSpearEnchantedMaterialLimit(ItemStack item, int fallback) {
        String key = normalizeMaterialId(item);
        String path = "restrictions.unique.spear.enchanted-material-limits." + key;
        if (plugin.getConfig().isSet(path)) {
            return Math.max(0, plugin.getConfig().getInt(path, 0));
        }
        return Math.max(0, fallback);
    }

    /**
     * Turns IRON_SPEAR into minecraft:iron_spear; null and AIR give an empty string, which matches
     * no counted spear.
     */
    private String normalizeMaterialId(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "";
        }
        return "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Tests the enchanted limit against the enchanter's own storage and offhand, treating the item
     * on the table as new enchanted stock.
     */
    private boolean wouldExceedEnchantedSpearLimitAfterEnchant(Player player, ItemStack item) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) {
            return false;
        }
        int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        int limit = getSpearEnchantedMaterialLimit(item, fallback);
        int current = countSpearMaterial(player, item, true);
        boolean alreadyEnchanted = !item.getEnchantments().isEmpty();
        // An already enchanted item adds nothing. Example: limit 1, one enchanted spear held, an
        // unenchanted one on the table gives 1 + 1 = 2 > 1.
        int incoming = alreadyEnchanted ? 0 : item.getAmount();
        return (current + incoming) > limit;
    }

    /**
     * Unlike the enchant variant, this counts enchanted stock server-wide with no player excluded
     * and uses greater-or-equal, so one existing copy blocks a limit of 1.
     */
    private boolean wouldExceedEnchantedSpearLimitAfterAnvil(ItemStack item) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) {
            return false;
        }
        int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
        int limit = getSpearEnchantedMaterialLimit(item, fallback);
        // Any existing enchanted stock on the server at or above the limit counts as a conflict.
        int current = countGlobalSpearAmount(normalizeMaterialId(item), true, null);
        return current >= limit;
    }

    /**
     * Debug totals from online players' storage and offhand only; ender chests, caches, containers
     * and entities are left out.
     */
    public List<String> buildGlobalLimitsDebugLines() {
        Map<String, Integer> spearTotal = new TreeMap<>();
        Map<String, Integer> spearEnchanted = new TreeMap<>();
        int maceNormal = 0;
        int maceEnchanted = 0;

        // Players are sorted by name, though only summed totals are output; the TreeMaps order the
        // spear lines by material id.
        for (Player online : Bukkit.getOnlinePlayers().stream().sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER)).toList()) {
            for (ItemStack stack : online.getInventory().getStorageContents()) {
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (isMace(stack)) {
                    if (stack.getEnchantments().isEmpty()) {
                        maceNormal += stack.getAmount();
                    } else {
                        maceEnchanted += stack.getAmount();
                    }
                } else if (isSpear(stack)) {
                    String mat = normalizeMaterialId(stack);
                    spearTotal.merge(mat, stack.getAmount(), Integer::sum);
                    if (!stack.getEnchantments().isEmpty()) {
                        spearEnchanted.merge(mat, stack.getAmount(), Integer::sum);
                    }
                }
            }
            // Offhand is counted separately because storage contents do not include it.
            ItemStack off = online.getInventory().getItemInOffHand();
            if (off != null && off.getType() != Material.AIR) {
                if (isMace(off)) {
                    if (off.getEnchantments().isEmpty()) {
                        maceNormal += off.getAmount();
                    } else {
                        maceEnchanted += off.getAmount();
                    }
                }
                if (isSpear(off)) {
                    String mat = normalizeMaterialId(off);
                    spearTotal.merge(mat, off.getAmount(), Integer::sum);
                    if (!off.getEnchantments().isEmpty()) {
                        spearEnchanted.merge(mat, off.getAmount(), Integer::sum);
                    }
                }
            }
        }

        // Material ids print raw here, not through formatMaterialName.
        List<String> lines = new ArrayList<>();
        lines.add("Mace normal total: " + maceNormal);
        lines.add("Mace enchanted total: " + maceEnchanted);
        if (spearTotal.isEmpty()) {
            lines.add("Spear totals: none");
        } else {
            lines.add("Spear totals:");
            for (Map.Entry<String, Integer> entry : spearTotal.entrySet()) {
                int ench = spearEnchanted.getOrDefault(entry.getKey(), 0);
                lines.add("- " + entry.getKey() + " total=" + entry.getValue() + " enchanted=" + ench);
            }
        }
        return lines;
    }

    /**
     * True when one more spear of this material would reach or pass its limit. The count
     * optionally excludes actor's own items and takes the larger of cached and live container
     * counts. Spear feature off or non-spears give false.
     */
    private boolean isGlobalSpearConflict(Player actor, ItemStack item, boolean enchantedCheck) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.enabled", true)) {
            return false;
        }
        if (!isSpear(item)) {
            return false;
        }
        // Any non-netherite spear is refused while the first-netherite lock holds, after a recount
        // that may lift it.
        if (isNonNetheriteSpearForbiddenAfterFirst(item)) {
            return true;
        }
        if (isOnlyNetheriteRestrictionActiveNow() && !isAllowedSpear(item)) {
            return true;
        }
        // Enchanted checks use the enchanted limit; other checks use the per-material limit when
        // set, else the same enchanted limit as fallback.
        int limit;
        if (enchantedCheck) {
            int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
            limit = getSpearEnchantedMaterialLimit(item, fallback);
        } else {
            int specific = getSpearMaterialLimit(item);
            if (specific >= 0) {
                limit = specific;
            } else {
                int fallback = Math.max(0, plugin.getConfig().getInt("restrictions.unique.spear.max-enchanted", 1));
                limit = getSpearEnchantedMaterialLimit(item, fallback);
            }
        }
        // A limit of 0 refuses even the first copy.
        if (limit <= 0) {
            return true;
        }
        String mat = normalizeMaterialId(item);
        // The global count already includes the scan cache for containers, which the next lines
        // replace.
        int globalCount = countGlobalSpearAmount(mat, enchantedCheck, actor == null ? null : actor.getUniqueId());
        int cachedContainerCount = countSpearInConfiguredContainers(mat, enchantedCheck);
        int loadedContainerCount = countSpearInLoadedContainers(mat, enchantedCheck);
        // Swaps the cached container count for the larger of cached and live loaded counts.
        // Example: global 3 with cached 2 and loaded 3 gives 3 - 2 + 3 = 4, so a limit of 4
        // conflicts.
        globalCount = globalCount - cachedContainerCount + Math.max(cachedContainerCount, loadedContainerCount);
        return globalCount >= limit;
    }

    /**
     * Same scheme as the spear check for maces, with separate normal and enchanted limits and no
     * netherite lock.
     */
    private boolean isGlobalMaceConflict(Player actor, ItemStack item, boolean enchantedCheck) {
        if (!plugin.getConfig().getBoolean("restrictions.unique.mace.enabled", true)) {
            return false;
        }
        if (!isMace(item)) {
            return false;
        }
        int limit = enchantedCheck
                ? Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-enchanted", 1))
                : Math.max(0, plugin.getConfig().getInt("restrictions.unique.mace.max-normal", 1));
        if (limit <= 0) {
            return true;
        }
        // With a null actor nobody is excluded, which is how every caller shown here calls it.
        int globalCount = countGlobalMaceAmount(enchantedCheck, actor == null ? null : actor.getUniqueId());
        int cachedContainerCount = countMaceInConfiguredContainers(enchantedCheck);
        int loadedContainerCount = countMaceInLoadedContainers(enchantedCheck);
        globalCount = globalCount - cachedContainerCount + Math.max(cachedContainerCount, loadedContainerCount);
        return globalCount >= limit;
    }

    /**
     * Counts maces whose enchanted state matches the flag exactly, so normal and enchanted counts
     * never overlap.
     */
    private int countMaceForPlayer(Player player, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR && isMace(stack)
                    && (!enchantedOnly || !stack.getEnchantments().isEmpty())
                    && (enchantedOnly || stack.getEnchantments().isEmpty())) {
                count += stack.getAmount();
            }
        }
        // A mismatched offhand mace just returns the storage count without adding it.
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isMace(off)) {
            if (enchantedOnly && off.getEnchantments().isEmpty()) {
                return count;
            }
            if (!enchantedOnly && !off.getEnchantments().isEmpty()) {
                return count;
            }
            count += off.getAmount();
        }
        return count;
    }

    /**
     * Online inventories and ender chests, offline cache for players not online, the scan cache
     * for containers, and entity-held stacks, optionally excluding one player.
     */
    private int countGlobalMaceAmount(boolean enchantedOnly, UUID excludedPlayer) {
        int count = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (excludedPlayer != null && online.getUniqueId().equals(excludedPlayer)) {
                continue;
            }
            count += countMaceForPlayer(online, enchantedOnly);
            for (ItemStack stack : online.getEnderChest().getContents()) {
                if (stack != null && stack.getType() != Material.AIR && isMace(stack)
                        && (!enchantedOnly || !stack.getEnchantments().isEmpty())
                        && (enchantedOnly || stack.getEnchantments().isEmpty())) {
                    count += stack.getAmount();
                }
            }
        }
        // Skips entries whose player is online, whose ender chest was counted live above.
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            if (Bukkit.getPlayer(entry.getKey()) != null) {
                continue;
            }
            CachedEnderCounts cached = entry.getValue();
            count += enchantedOnly ? cached.maceEnchanted() : cached.maceNormal();
        }
        // Containers come from the scan cache here, not from a live read.
        count += countMaceInConfiguredContainers(enchantedOnly);
        count += countMaceInTrackedEntities(enchantedOnly);
        return count;
    }

    /**
     * With enchantedOnly false this counts every spear of the material, enchanted or not, unlike
     * the mace counter, whose false flag means unenchanted only.
     */
    private int countGlobalSpearAmount(String materialId, boolean enchantedOnly, UUID excludedPlayer) {
        int count = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (excludedPlayer != null && online.getUniqueId().equals(excludedPlayer)) {
                continue;
            }
            count += countSpearMaterialForPlayer(online, materialId, enchantedOnly);
            for (ItemStack stack : online.getEnderChest().getContents()) {
                if (stack != null && stack.getType() != Material.AIR && isSpear(stack)
                        && normalizeMaterialId(stack).equals(materialId)
                        && (!enchantedOnly || !stack.getEnchantments().isEmpty())) {
                    count += stack.getAmount();
                }
            }
        }
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            if (Bukkit.getPlayer(entry.getKey()) != null) {
                continue;
            }
            CachedEnderCounts cached = entry.getValue();
            // The cache's total map already includes enchanted copies, matching the live count
            // above.
            count += enchantedOnly
                    ? cached.spearEnchanted().getOrDefault(materialId, 0)
                    : cached.spearTotal().getOrDefault(materialId, 0);
        }
        count += countSpearInConfiguredContainers(materialId, enchantedOnly);
        count += countSpearInTrackedEntities(materialId, enchantedOnly);
        return count;
    }

    /**
     * Returns the scan-cache value, not a live count.
     */
    private int countMaceInConfiguredContainers(boolean enchantedOnly) {
        return enchantedOnly ? cachedContainerMaceEnchanted : cachedContainerMaceNormal;
    }

    /**
     * Missing materials count as 0.
     */
    private int countSpearInConfiguredContainers(String materialId, boolean enchantedOnly) {
        return enchantedOnly
                ? cachedContainerSpearEnchanted.getOrDefault(materialId, 0)
                : cachedContainerSpearTotal.getOrDefault(materialId, 0);
    }

    /**
     * Live count over every loaded chunk's containers on each call, skipping right halves of
     * double chests; cost grows with the number of loaded tile entities.
     */
    private int countMaceInLoadedContainers(boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) {
                        continue;
                    }
                    // Same container filter as the scan, so live and cached counts cover the same
                    // block types.
                    if (!shouldCountContainerBlock(state.getType().name())
                            || isRightHalfOfDoubleChest(state, holder.getInventory())) {
                        continue;
                    }
                    CounterResult result = countInventoryContents(holder.getInventory());
                    count += enchantedOnly ? result.maceEnchanted() : result.maceNormal();
                }
            }
        }
        return count;
    }

    /**
     * Spear counterpart of the live mace count, using the same filters.
     */
    private int countSpearInLoadedContainers(String materialId, boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) {
                        continue;
                    }
                    if (!shouldCountContainerBlock(state.getType().name())
                            || isRightHalfOfDoubleChest(state, holder.getInventory())) {
                        continue;
                    }
                    CounterResult result = countInventoryContents(holder.getInventory());
                    count += enchantedOnly
                            ? result.spearEnchanted().getOrDefault(materialId, 0)
                            : result.spearTotal().getOrDefault(materialId, 0);
                }
            }
        }
        return count;
    }

    /**
     * Walks every entity in every world; countMaceFromEntity applies the type filter.
     */
    private int countMaceInTrackedEntities(boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                count += countMaceFromEntity(entity, enchantedOnly);
            }
        }
        return count;
    }

    /**
     * Same walk for spears.
     */
    private int countSpearInTrackedEntities(String materialId, boolean enchantedOnly) {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                count += countSpearFromEntity(entity, materialId, enchantedOnly);
            }
        }
        return count;
    }

    /**
     * Same test as countSpearMaterial, but takes the material id directly.
     */
    private int countSpearMaterialForPlayer(Player player, String materialId, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR && isSpear(stack)
                    && normalizeMaterialId(stack).equals(materialId)
                    && (!enchantedOnly || !stack.getEnchantments().isEmpty())) {
                count += stack.getAmount();
            }
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isSpear(off)
                && normalizeMaterialId(off).equals(materialId)
                && (!enchantedOnly || !off.getEnchantments().isEmpty())) {
            count += off.getAmount();
        }
        return count;
    }

    /**
     * False for non-spears. An empty allowed-materials list admits only the netherite spear; a
     * wildcard entry of *, ALL or ANY admits every spear.
     */
    public boolean isAllowedSpear(ItemStack item) {
        if (!isSpear(item)) {
            return false;
        }
        // Material names are upper-case, and config entries are brought to the same case below.
        String material = item.getType().name().toUpperCase(Locale.ROOT);
        List<String> allowed = plugin.getConfig().getStringList("restrictions.unique.spear.allowed-materials");
        // An empty list, the config's default, leaves netherite as the only allowed material.
        if (allowed == null || allowed.isEmpty()) {
            return "NETHERITE_SPEAR".equals(material);
        }
        for (String allowedName : allowed) {
            if (allowedName == null) {
                continue;
            }
            String normalized = allowedName.trim().toUpperCase(Locale.ROOT);
            // Wildcards are tested before the prefix is stripped, so minecraft:* is not treated as
            // a wildcard here.
            if (normalized.equals("*") || normalized.equals("ALL") || normalized.equals("ANY")) {
                return true;
            }
            // minecraft:iron_spear becomes IRON_SPEAR, which then compares with the material name.
            if (normalized.startsWith("MINECRAFT:")) {
                normalized = normalized.substring("MINECRAFT:".length());
            }
            if (material.equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when only-netherite-allowed is off; true at all times when the first-netherite lock is
     * off; otherwise true only after the first netherite spear was crafted.
     */
    public boolean isOnlyNetheriteRestrictionActiveNow() {
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.only-netherite-allowed", true)) {
            return false;
        }
        boolean lockAfterFirst = plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true);
        if (!lockAfterFirst) {
            return true;
        }
        return plugin.isFirstNetheriteSpearCrafted();
    }

    /**
     * Stores the player's ender chest counts, nested contents included, replacing any earlier
     * entry.
     */
    private void cacheOfflineEnderChest(Player player) {
        if (player == null) {
            return;
        }
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();
        for (ItemStack stack : player.getEnderChest().getContents()) {
            // Empty slots give an empty result from countItemRecursive, so nulls need no check
            // here.
            CounterResult result = countItemRecursive(stack, 1);
            maceNormal += result.maceNormal();
            maceEnch += result.maceEnchanted();
            mergeCounts(spearTotal, result.spearTotal());
            mergeCounts(spearEnch, result.spearEnchanted());
        }
        offlineEnderCache.put(player.getUniqueId(), new CachedEnderCounts(maceNormal, maceEnch, spearTotal, spearEnch));
    }

    /**
     * Mace counts split by enchanted state; spear maps keyed by material id, with the total map
     * including enchanted copies.
     */
    private record CounterResult(int maceNormal, int maceEnchanted, Map<String, Integer> spearTotal, Map<String, Integer> spearEnchanted) {
    }

    /**
     * Counts a stack and, for shulker boxes and bundles, their contents, scaling nested counts by
     * every enclosing stack amount.
     */
    private CounterResult countItemRecursive(ItemStack stack, int multiplier) {
        // A zero or negative multiplier counts nothing.
        if (stack == null || stack.getType() == Material.AIR || multiplier <= 0) {
            return new CounterResult(0, 0, new HashMap<>(), new HashMap<>());
        }
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();

        // Example: a stack of 2 shulker boxes each holding 3 maces passes multiplier 2 down, so
        // the maces count as 6.
        int scaled = stack.getAmount() * multiplier;
        if (isMace(stack)) {
            if (stack.getEnchantments().isEmpty()) {
                maceNormal += scaled;
            } else {
                maceEnch += scaled;
            }
        }
        if (isSpear(stack)) {
            String mat = normalizeMaterialId(stack);
            spearTotal.merge(mat, scaled, Integer::sum);
            if (!stack.getEnchantments().isEmpty()) {
                spearEnch.merge(mat, scaled, Integer::sum);
            }
        }

        // A shulker box item keeps its contents in the block state of its meta.
        if (stack.getItemMeta() instanceof BlockStateMeta blockStateMeta
                && blockStateMeta.getBlockState() instanceof ShulkerBox shulker) {
            // The nested multiplier includes this stack's own amount, since every item in the
            // stack holds the same contents.
            int nestedMultiplier = multiplier * stack.getAmount();
            for (ItemStack nested : shulker.getInventory().getContents()) {
                CounterResult child = countItemRecursive(nested, nestedMultiplier);
                maceNormal += child.maceNormal();
                maceEnch += child.maceEnchanted();
                mergeCounts(spearTotal, child.spearTotal());
                mergeCounts(spearEnch, child.spearEnchanted());
            }
        }

        // Bundles are recursed the same way, so a bundle inside a shulker inside another is
        // counted through every layer.
        if (stack.getItemMeta() instanceof BundleMeta bundleMeta) {
            int nestedMultiplier = multiplier * stack.getAmount();
            for (ItemStack nested : bundleMeta.getItems()) {
                CounterResult child = countItemRecursive(nested, nestedMultiplier);
                maceNormal += child.maceNormal();
                maceEnch += child.maceEnchanted();
                mergeCounts(spearTotal, child.spearTotal());
                mergeCounts(spearEnch, child.spearEnchanted());
            }
        }

        return new CounterResult(maceNormal, maceEnch, spearTotal, spearEnch);
    }

    /**
     * Sums countItemRecursive over every slot; a null inventory gives an empty result.
     */
    private CounterResult countInventoryContents(Inventory inventory) {
        if (inventory == null) {
            return new CounterResult(0, 0, new HashMap<>(), new HashMap<>());
        }
        int maceNormal = 0;
        int maceEnch = 0;
        Map<String, Integer> spearTotal = new HashMap<>();
        Map<String, Integer> spearEnch = new HashMap<>();
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            CounterResult result = countItemRecursive(stack, 1);
            maceNormal += result.maceNormal();
            maceEnch += result.maceEnchanted();
            mergeCounts(spearTotal, result.spearTotal());
            mergeCounts(spearEnch, result.spearEnchanted());
        }
        return new CounterResult(maceNormal, maceEnch, spearTotal, spearEnch);
    }

    /**
     * Returns a minus b per field; values can be negative, and keys only in b yield negative
     * entries.
     */
    private CounterResult subtractCounters(CounterResult a, CounterResult b) {
        Map<String, Integer> totalDiff = new HashMap<>(a.spearTotal());
        for (Map.Entry<String, Integer> entry : b.spearTotal().entrySet()) {
            totalDiff.merge(entry.getKey(), -entry.getValue(), Integer::sum);
        }
        Map<String, Integer> enchDiff = new HashMap<>(a.spearEnchanted());
        for (Map.Entry<String, Integer> entry : b.spearEnchanted().entrySet()) {
            enchDiff.merge(entry.getKey(), -entry.getValue(), Integer::sum);
        }
        return new CounterResult(
                a.maceNormal() - b.maceNormal(),
                a.maceEnchanted() - b.maceEnchanted(),
                totalDiff,
                enchDiff
        );
    }

    /**
     * Folds a container's change into the cached totals; mace totals are clamped at 0.
     */
    private void applyContainerDelta(CounterResult delta) {
        cachedContainerMaceNormal = Math.max(0, cachedContainerMaceNormal + delta.maceNormal());
        cachedContainerMaceEnchanted = Math.max(0, cachedContainerMaceEnchanted + delta.maceEnchanted());
        mergeDeltaCounts(cachedContainerSpearTotal, delta.spearTotal());
        mergeDeltaCounts(cachedContainerSpearEnchanted, delta.spearEnchanted());
    }

    /**
     * Adds each delta value and drops keys that end at 0 or below. Example: cached 1 iron spear
     * with a delta of -1 removes the key.
     */
    private void mergeDeltaCounts(Map<String, Integer> target, Map<String, Integer> delta) {
        for (Map.Entry<String, Integer> entry : delta.entrySet()) {
            target.merge(entry.getKey(), entry.getValue(), Integer::sum);
            // Keys are dropped instead of kept at 0 so the report's none-line and isEmpty checks
            // read the same.
            if (target.getOrDefault(entry.getKey(), 0) <= 0) {
                target.remove(entry.getKey());
            }
        }
    }

    /**
     * Recounts one container, stores it as the new baseline for its location, and applies the
     * difference to the cached totals. A location seen for the first time adds its whole content.
     */
    private void updateContainerSnapshot(Inventory inventory) {
        InventoryHolder holder = inventory == null ? null : inventory.getHolder();
        if (holder == null) {
            return;
        }
        // Holders without a block type give an empty name and are rejected by the container
        // filter.
        String materialName = getHolderMaterialName(holder);
        if (!shouldCountContainerBlock(materialName)) {
            return;
        }
        CounterResult snapshot = countInventoryContents(inventory);
        // put returns the previous baseline, which may come from the scan or from an earlier edit.
        CounterResult previous = containerSnapshots.put(inventory.getLocation(), snapshot);
        CounterResult base = previous == null ? new CounterResult(0, 0, new HashMap<>(), new HashMap<>()) : previous;
        CounterResult delta = subtractCounters(snapshot, base);
        applyContainerDelta(delta);
    }

    /**
     * Block holders give their own type, and a double chest gives its left half's type; other
     * holders give an empty string.
     */
    private String getHolderMaterialName(InventoryHolder holder) {
        if (holder instanceof BlockState state) {
            return state.getType().name();
        }
        if (holder instanceof Chest chest) {
            return chest.getBlock().getType().name();
        }
        // The left half is used so that both halves give one name.
        if (holder instanceof DoubleChest doubleChest) {
            InventoryHolder left = doubleChest.getLeftSide();
            if (left instanceof BlockState leftState) {
                return leftState.getType().name();
            }
        }
        return "";
    }

    /**
     * Defers the snapshot to the next tick, after the current click or move has been applied.
     */
    private void scheduleContainerSnapshot(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        // The lambda keeps the inventory reference, and updateContainerSnapshot reads its holder
        // and contents at run time.
        Bukkit.getScheduler().runTask(plugin, () -> updateContainerSnapshot(inventory));
    }

    /**
     * Snapshots ender chests and loaded containers first so the immediate recount works from fresh
     * data.
     */
    public void refreshUniqueStateNow() {
        snapshotAllOnlineEnderChestsToCache();
        refreshLoadedContainerSnapshots();
        refreshFirstNetheriteSpearStateImmediate();
    }

    /**
     * Takes a new baseline for every counted container in loaded chunks, applying each change to
     * the cached totals.
     */
    private void refreshLoadedContainerSnapshots() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof InventoryHolder holder)) {
                        continue;
                    }
                    if (!shouldCountContainerBlock(state.getType().name())) {
                        continue;
                    }
                    if (!isRightHalfOfDoubleChest(state, holder.getInventory())) {
                        updateContainerSnapshot(holder.getInventory());
                    }
                }
            }
        }
    }

    /**
     * Both halves of a double chest hand out the whole double inventory, so it is counted at its
     * left half only.
     */
    private boolean isRightHalfOfDoubleChest(BlockState state, Inventory inventory) {
        // False for a null inventory, for non-double-chest holders, and when the left side is not
        // a block state.
        return inventory != null && inventory.getHolder() instanceof DoubleChest doubleChest
                && doubleChest.getLeftSide() instanceof BlockState left
                && !left.getLocation().equals(state.getLocation());
    }

    /**
     * Adds source values into target.
     */
    private void mergeCounts(Map<String, Integer> target, Map<String, Integer> source) {
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            target.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
    }

    /**
     * Decides whether a block material counts as a container; an empty or missing
     * container-materials list accepts every non-blank name.
     */
    private boolean shouldCountContainerBlock(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return false;
        }
        String normalized = materialName.trim().toUpperCase(Locale.ROOT);
        List<String> configured = plugin.getConfig().getStringList("restrictions.unique.global-scan.container-materials");
        // The list is read from the config on every call.
        if (configured == null || configured.isEmpty()) {
            return true;
        }
        for (String entry : configured) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String e = entry.trim().toUpperCase(Locale.ROOT);
            // A minecraft: prefix is removed before matching, so minecraft:chest and CHEST are the
            // same entry.
            if (e.startsWith("MINECRAFT:")) {
                e = e.substring("MINECRAFT:".length());
            }
            if (e.equals("*") || e.equals("ALL") || e.equals("ANY")) {
                return true;
            }
            // Token matching allows exact names, * patterns and underscore-joined prefixes or
            // suffixes; see matchesMaterialToken.
            if (matchesMaterialToken(normalized, e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same filter for entity types, using the entity-types list; an empty list accepts every type.
     */
    private boolean shouldCountTrackedEntity(String entityTypeName) {
        if (entityTypeName == null || entityTypeName.isBlank()) {
            return false;
        }
        String normalized = entityTypeName.trim().toUpperCase(Locale.ROOT);
        List<String> configured = plugin.getConfig().getStringList("restrictions.unique.global-scan.entity-types");
        if (configured == null || configured.isEmpty()) {
            return true;
        }
        for (String entry : configured) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String e = entry.trim().toUpperCase(Locale.ROOT);
            if (e.startsWith("MINECRAFT:")) {
                e = e.substring("MINECRAFT:".length());
            }
            if (e.equals("*") || e.equals("ALL") || e.equals("ANY")) {
                return true;
            }
            if (matchesEntityTypeToken(normalized, e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: token CHEST matches CHEST exactly and TRAPPED_CHEST by the suffix rule; token
     * SHULKER_BOX matches RED_SHULKER_BOX the same way.
     */
    private boolean matchesMaterialToken(String material, String token) {
        if (material.equals(token)) {
            return true;
        }
        if (token.contains("*")) {
            // Each * becomes .* in a regular expression that must match the whole name, so *_BOX
            // matches any name ending in _BOX.
            String regex = token.replace("*", ".*");
            if (material.matches(regex)) {
                return true;
            }
        }
        // Also matches when the token is a whole underscore-separated prefix, such as CHEST for
        // CHEST_MINECART.
        return material.endsWith("_" + token) || material.startsWith(token + "_");
    }

    /**
     * Same matching as materials, plus equivalence between the two spellings of the chest and
     * hopper minecart names.
     */
    private boolean matchesEntityTypeToken(String entityType, String token) {
        if (entityType.equals(token)) {
            return true;
        }
        if (token.contains("*")) {
            String regex = token.replace("*", ".*");
            if (entityType.matches(regex)) {
                return true;
            }
        }
        if (entityType.endsWith("_" + token) || entityType.startsWith(token + "_")) {
            return true;
        }
        // Both spellings of the chest and hopper minecart type names match each other.
        if ("MINECART_CHEST".equals(entityType) && "CHEST_MINECART".equals(token)) {
            return true;
        }
        if ("CHEST_MINECART".equals(entityType) && "MINECART_CHEST".equals(token)) {
            return true;
        }
        if ("MINECART_HOPPER".equals(entityType) && "HOPPER_MINECART".equals(token)) {
            return true;
        }
        if ("HOPPER_MINECART".equals(entityType) && "MINECART_HOPPER".equals(token)) {
            return true;
        }
        return false;
    }

    /**
     * Dropped mace items are counted without the entity-type filter; other entities must pass it
     * and are counted through their tracked stacks.
     */
    private int countMaceFromEntity(Entity entity, boolean enchantedOnly) {
        if (entity instanceof Item dropped) {
            ItemStack droppedStack = dropped.getItemStack();
            if (droppedStack == null || droppedStack.getType() == Material.AIR || !isMace(droppedStack)) {
                return 0;
            }
            if (enchantedOnly && droppedStack.getEnchantments().isEmpty()) {
                return 0;
            }
            if (!enchantedOnly && !droppedStack.getEnchantments().isEmpty()) {
                return 0;
            }
            CounterResult r = countItemRecursive(droppedStack, 1);
            return enchantedOnly ? r.maceEnchanted() : r.maceNormal();
        }
        // Non-item entities from here on; each must pass the entity-type filter.
        int count = 0;
        String type = entity.getType().name();
        if (!shouldCountTrackedEntity(type)) {
            return 0;
        }
        for (ItemStack stack : getTrackedEntityItems(entity)) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            if (isMace(stack)) {
                if (enchantedOnly && stack.getEnchantments().isEmpty()) {
                    continue;
                }
                if (!enchantedOnly && !stack.getEnchantments().isEmpty()) {
                    continue;
                }
                CounterResult r = countItemRecursive(stack, 1);
                count += enchantedOnly ? r.maceEnchanted() : r.maceNormal();
            }
        }
        return count;
    }

    /**
     * Spear counterpart: a dropped item's stack goes straight to countItemRecursive, and the
     * requested map picks the enchanted or total count.
     */
    private int countSpearFromEntity(Entity entity, String materialId, boolean enchantedOnly) {
        if (entity instanceof Item dropped) {
            ItemStack droppedStack = dropped.getItemStack();
            if (droppedStack == null || droppedStack.getType() == Material.AIR || !isSpear(droppedStack)) {
                return 0;
            }
            // Recursion over a spear stack adds only the spear itself, since a spear item has no
            // shulker or bundle meta.
            CounterResult r = countItemRecursive(droppedStack, 1);
            return enchantedOnly
                    ? r.spearEnchanted().getOrDefault(materialId, 0)
                    : r.spearTotal().getOrDefault(materialId, 0);
        }
        int count = 0;
        String type = entity.getType().name();
        if (!shouldCountTrackedEntity(type)) {
            return 0;
        }
        for (ItemStack stack : getTrackedEntityItems(entity)) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            if (isSpear(stack)) {
                CounterResult r = countItemRecursive(stack, 1);
                count += enchantedOnly
                        ? r.spearEnchanted().getOrDefault(materialId, 0)
                        : r.spearTotal().getOrDefault(materialId, 0);
            }
        }
        return count;
    }

    /**
     * Collects stacks from entity inventories, item frames and the six armor stand equipment
     * slots. Players are counted apart, so their inventories are left out. Entries may be null or
     * AIR.
     */
    private List<ItemStack> getTrackedEntityItems(Entity entity) {
        List<ItemStack> items = new ArrayList<>();
        // Covers holders such as minecart chests and villagers.
        if (entity instanceof InventoryHolder holder && !(entity instanceof Player)) {
            Inventory inv = holder.getInventory();
            if (inv != null) {
                for (ItemStack stack : inv.getContents()) {
                    items.add(stack);
                }
            }
        }
        // Item frames hold one item; null or AIR entries are skipped by the callers.
        if (entity instanceof ItemFrame frame) {
            items.add(frame.getItem());
        }
        if (entity instanceof ArmorStand stand) {
            EntityEquipment equipment = stand.getEquipment();
            if (equipment != null) {
                items.add(equipment.getItemInMainHand());
                items.add(equipment.getItemInOffHand());
                items.add(equipment.getHelmet());
                items.add(equipment.getChestplate());
                items.add(equipment.getLeggings());
                items.add(equipment.getBoots());
            }
        }
        return items;
    }

    /**
     * Lists holders per category: online players by live inventory, offhand and ender chest, then
     * offline players from the cache, each labeled as cached. Names sort case-insensitively.
     */
    public List<String> buildUniqueOwnershipBookLines() {
        Map<String, Integer> maceNormalHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> maceEnchantedHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<String, Integer>> spearNormalHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Map<String, Integer>> spearEnchantedHolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Categories with zero count are left out, so each player appears only where they hold
        // something.
        for (Player online : Bukkit.getOnlinePlayers()) {
            String name = online.getName();
            int maceNormalCount = countPlayerUniqueMace(online, false);
            if (maceNormalCount > 0) {
                maceNormalHolders.put(name, maceNormalCount);
            }
            int maceEnchantedCount = countPlayerUniqueMace(online, true);
            if (maceEnchantedCount > 0) {
                maceEnchantedHolders.put(name, maceEnchantedCount);
            }

            Map<String, Integer> spearNormalCounts = countPlayerUniqueSpears(online, false);
            if (!spearNormalCounts.isEmpty()) {
                spearNormalHolders.put(name, spearNormalCounts);
            }
            Map<String, Integer> spearEnchantedCounts = countPlayerUniqueSpears(online, true);
            if (!spearEnchantedCounts.isEmpty()) {
                spearEnchantedHolders.put(name, spearEnchantedCounts);
            }
        }

        // Offline rows come from ender chest counts only, since only ender chests are cached.
        for (Map.Entry<UUID, CachedEnderCounts> entry : offlineEnderCache.entrySet()) {
            // Online players were listed live above.
            if (Bukkit.getPlayer(entry.getKey()) != null) {
                continue;
            }
            // Falls back to the UUID string when the server knows no name for this player.
            String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (name == null || name.isBlank()) {
                name = entry.getKey().toString();
            }
            CachedEnderCounts cached = entry.getValue();
            int maceNormalCount = cached.maceNormal();
            if (maceNormalCount > 0) {
                maceNormalHolders.merge(name + " (offline cache)", maceNormalCount, Integer::sum);
            }
            int maceEnchantedCount = cached.maceEnchanted();
            if (maceEnchantedCount > 0) {
                maceEnchantedHolders.merge(name + " (offline cache)", maceEnchantedCount, Integer::sum);
            }

            // Normal spears are derived as total minus enchanted, because the cached total
            // includes enchanted copies. Example: total 3, enchanted 1 gives 2.
            Map<String, Integer> normalSpears = new TreeMap<>();
            for (Map.Entry<String, Integer> spear : cached.spearTotal().entrySet()) {
                int total = spear.getValue();
                int enchanted = cached.spearEnchanted().getOrDefault(spear.getKey(), 0);
                int normal = Math.max(0, total - enchanted);
                if (normal > 0) {
                    normalSpears.put(spear.getKey(), normal);
                }
            }
            if (!normalSpears.isEmpty()) {
                spearNormalHolders.put(name + " (offline cache)", normalSpears);
            }

            Map<String, Integer> enchantedSpears = new TreeMap<>();
            for (Map.Entry<String, Integer> spear : cached.spearEnchanted().entrySet()) {
                if (spear.getValue() > 0) {
                    enchantedSpears.put(spear.getKey(), spear.getValue());
                }
            }
            if (!enchantedSpears.isEmpty()) {
                spearEnchantedHolders.put(name + " (offline cache)", enchantedSpears);
            }
        }

        // Each section gets a placeholder line when it has no holders; container contents are not
        // attributed to anyone.
        List<String> lines = new ArrayList<>();
        lines.add("Unique Item Holders");
        lines.add("");
        lines.add("Normal Mace:");
        if (maceNormalHolders.isEmpty()) {
            lines.add("- Niemand");
        } else {
            for (Map.Entry<String, Integer> holder : maceNormalHolders.entrySet()) {
                lines.add("- " + holder.getKey() + " x" + holder.getValue());
            }
        }
        lines.add("");
        lines.add("Enchanted Mace:");
        if (maceEnchantedHolders.isEmpty()) {
            lines.add("- Niemand");
        } else {
            for (Map.Entry<String, Integer> holder : maceEnchantedHolders.entrySet()) {
                lines.add("- " + holder.getKey() + " x" + holder.getValue());
            }
        }

        lines.add("");
        lines.add("Normal Spear:");
        if (spearNormalHolders.isEmpty()) {
            lines.add("- Niemand");
        } else {
            for (Map.Entry<String, Map<String, Integer>> holder : spearNormalHolders.entrySet()) {
                lines.add("- " + holder.getKey());
                for (Map.Entry<String, Integer> spear : holder.getValue().entrySet()) {
                    lines.add("  " + formatMaterialName(spear.getKey()) + " x" + spear.getValue());
                }
            }
        }

        lines.add("");
        lines.add("Enchanted Spear:");
        if (spearEnchantedHolders.isEmpty()) {
            lines.add("- Niemand");
        } else {
            for (Map.Entry<String, Map<String, Integer>> holder : spearEnchantedHolders.entrySet()) {
                lines.add("- " + holder.getKey());
                for (Map.Entry<String, Integer> spear : holder.getValue().entrySet()) {
                    lines.add("  " + formatMaterialName(spear.getKey()) + " x" + spear.getValue());
                }
            }
        }
        lines.add("");
        lines.add("Hinweis:");
        lines.add("- Container/Lager sind keiner Person direkt zugeordnet.");
        return lines;
    }

    /**
     * Reports the scan cache: mace totals and, per spear material sorted by id, total and
     * enchanted counts.
     */
    public List<String> buildContainerCountsBookLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Container Counts");
        lines.add("(Scanbereich)");
        lines.add("Letzter Scan: " + getLastScanCompletedAtFormatted());
        lines.add("");
        lines.add("Mace:");
        lines.add("- normal: " + cachedContainerMaceNormal);
        lines.add("- enchanted: " + cachedContainerMaceEnchanted);
        lines.add("");
        lines.add("Spears:");
        if (cachedContainerSpearTotal.isEmpty()) {
            lines.add("- keine");
        } else {
            // A sorted copy is iterated so the output order does not depend on HashMap order.
            for (Map.Entry<String, Integer> entry : new TreeMap<>(cachedContainerSpearTotal).entrySet()) {
                int ench = cachedContainerSpearEnchanted.getOrDefault(entry.getKey(), 0);
                lines.add("- " + formatMaterialName(entry.getKey()));
                lines.add("  total: " + entry.getValue());
                lines.add("  ench: " + ench);
            }
        }
        return lines;
    }

    /**
     * Formats the last finished scan in the server's default time zone, or returns a placeholder
     * before the first pass.
     */
    public String getLastScanCompletedAtFormatted() {
        if (lastScanCompletedAtMillis <= 0L) {
            return "noch kein kompletter Durchlauf";
        }
        // The zone is attached so the formatter can render an Instant.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.systemDefault());
        return formatter.format(Instant.ofEpochMilli(lastScanCompletedAtMillis));
    }

    /**
     * Counts maces whose enchanted state matches the flag in storage, offhand and ender chest.
     */
    private int countPlayerUniqueMace(Player player, boolean enchantedOnly) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() == Material.AIR || !isMace(stack)) {
                continue;
            }
            boolean enchanted = !stack.getEnchantments().isEmpty();
            if (enchantedOnly != enchanted) {
                continue;
            }
            count += stack.getAmount();
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (off != null && off.getType() != Material.AIR && isMace(off)) {
            boolean enchanted = !off.getEnchantments().isEmpty();
            if (enchantedOnly == enchanted) {
                count += off.getAmount();
            }
        }
        // Ender chest contents are counted live here, top-level only.
        for (ItemStack stack : player.getEnderChest().getContents()) {
            if (stack == null || stack.getType() == Material.AIR || !isMace(stack)) {
                continue;
            }
            boolean enchanted = !stack.getEnchantments().isEmpty();
            if (enchantedOnly != enchanted) {
                continue;
            }
            count += stack.getAmount();
        }
        return count;
    }

    /**
     * Per-material spear counts with the enchanted state matching the flag, over storage, offhand
     * and ender chest; sorted by id.
     */
    private Map<String, Integer> countPlayerUniqueSpears(Player player, boolean enchantedOnly) {
        Map<String, Integer> result = new TreeMap<>();
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            addPlayerSpearCount(result, stack, enchantedOnly);
        }
        addPlayerSpearCount(result, player.getInventory().getItemInOffHand(), enchantedOnly);
        for (ItemStack stack : player.getEnderChest().getContents()) {
            addPlayerSpearCount(result, stack, enchantedOnly);
        }
        return result;
    }

    /**
     * Adds one stack when it is a spear of the requested enchanted state.
     */
    private void addPlayerSpearCount(Map<String, Integer> target, ItemStack stack, boolean enchantedOnly) {
        if (stack == null || stack.getType() == Material.AIR || !isSpear(stack)) {
            return;
        }
        boolean enchanted = !stack.getEnchantments().isEmpty();
        if (enchantedOnly != enchanted) {
            return;
        }
        String id = normalizeMaterialId(stack);
        target.merge(id, stack.getAmount(), Integer::sum);
    }

    /**
     * Turns minecraft:netherite_spear into Netherite Spear; null or blank gives a fixed
     * placeholder.
     */
    private String formatMaterialName(String materialId) {
        if (materialId == null || materialId.isBlank()) {
            return "Unbekannt";
        }
        String raw = materialId.toLowerCase(Locale.ROOT);
        if (raw.startsWith("minecraft:")) {
            raw = raw.substring("minecraft:".length());
        }
        // Empty pieces from doubled or trailing underscores are skipped, so no double spaces
        // appear.
        String[] parts = raw.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        // If no piece survives, the input id is returned unchanged.
        return out.isEmpty() ? materialId : out.toString();
    }

    /**
     * True for a spear that is not netherite while the first-netherite lock holds, with the lock
     * rechecked after a recount.
     */
    private boolean isNonNetheriteSpearForbiddenAfterFirst(ItemStack item) {
        if (!isSpear(item)) {
            return false;
        }
        if (!plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)) {
            return false;
        }
        if (!plugin.isFirstNetheriteSpearCrafted()) {
            return false;
        }
        // A recount can lift a stale lock when no netherite spear is left, so such a spear is not
        // refused on outdated state.
        refreshFirstNetheriteSpearStateImmediate();
        if (!plugin.isFirstNetheriteSpearCrafted()) {
            return false;
        }
        return !isNetheriteSpear(item);
    }

    /**
     * Sets the lock when a netherite spear is made and no lock is set; other items and an already
     * set lock change nothing.
     */
    private void markFirstNetheriteSpearCraftedIfNeeded(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        if (plugin.isFirstNetheriteSpearCrafted()) {
            return;
        }
        if (isNetheriteSpear(item)) {
            plugin.setFirstNetheriteSpearCrafted(true);
        }
    }
}
