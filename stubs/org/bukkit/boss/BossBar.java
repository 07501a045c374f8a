// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private final BarColor color;
    private String title;
    private double progress = 1.0;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            player.bossBars.add(this);
        }
    }

    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    public void removeAll() {
        players.forEach(player -> player.bossBars.remove(this));
        players.clear();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Any value is kept in this stub, unlike the real bar, which throws for progress outside 0 to
     * 1.
     */
    public void setProgress(double progress) {
        this.progress = progress;
    }

    public BarColor getColor() {
        return color;
    }
}
