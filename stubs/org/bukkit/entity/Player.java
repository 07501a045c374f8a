// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The public fields are the server's side of a player: what it was granted, and what it received
 * and saw, as plain text.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    public final Set<String> permissions = new HashSet<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBars = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final Set<BossBar> bossBars = new LinkedHashSet<>();
    public ItemStack openedBook;
    public boolean online;

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(null, InventoryType.ENDER_CHEST, 27);
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;
    private float exp;
    private int level;

    public Player(String name, UUID uniqueId, World world) {
        super(EntityType.PLAYER, world, uniqueId);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names added to permissions count here; unlike Bukkit, no defaults or operator
        // status are taken into account.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(Server.plain(message));
    }

    public void sendActionBar(Component message) {
        actionBars.add(Server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound is kept; the location, volume and pitch are ignored, and nothing is
        // played.
        sounds.add(sound);
    }

    public void openBook(ItemStack book) {
        openedBook = book;
    }

    public Location getLocation() {
        // Always the same point in the player's world, unlike Bukkit, which gives the player's
        // current position.
        return new Location(world, 0, 64, 0);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // The upper bound is fixed at 20 here, where Bukkit checks against the player's max
        // health.
        if (health < 0 || health > 20.0) {
            throw new IllegalArgumentException("Health must be between 0 and 20, was " + health);
        }
        this.health = health;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    public void setCooldown(Material material, int ticks) {
        // The stored ticks never count down, unlike a server's cooldowns.
        cooldowns.put(material, ticks);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    /** The client is the server's own here, so there is nothing to resend. */
    public void updateInventory() {
    }
}
