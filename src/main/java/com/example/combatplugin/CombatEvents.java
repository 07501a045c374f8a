/*
 * Enforces the combat rules by reacting to server events and leaving all combat state in
 * CombatPlugin and all item checks in NPCManager. Player-versus-player damage tags both sides
 * through plugin.tagCombat, and quit, death and join events are passed straight on. Ender pearls,
 * fireworks, wind charges, riptide tridents and elytra gliding are blocked through
 * shouldBlockInCombat, which needs the player to be tagged, the config key to be on and no bypass.
 * Mace and spear use is checked on interact, and commands from tagged players are filtered against
 * a whitelist in which aliases are reduced to one name before they are compared.
 */
package com.example.combatplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;

public final class CombatEvents implements Listener {
    private final CombatPlugin plugin;
    private final NPCManager npcManager;

    public CombatEvents(CombatPlugin plugin, NPCManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = getAttacker(event.getDamager());
        if (attacker == null) {
            // Damage to a player that does not come from a player (directly or via projectile) is cancelled.
            event.setCancelled(true);
            return;
        }
        // Compares UUIDs rather than object references, so the same player is matched even when
        // two different Player objects stand for them.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        if (attacker.getGameMode() == GameMode.CREATIVE) {
            attacker.setGameMode(GameMode.SURVIVAL);
        }
        plugin.tagCombat(attacker, victim);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.handleQuitInCombat(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        plugin.handleDeath(event.getEntity());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        npcManager.enforcePlayerInventoryRules(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onRiptide(PlayerRiptideEvent event) {
        // The cooldown is 20 ticks, one second, on the trident's material, which stops an instant
        // retry after the cancel.
        if (shouldBlockInCombat(event.getPlayer(), "restrictions.block.riptide-tridents")) {
            event.setCancelled(true);
            event.getPlayer().setCooldown(event.getItem().getType(), 20);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Only the start of a glide is checked, so a tagged player can still stop gliding.
        if (!event.isGliding()) {
            return;
        }
        if (shouldBlockInCombat(player, "restrictions.block.elytra")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) {
            return;
        }
        if (!(projectile.getShooter() instanceof Player shooterPlayer)) {
            return;
        }
        // Matches the entity type by its enum name rather than by constant, so each check is a
        // plain string compare.
        String type = projectile.getType().name();
        if ("ENDER_PEARL".equals(type) && shouldBlockInCombat(shooterPlayer, "restrictions.block.enderpearls")) {
            event.setCancelled(true);
            return;
        }
        if ("FIREWORK_ROCKET".equals(type) && shouldBlockInCombat(shooterPlayer, "restrictions.block.fireworks")) {
            event.setCancelled(true);
            return;
        }
        if ("WIND_CHARGE".equals(type) && shouldBlockInCombat(shooterPlayer, "restrictions.block.windcharges")) {
            event.setCancelled(true);
        }
    }

    // Not ignoreCancelled: a click into the air arrives already cancelled.
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        // The pearl, firework and wind charge checks repeat the launch checks on the use click, so
        // the item is stopped at the interaction as well as at the launch.
        String materialName = item.getType().name();
        if ("ENDER_PEARL".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.enderpearls")) {
            event.setCancelled(true);
            return;
        }
        if ("FIREWORK_ROCKET".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.fireworks")) {
            event.setCancelled(true);
            return;
        }
        if ("WIND_CHARGE".equals(materialName) && shouldBlockInCombat(player, "restrictions.block.windcharges")) {
            event.setCancelled(true);
            return;
        }
        // Blocks only tridents that carry Riptide, and only after shouldBlockInCombat has passed.
        // Denying both the block use and the hand use keeps the click from reaching either the
        // block or the item.
        if ("TRIDENT".equals(materialName)
                && shouldBlockInCombat(player, "restrictions.block.riptide-tridents")
                && item.containsEnchantment(Enchantment.RIPTIDE)) {
            event.setCancelled(true);
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            player.setCooldown(item.getType(), 20);
            return;
        }
        if (npcManager.isMace(item)) {
            // An item counts as enchanted when its enchantment map is non-empty. Both mace keys
            // default to false, so maces are allowed unless the config turns a block on.
            boolean enchanted = item.getEnchantments() != null && !item.getEnchantments().isEmpty();
            if (!enchanted && plugin.getConfig().getBoolean("restrictions.block.mace-normal", false)) {
                event.setCancelled(true);
                return;
            }
            if (enchanted && plugin.getConfig().getBoolean("restrictions.block.mace-enchanted", false)) {
                event.setCancelled(true);
                return;
            }
        }
        if (npcManager.isSpear(item)) {
            // Once the first Netherite spear has been crafted, only Netherite spears may be used.
            if (plugin.getConfig().getBoolean("restrictions.unique.spear.lock-others-after-first-netherite", true)
                    && plugin.isFirstNetheriteSpearCrafted()
                    && !npcManager.isNetheriteSpear(item)) {
                event.setCancelled(true);
                event.setUseInteractedBlock(Event.Result.DENY);
                event.setUseItemInHand(Event.Result.DENY);
                player.sendActionBar(Component.text("Nur Netherite Spear ist jetzt erlaubt.", NamedTextColor.RED));
                return;
            }
            // Deny spears that are not allowed while the only-Netherite restriction is active.
            if (npcManager.isOnlyNetheriteRestrictionActiveNow() && !npcManager.isAllowedSpear(item)) {
                event.setCancelled(true);
                event.setUseInteractedBlock(Event.Result.DENY);
                event.setUseItemInHand(Event.Result.DENY);
                player.sendActionBar(Component.text("Dieser Spear ist nicht erlaubt.", NamedTextColor.RED));
            }
        }
    }

    /**
     * Resolves who dealt the damage: the damager itself if it is a player, or the shooter if the
     * damager is a projectile fired by a player. Any other source gives null, and onPvP cancels
     * that damage.
     */
    private Player getAttacker(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isInCombat(player.getUniqueId())) {
            return;
        }

        String message = event.getMessage().trim().toLowerCase();
        if (message.isBlank() || !message.startsWith("/")) {
            return;
        }

        // Configurable combat command whitelist.
        if (!plugin.getConfig().getBoolean("combat.command-whitelist.enabled", true)) {
            return;
        }

        // Keeps the first word after the slash, so "/minecraft:tell bob hi" gives
        // "minecraft:tell". normalizeCommandAlias later turns that into "msg".
        String cmd = message.substring(1).split("\\s+")[0];
        if (isCombatCommandAllowed(cmd)) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage(Component.text("Im Combat ist dieser Command blockiert.", NamedTextColor.RED));
    }

    /**
     * The four checks are in a fixed order: a null player, an untagged player or a config key set
     * to false each allow the action. The key defaults to true, so a key that is missing from the
     * config blocks the action.
     */
    private boolean shouldBlockInCombat(Player player, String configPath) {
        if (player == null) {
            return false;
        }
        if (!plugin.isInCombat(player.getUniqueId())) {
            return false;
        }
        if (!plugin.getConfig().getBoolean(configPath, true)) {
            return false;
        }
        return !plugin.canBypass(player);
    }

    /**
     * Rebuilds the set from the config on every call, so a reload takes effect at once. Each entry
     * is stored both as written and in normalized form. With the entry "/w", the set holds "w" and
     * "msg", so typing "whisper" is allowed because it normalizes to "msg".
     */
    private boolean isCombatCommandAllowed(String inputCmd) {
        if (inputCmd == null || inputCmd.isBlank()) {
            return false;
        }

        String raw = inputCmd.toLowerCase(Locale.ROOT).trim();

        // Build whitelist from config. Supports both "msg" and "/msg".
        Set<String> allowed = new HashSet<>();
        List<String> configAllowed = plugin.getConfig().getStringList("combat.command-whitelist.allowed");
        for (String entry : configAllowed) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String e = entry.trim().toLowerCase(Locale.ROOT);
            if (e.startsWith("/")) {
                e = e.substring(1);
            }
            allowed.add(e);
            allowed.add(normalizeCommandAlias(e));
        }

        // Default fallback if the configured whitelist is empty.
        if (allowed.isEmpty()) {
            allowed.add("msg");
            allowed.add("say");
        }

        String normalizedRaw = normalizeCommandAlias(raw);
        return allowed.contains(raw) || allowed.contains(normalizedRaw);
    }

    /**
     * Strips a leading slash and the "minecraft:" namespace, then lowercases. Example:
     * "/minecraft:Tell" becomes "tell", which maps to "msg". Names not in the alias list come back
     * as they are after stripping.
     */
    private String normalizeCommandAlias(String command) {
        String cmd = command;
        if (cmd.startsWith("/")) {
            cmd = cmd.substring(1);
        }
        if (cmd.startsWith("minecraft:")) {
            cmd = cmd.substring("minecraft:".length());
        }
        cmd = cmd.toLowerCase(Locale.ROOT);

        return switch (cmd) {
            case "w", "tell", "whisper", "pm", "message" -> "msg";
            default -> cmd;
        };
    }
}
