/*
 * Checks start-up and shutdown. After enabling, the default config is on disk and both commands
 * route to the plugin. After disable, a tagged player's level and boss bar are cleared, while an
 * untagged player's level of 30 stays, and the offline ender chest cache file has been written.
 */
package com.example.combatplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {
    @Test
    void startRegistersEverythingAndStopClearsAndSaves() throws Exception {
        assertTrue(read(new File(DATA, "config.yml")).contains("first-netherite-spear-crafted: false"));
        assertSame(plugin, plugin.getCommand("combat").getExecutor());
        assertSame(plugin, plugin.getCommand("unique").getExecutor());

        Player carol = server.join("carol");
        carol.setLevel(30);
        call(new EntityDamageByEntityEvent(alice, bob));
        server.tick(1);
        assertEquals(20, bob.getLevel());
        assertEquals(1, bob.bossBars.size());

        disable();
        assertEquals(0, bob.getLevel());
        assertTrue(bob.bossBars.isEmpty());
        // Carol was never tagged, so disable leaves her level of 30 untouched.
        assertEquals(30, carol.getLevel());
        assertTrue(new File(DATA, "offline-enderchest-cache.yml").exists());
    }
}
