// Stand-in for the Paper server API (stubs/): written from the plug-in's own calls, not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server side: one world named "world", the plug-in loaded from plugin.yml on the classpath
 * with its data folder plugins/NAME/ under the working directory, players joining and quitting,
 * commands and ticks. main runs it from the console.
 */
public final class Server {
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<UUID, Player> players = new LinkedHashMap<>();
    final List<World> worlds = new ArrayList<>();
    /** Everything the console was sent, also printed. */
    public final List<String> consoleOutput = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            consoleOutput.add(plain(message));
            System.out.println(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public Server() {
        worlds.add(new World("world"));
        Bukkit.server = this;
    }

    public World getWorld() {
        return worlds.get(0);
    }

    /** Loads the plug-in named by plugin.yml and enables it. */
    public JavaPlugin enable() throws ReflectiveOperationException, IOException {
        YamlConfiguration description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the classpath");
            }
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = description.getString("name", null);
        plugin = (JavaPlugin) Class.forName(description.getString("main", null)).getDeclaredConstructor().newInstance();
        ConfigurationSection commands = description.getConfigurationSection("commands");
        plugin.init(name, new File("plugins", name), commands == null ? Set.of() : commands.getKeys(false));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plug-in; its listeners and tasks go with it. */
    public void disable() {
        plugin.onDisable();
        pluginManager.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
        plugin = null;
    }

    /** A player of this name joins, the same player as before if they were here already. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = players.get(id);
        if (player == null) {
            player = new Player(name, id, getWorld());
            players.put(id, player);
        } else {
            getWorld().getEntities().add(player);
        }
        player.online = true;
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        getWorld().getEntities().remove(player);
    }

    public <T extends Event> T call(T event) {
        return pluginManager.callEvent(event);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Runs a command line, with or without its slash. A player's line goes through
     * PlayerCommandPreprocessEvent first and stops there if that was cancelled.
     */
    public void dispatch(CommandSender sender, String line) {
        String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
        if (sender instanceof Player player && call(new PlayerCommandPreprocessEvent(player, "/" + command)).isCancelled()) {
            return;
        }
        String[] parts = command.split("\\s+");
        PluginCommand target = plugin == null ? null : plugin.getCommand(parts[0]);
        if (target == null || target.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
            return;
        }
        target.getExecutor().onCommand(sender, target, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent part ? part.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    /** Ticks 20 times a second and runs each console line as a command; "stop" or end of input ends it. */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.enable();
        System.out.println("Server started with " + server.plugin.getName() + "; type a command or stop.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input ends the server like stop does.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.disable();
                    System.out.println("Server stopped.");
                    return;
                }
                if (!line.isBlank()) {
                    server.dispatch(server.console, line);
                }
            }
            server.tick(1);
            Thread.sleep(50L);
        }
    }
}
