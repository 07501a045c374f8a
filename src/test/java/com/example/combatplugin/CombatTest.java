/*
 * Tests the combat tagging rules by firing Bukkit events through the inherited call helper, then
 * reading back tag state, action bars, levels, boss bars and messages on the players. Each test
 * starts from the fresh server, plugin, alice and bob that ServerTest builds. Config changes made
 * with set apply to the next event without a reload. server.tick advances scheduled work, so
 * timers and display updates are checked only after a tick.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.junit.jupiter.api.Test;

class CombatTest extends ServerTest {
    /**
     * Reads the tag by UUID, so the answer comes from the plugin's own combat state rather than
     * from anything stored on the Player object.
     */
    private boolean inCombat(Player player) {
        return plugin.isInCombat(player.getUniqueId());
    }

    /**
     * Wraps a damage event and drops the returned event, so callers that need the cancelled flag
     * use call directly instead.
     */
    private void hit(Entity damager, Player victim) {
        call(new EntityDamageByEntityEvent(damager, victim));
    }

    @Test
    void hitsTagBothPlayersAndShowTheTimer() {
        // Creative mode is set first so the test can show that being tagged forces the attacker
        // back to survival.
        alice.setGameMode(GameMode.CREATIVE);
        hit(alice, bob);
        // The display checks come after one tick, which gives scheduled tasks a chance to run.
        server.tick(1);
        assertTrue(inCombat(alice) && inCombat(bob));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // With the default duration of 20 seconds, the action bar, the experience level and the
        // single boss bar title all show 20.
        assertEquals("Combat: 20s", last(bob.actionBars));
        assertEquals(20, bob.getLevel());
        assertEquals(List.of("Combat: 20s"), bob.bossBars.stream().map(BossBar::getTitle).toList());
    }

    @Test
    void onlyPlayersAndTheirProjectilesHitPlayers() {
        // A zombie hitting a player is cancelled. A player's arrow hitting its own shooter is let
        // through but tags nobody. Only an arrow from alice landing on bob tags both, with alice
        // counted through the projectile's shooter.
        assertTrue(call(new EntityDamageByEntityEvent(new Entity(EntityType.ZOMBIE, world), bob)).isCancelled());
        EntityDamageByEntityEvent ownArrow = call(new EntityDamageByEntityEvent(new Projectile(EntityType.ARROW, world, alice), alice));
        assertFalse(ownArrow.isCancelled());
        assertFalse(inCombat(alice));
        hit(new Projectile(EntityType.ARROW, world, alice), bob);
        assertTrue(inCombat(alice) && inCombat(bob));
    }

    @Test
    void chainsMergeIntoOneSessionThatEndsTogether() {
        // Two separate fights, alice with bob and carol with dave, are linked when bob hits carol.
        // A single death then clears all four tags, so the linked players share one session.
        Player carol = server.join("carol");
        Player dave = server.join("dave");
        hit(alice, bob);
        hit(carol, dave);
        hit(bob, carol);
        call(new PlayerDeathEvent(dave));
        assertFalse(inCombat(alice) || inCombat(bob) || inCombat(carol) || inCombat(dave));
        assertEquals("Der Kampf wurde beendet.", last(alice.messages));
    }

    @Test
    void aLaterShorterHitNeverShortensTheTimer() {
        // The second hit uses a 1-second duration while about 20 seconds remain from the first.
        // The level stays at 20, so the remaining time is the larger of the two, not the newest.
        hit(alice, bob);
        set("combat.duration-seconds", 1);
        hit(bob, alice);
        server.tick(1);
        assertEquals(20, alice.getLevel());
    }

    @Test
    void theFightEndsAtExpiry() throws InterruptedException {
        set("combat.duration-seconds", 1);
        hit(alice, bob);
        server.tick(1);
        // The test sleeps 1100 ms across the 1-second expiry, so it relies on real time passing
        // rather than on tick counts; the tick after the sleep lets the expiry check run.
        Thread.sleep(1100);
        server.tick(1);
        for (Player player : List.of(alice, bob)) {
            assertFalse(inCombat(player));
            assertEquals("Der Kampf wurde beendet.", last(player.messages));
            assertEquals("Der Kampf wurde beendet.", last(player.actionBars));
            assertEquals(0, player.getLevel());
            // After expiry each player keeps one boss bar, now green, with level 0. Forty more
            // ticks later the bar is gone.
            assertEquals(List.of(BarColor.GREEN), player.bossBars.stream().map(BossBar::getColor).toList());
        }
        server.tick(40);
        assertTrue(bob.bossBars.isEmpty());
    }

    @Test
    void quittingInCombatKillsAndADeathEndsTheFight() {
        hit(alice, bob);
        // Quitting while tagged with anti-logout on sets alice's health to 0 and drops her tag.
        // Bob stays tagged until his own death.
        server.quit(alice);
        assertEquals(0.0, alice.getHealth());
        assertFalse(inCombat(alice));
        assertTrue(inCombat(bob));
        call(new PlayerDeathEvent(bob));
        assertFalse(inCombat(bob));
    }

    @Test
    void antiLogoutCanBeTurnedOff() {
        set("combat.anti-logout-enabled", false);
        hit(alice, bob);
        server.quit(alice);
        // With anti-logout off, quitting leaves the default 20.0 health but still clears the tag.
        assertEquals(20.0, alice.getHealth());
        assertFalse(inCombat(alice));
    }

    @Test
    void commandsOutsideTheWhitelistAreBlockedInCombat() {
        // Before any hit the command is not blocked, so the last message is not the block notice.
        server.dispatch(alice, "/spawn");
        assertFalse(last(alice.messages).startsWith("Im Combat"));
        hit(alice, bob);
        server.dispatch(alice, "/spawn");
        assertEquals("Im Combat ist dieser Command blockiert.", last(alice.messages));
        // /tell passes during combat under the default whitelist.
        server.dispatch(alice, "/tell bob hi");
        assertFalse(last(alice.messages).startsWith("Im Combat"));
    }

    /**
     * True when the plugin cancelled alice's command line at the preprocess stage.
     */
    private boolean blocked(String message) {
        return call(new PlayerCommandPreprocessEvent(alice, message)).isCancelled();
    }

    @Test
    void whitelistFoldsAliasesAndTheMinecraftPrefix() {
        hit(alice, bob);
        // Under the default list, a minecraft: prefix and any letter case are accepted for msg, w
        // and tell; another namespace and a bare slash are blocked. A configured allowed list
        // replaces the defaults and is matched case-insensitively. An empty list blocks nothing,
        // and turning the whitelist off blocks nothing.
        assertFalse(blocked("/minecraft:msg bob hi"));
        assertFalse(blocked("/W bob hi"));
        assertFalse(blocked("/MINECRAFT:Tell bob hi"));
        assertTrue(blocked("/other:msg bob hi"));
        assertTrue(blocked("/"));
        set("combat.command-whitelist.allowed", List.of("/Spawn"));
        assertFalse(blocked("/spawn"));
        assertTrue(blocked("/msg bob hi"));
        set("combat.command-whitelist.allowed", List.of());
        assertFalse(blocked("/say hi"));
        set("combat.command-whitelist.enabled", false);
        assertFalse(blocked("/spawn"));
    }

    /**
     * Nine events, each owned by alice: launching a pearl, a rocket or a wind charge;
     * right-clicking each of those items or an enchanted trident; a riptide; and starting to
     * glide. Her tag alone decides each one.
     */
    private List<Event> movementEvents() {
        return List.of(
                new ProjectileLaunchEvent(new Projectile(EntityType.ENDER_PEARL, world, alice)),
                new ProjectileLaunchEvent(new Projectile(EntityType.FIREWORK_ROCKET, world, alice)),
                new ProjectileLaunchEvent(new Projectile(EntityType.WIND_CHARGE, world, alice)),
                new PlayerInteractEvent(alice, item(Material.ENDER_PEARL)),
                new PlayerInteractEvent(alice, item(Material.FIREWORK_ROCKET)),
                new PlayerInteractEvent(alice, item(Material.WIND_CHARGE)),
                new PlayerInteractEvent(alice, enchanted(Material.TRIDENT)),
                new PlayerRiptideEvent(alice, enchanted(Material.TRIDENT)),
                new EntityToggleGlideEvent(alice, true));
    }

    @Test
    void movementItemsAreBlockedInCombat() {
        // Untagged, none of the nine is cancelled. The event's toString labels any failing case.
        movementEvents().forEach(event -> assertFalse(call(event).isCancelled(), event.toString()));
        hit(alice, bob);
        // For an interact built with the extra false argument, the test checks only that item use
        // is denied and that a 20-tick trident cooldown is set.
        assertEquals(Event.Result.DENY, call(new PlayerInteractEvent(alice, enchanted(Material.TRIDENT), false)).useItemInHand());
        assertEquals(20, alice.getCooldown(Material.TRIDENT));
        movementEvents().forEach(event -> assertTrue(call(event).isCancelled(), event.toString()));
        assertEquals(Event.Result.DENY, call(new PlayerInteractEvent(alice, enchanted(Material.TRIDENT))).useItemInHand());
        // An unenchanted trident and stopping a glide are left alone; only the enchanted trident
        // and the start of a glide count as movement.
        assertFalse(call(new PlayerInteractEvent(alice, item(Material.TRIDENT))).isCancelled());
        assertFalse(call(new EntityToggleGlideEvent(alice, false)).isCancelled());
        set("restrictions.block.enderpearls", false);
        assertFalse(call(movementEvents().get(0)).isCancelled());
    }

    @Test
    void bypassNeedsTheSwitchAndTheConfiguredPermission() {
        // The permission alone does nothing while bypass.enabled is false. With the switch on,
        // every movement event passes. A blank or different configured permission name brings the
        // block back.
        hit(alice, bob);
        alice.permissions.add("combatcontrol.bypass");
        assertTrue(call(movementEvents().get(0)).isCancelled());
        set("bypass.enabled", true);
        movementEvents().forEach(event -> assertFalse(call(event).isCancelled(), event.toString()));
        set("bypass.permission", " ");
        assertTrue(call(movementEvents().get(0)).isCancelled());
        set("bypass.permission", "combat.other");
        assertTrue(call(movementEvents().get(0)).isCancelled());
    }
}
