/*
 * Plugin entry point that keeps combat sessions: every player tagged with another shares one
 * FightSession with a common expiry time. playerSessionMap maps each tagged player to their
 * session and sessionsById holds the live sessions. tagCombat, mergeSessions, addMember,
 * removeMember and endSession keep both maps in step, so a player is in combat exactly when they
 * have an entry in playerSessionMap. A timer task runs tickCombat on every tick; it ends sessions
 * that have run out and otherwise draws the countdown on the XP bar, action bar and boss bar. The
 * class also handles /combat reload, /combat debug limits and /unique, which opens a book built
 * from NPCManager data.
 */
package com.example.combatplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class CombatPlugin extends JavaPlugin implements CommandExecutor {
    /**
     * Player UUID to that player's session. A player with an entry here is in combat, and
     * isInCombat only checks this map.
     */
    private final Map<UUID, FightSession> playerSessionMap = new HashMap<>();
    /**
     * Session id to session, holding only live sessions. tickCombat iterates this map, so a
     * session that is missing here never expires or shows a countdown.
     */
    private final Map<UUID, FightSession> sessionsById = new HashMap<>();
    /**
     * One boss bar per player, created lazily in updateSessionVisual and removed in
     * clearCombatVisual.
     */
    private final Map<UUID, BossBar> combatBars = new HashMap<>();

    private NPCManager npcManager;
    /**
     * Scheduler task ids. -1 means no task is running, which stopTasks relies on.
     */
    private int npcTaskId = -1;
    private int combatTaskId = -1;
    private int scanTaskId = -1;

    @Override
    public void onEnable() {
        // Writes the default config if none exists, before NPCManager or the tasks read any
        // settings.
        saveDefaultConfig();

        // The manager is built first because both CombatEvents and startTasks use it.
        this.npcManager = new NPCManager(this);
        this.npcManager.loadOfflineEnderCache();
        Bukkit.getPluginManager().registerEvents(new CombatEvents(this, npcManager), this);
        Bukkit.getPluginManager().registerEvents(npcManager, this);
        startTasks();

        // getCommand returns null for a command the plugin does not declare, so each executor is
        // set only when its command exists.
        if (getCommand("combat") != null) {
            getCommand("combat").setExecutor(this);
        }
        if (getCommand("unique") != null) {
            getCommand("unique").setExecutor(this);
        }
    }

    @Override
    public void onDisable() {
        // Tasks stop first, so no tick redraws a bar after it has been cleared.
        stopTasks();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only tagged players show the timer; the others keep their own XP.
            if (isInCombat(player.getUniqueId())) {
                clearCombatVisual(player);
            }
        }
        npcManager.saveOfflineEnderCache();
        playerSessionMap.clear();
        sessionsById.clear();
    }

    public void tagCombat(Player playerA, Player playerB) {
        // A null player or a self-tag does nothing.
        if (playerA == null || playerB == null || playerA.getUniqueId().equals(playerB.getUniqueId())) {
            return;
        }

        long now = System.currentTimeMillis();
        // With a 20 second duration and now at 1000 ms, expireAt is 21000.
        long expireAt = now + getCombatDurationSeconds() * 1000L;

        FightSession sessionA = playerSessionMap.get(playerA.getUniqueId());
        FightSession sessionB = playerSessionMap.get(playerB.getUniqueId());

        FightSession target;
        // The four cases are: neither player has a session, so a new one is made; both share a
        // session, which is kept; each has a different session, so the two are merged; only one
        // has a session, so the other joins it. An expiry is only ever pushed later, never
        // shortened.
        if (sessionA == null && sessionB == null) {
            target = new FightSession(UUID.randomUUID(), expireAt);
            sessionsById.put(target.id, target);
        } else if (sessionA != null && sessionB != null) {
            if (sessionA.id.equals(sessionB.id)) {
                target = sessionA;
            } else {
                target = mergeSessions(sessionA, sessionB);
            }
            target.expiresAt = Math.max(target.expiresAt, expireAt);
        } else {
            target = sessionA != null ? sessionA : sessionB;
            target.expiresAt = Math.max(target.expiresAt, expireAt);
        }

        addMember(target, playerA.getUniqueId());
        addMember(target, playerB.getUniqueId());

        if (isDebug()) {
            getLogger().info("Combat tagged: " + playerA.getName() + " <-> " + playerB.getName() + " session=" + target.id);
        }
    }

    public boolean isInCombat(UUID playerId) {
        return playerSessionMap.containsKey(playerId);
    }

    /**
     * If anti-logout is on, a tagged player who quits is killed. Only the quitter leaves the
     * session, and the others stay in combat until the session expires. A session left with no
     * members is dropped from sessionsById so tickCombat no longer visits it.
     */
    public void handleQuitInCombat(Player player) {
        FightSession session = playerSessionMap.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (getConfig().getBoolean("combat.anti-logout-enabled", true)) {
            try {
                player.setHealth(0.0);
            } catch (IllegalArgumentException ignored) {
                // Health could not be set; the player is still removed from the session.
            }
        }
        removeMember(session, player.getUniqueId());
        clearCombatVisual(player);
        if (session.members.isEmpty()) {
            sessionsById.remove(session.id);
        }
    }

    /**
     * A single death ends the whole session, and every member gets the end message.
     */
    public void handleDeath(Player player) {
        FightSession session = playerSessionMap.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        endSession(session);
    }

    public boolean canBypass(Player player) {
        if (player == null) {
            return false;
        }
        FileConfiguration cfg = getConfig();
        // Bypass is off by default. When it is on, a null or blank permission string grants no
        // bypass.
        if (!cfg.getBoolean("bypass.enabled", false)) {
            return false;
        }
        String perm = cfg.getString("bypass.permission", "combatcontrol.bypass");
        return perm != null && !perm.isBlank() && player.hasPermission(perm);
    }

    public int getCombatDurationSeconds() {
        // Clamped to at least 1, so the division in updateSessionVisual never divides by zero.
        return Math.max(1, getConfig().getInt("combat.duration-seconds", 20));
    }

    public boolean isFirstNetheriteSpearCrafted() {
        return getConfig().getBoolean("state.first-netherite-spear-crafted", false);
    }

    /**
     * saveConfig writes the flag to disk, so it survives restarts and reloads.
     */
    public void setFirstNetheriteSpearCrafted(boolean value) {
        getConfig().set("state.first-netherite-spear-crafted", value);
        saveConfig();
    }

    private boolean isDebug() {
        return getConfig().getBoolean("debug.enabled", false);
    }

    /**
     * Expired ids are collected first and ended after the loop, because endSession removes from
     * sessionsById, and removing while iterating its values would throw
     * ConcurrentModificationException.
     */
    private void tickCombat() {
        long now = System.currentTimeMillis();
        Set<UUID> expired = new HashSet<>();
        for (FightSession session : sessionsById.values()) {
            if (session.expiresAt <= now) {
                expired.add(session.id);
                continue;
            }
            updateSessionVisual(session, now);
        }
        for (UUID sessionId : expired) {
            FightSession session = sessionsById.remove(sessionId);
            if (session == null) {
                continue;
            }
            endSession(session, true);
        }
    }

    /**
     * Example: duration 20 with 7.3 s left gives a fraction of 0.365 and a level of ceil(7.3) = 8.
     * The shown number therefore stays at 8 until exactly 7.0 s remain. Offline members are
     * skipped, and each config flag is read again for each member on every tick.
     */
    private void updateSessionVisual(FightSession session, long now) {
        int duration = getCombatDurationSeconds();
        double remainSec = (session.expiresAt - now) / 1000.0;
        double fraction = Math.max(0, Math.min(1, remainSec / duration));
        int level = (int) Math.ceil(remainSec);

        for (UUID member : session.members) {
            Player player = Bukkit.getPlayer(member);
            if (player == null || !player.isOnline()) {
                continue;
            }
            if (getConfig().getBoolean("combat.xp-bar-timer-enabled", true)) {
                player.setExp((float) fraction);
                player.setLevel(Math.max(0, level));
            }
            if (getConfig().getBoolean("combat.actionbar-enabled", true)) {
                player.sendActionBar(Component.text("Combat: " + Math.max(0, level) + "s", NamedTextColor.RED));
            }
            if (getConfig().getBoolean("combat.bossbar-enabled", true)) {
                BossBar bar = combatBars.computeIfAbsent(player.getUniqueId(), playerId -> {
                    BossBar created = Bukkit.createBossBar("Combat", BarColor.RED, BarStyle.SOLID);
                    created.addPlayer(player);
                    return created;
                });
                // Adds the player again when the stored bar no longer lists them.
                if (!bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                }
                bar.setTitle("Combat: " + Math.max(0, level) + "s");
                bar.setProgress(Math.max(0.0, Math.min(1.0, fraction)));
            }
        }
    }

    private void clearCombatVisual(Player player) {
        // The XP bar is reset only when the XP timer is on, so a player's real XP is not
        // overwritten when the timer is off.
        if (getConfig().getBoolean("combat.xp-bar-timer-enabled", true)) {
            player.setExp(0f);
            player.setLevel(0);
        }
        BossBar bar = combatBars.remove(player.getUniqueId());
        if (bar != null) {
            bar.removeAll();
        }
    }

    /**
     * Keeps the session with more members; on a tie it keeps sessionA. The source's members are
     * pointed at the target in playerSessionMap, and the source is dropped from sessionsById and
     * emptied, so no player refers to it afterwards.
     */
    private FightSession mergeSessions(FightSession sessionA, FightSession sessionB) {
        FightSession target = sessionA.members.size() >= sessionB.members.size() ? sessionA : sessionB;
        FightSession source = target == sessionA ? sessionB : sessionA;
        target.expiresAt = Math.max(target.expiresAt, source.expiresAt);
        for (UUID member : source.members) {
            target.members.add(member);
            playerSessionMap.put(member, target);
        }
        sessionsById.remove(source.id);
        source.members.clear();
        return target;
    }

    private void addMember(FightSession session, UUID uuid) {
        session.members.add(uuid);
        playerSessionMap.put(uuid, session);
    }

    private void removeMember(FightSession session, UUID uuid) {
        session.members.remove(uuid);
        playerSessionMap.remove(uuid);
    }

    private void endSession(FightSession session) {
        endSession(session, true);
    }

    /**
     * Iterates a copy of the member set because the set is cleared at the end. Offline members are
     * only removed from the map.
     */
    private void endSession(FightSession session, boolean notifyPlayers) {
        sessionsById.remove(session.id);
        for (UUID member : new HashSet<>(session.members)) {
            playerSessionMap.remove(member);
            Player p = Bukkit.getPlayer(member);
            if (p != null && p.isOnline()) {
                clearCombatVisual(p);
                if (notifyPlayers) {
                    p.sendMessage(Component.text("Der Kampf wurde beendet.", NamedTextColor.GREEN));
                    if (getConfig().getBoolean("combat.actionbar-enabled", true)) {
                        p.sendActionBar(Component.text("Der Kampf wurde beendet.", NamedTextColor.GREEN));
                    }
                    if (getConfig().getBoolean("combat.bossbar-enabled", true)) {
                        BossBar ended = Bukkit.createBossBar("Der Kampf wurde beendet.", BarColor.GREEN, BarStyle.SOLID);
                        ended.setProgress(1.0);
                        ended.addPlayer(p);
                        // The green end bar is removed after 40 ticks, two seconds.
                        Bukkit.getScheduler().runTaskLater(this, ended::removeAll, 40L);
                    }
                }
            }
        }
        session.members.clear();
    }

    private static final class FightSession {
        private final UUID id;
        private long expiresAt;
        private final Set<UUID> members = new HashSet<>();

        private FightSession(UUID id, long expiresAt) {
            this.id = id;
            this.expiresAt = expiresAt;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("unique")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("Only players can use /unique.", NamedTextColor.RED));
                return true;
            }
            openUniqueBook(player);
            return true;
        }

        // A reload restarts the tasks, so changed interval settings take effect.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("combatcontrol.reload")) {
                sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                return true;
            }
            reloadConfig();
            startTasks();
            sender.sendMessage(Component.text("CombatControl config reloaded.", NamedTextColor.RED));
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("limits")) {
            if (!sender.hasPermission("combatcontrol.debug")) {
                sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
                return true;
            }
            sender.sendMessage(Component.text("CombatControl Limits Debug:", NamedTextColor.YELLOW));
            for (String line : npcManager.buildGlobalLimitsDebugLines()) {
                sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
            }
            return true;
        }

        // Any other argument shape falls through to the usage message.
        sender.sendMessage(Component.text("Usage: /combat reload | /combat debug limits", NamedTextColor.RED));
        return true;
    }

    private void openUniqueBook(Player player) {
        // Asks NPCManager to refresh its unique-item state before the lines are built, so the book
        // shows current data.
        npcManager.refreshUniqueStateNow();
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        meta.setTitle("Unique Items");
        meta.setAuthor("CombatControl");

        List<String> pages = new ArrayList<>();
        // The two sections are paginated separately, so the second always starts on a new page
        // with its own header.
        pages.addAll(buildPaginatedColoredPages(npcManager.buildUniqueOwnershipBookLines(), "Unique Holders"));
        pages.addAll(buildPaginatedColoredPages(npcManager.buildContainerCountsBookLines(), "Container Scan"));
        if (pages.isEmpty()) {
            pages.add("Keine Daten verfuegbar.");
        }
        for (int i = 0; i < pages.size(); i++) {
            // Each page gets a footer with its position: with three pages, the first ends in
            // "Seite 1/3".
            meta.addPage(pages.get(i) + "\n\nSeite " + (i + 1) + "/" + pages.size());
        }
        book.setItemMeta(meta);

        player.openBook(book);
    }

    /**
     * The two header lines count toward lineCount, so each page holds 10 content lines. With 23
     * lines the pages hold 10, 10 and 3. An empty list leaves lineCount at 2, so no page is added
     * and the result is empty. The § prefixes are Minecraft legacy formatting codes: §1 dark blue,
     * §l bold, §8 dark gray.
     */
    private List<String> buildPaginatedColoredPages(List<String> lines, String title) {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        page.append("§1§l").append(title).append("\n");
        page.append("§8----------------\n");
        int lineCount = 2;

        for (String line : lines) {
            page.append(colorizeLine(line)).append("\n");
            lineCount++;
            // Start a new page (with the header repeated) after a fixed number of lines.
            if (lineCount >= 12) {
                pages.add(page.toString());
                page = new StringBuilder();
                page.append("§1§l").append(title).append("\n");
                page.append("§8----------------\n");
                lineCount = 2;
            }
        }

        if (lineCount > 2) {
            pages.add(page.toString());
        }

        return pages;
    }

    /**
     * The checks run in order and the first match wins, so "- niemand" and "- keine" get gray (§8)
     * before the general "- " rule gives black (§0). Matching is on the trimmed, lowercased line,
     * but the original line is returned with only the code added.
     */
    private String colorizeLine(String line) {
        if (line == null || line.isBlank()) {
            return "";
        }
        String trimmed = line.trim().toLowerCase();
        if (trimmed.startsWith("normal mace")
                || trimmed.startsWith("enchanted mace")
                || trimmed.startsWith("normal spear")
                || trimmed.startsWith("enchanted spear")
                || trimmed.startsWith("mace:")
                || trimmed.startsWith("spears:")) {
            return "§1" + line;
        }
        if (trimmed.startsWith("hinweis") || trimmed.startsWith("letzter scan")) {
            return "§2" + line;
        }
        if (trimmed.startsWith("- niemand") || trimmed.startsWith("- keine")) {
            return "§8" + line;
        }
        if (trimmed.startsWith("- ")) {
            return "§0" + line;
        }
        if (trimmed.startsWith("total:")
                || trimmed.startsWith("ench:")
                || trimmed.startsWith("(scanbereich)")
                || trimmed.startsWith("seite ")) {
            return "§2" + line;
        }
        return "§0" + line;
    }

    /**
     * stopTasks runs first so that a reload never leaves duplicate timers. The NPC interval is at
     * least 20 ticks (default 100), combat ticks every tick, and the scan interval is at least 1
     * tick (default 1).
     */
    private void startTasks() {
        stopTasks();
        long npcInterval = Math.max(20L, getConfig().getLong("npc-removal.interval-ticks", 100L));
        npcTaskId = Bukkit.getScheduler().runTaskTimer(this, npcManager::tickNpcRemoval, npcInterval, npcInterval).getTaskId();
        combatTaskId = Bukkit.getScheduler().runTaskTimer(this, this::tickCombat, 1L, 1L).getTaskId();
        long scanInterval = Math.max(1L, getConfig().getLong("restrictions.unique.global-scan.interval-ticks", 1L));
        scanTaskId = Bukkit.getScheduler().runTaskTimer(this, npcManager::tickGlobalScan, scanInterval, scanInterval).getTaskId();
    }

    /**
     * Each id is reset to -1 after it is cancelled, so calling this twice does not cancel a task
     * twice.
     */
    private void stopTasks() {
        if (npcTaskId != -1) {
            Bukkit.getScheduler().cancelTask(npcTaskId);
            npcTaskId = -1;
        }
        if (combatTaskId != -1) {
            Bukkit.getScheduler().cancelTask(combatTaskId);
            combatTaskId = -1;
        }
        if (scanTaskId != -1) {
            Bukkit.getScheduler().cancelTask(scanTaskId);
            scanTaskId = -1;
        }
    }
}
