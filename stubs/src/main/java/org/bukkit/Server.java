// Stand-in for the Bukkit server: loads each jar in plugins/ by its plugin.yml, enables it, and reads
// console commands: join NAME, chat NAME TEXT..., quit NAME, stop. It does the server's part and no more.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Logger logger = Logger.getLogger("Server");
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());

    public Server() { Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        Server server = new Server();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.load(jar, jar.getParentFile());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split(" +", 3);
            try {
                switch (words[0]) {
                    case "join": server.join(words[1]); break;
                    case "chat": server.chat(words[1], words[2]); break;
                    case "quit": server.quit(words[1]); break;
                    default: throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                server.logger.warning("Commands: join NAME, chat NAME TEXT, quit NAME, stop. Online: " + server.players.keySet());
            }
        }
        server.stop();
        System.exit(0);
    }

    public void load(File jar, File pluginsDir) throws Exception {
        // Also accepts a class folder, as the tests pass, since a directory's URI ends in a slash;
        // Bukkit loads plug-ins only from jar files.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsDir, name), loader);
        onMainThread(() -> pluginManager.enablePlugin(plugin));
    }

    private void onMainThread(Runnable task) throws Exception { mainThread.submit(task).get(); }

    public void join(String name) throws Exception {
        Player player = () -> name;
        onMainThread(() -> {
            players.put(name, player);
            // Only fires the event; a Bukkit server then also broadcasts a join message to the
            // players.
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
    }

    public void chat(String name, String message) {
        // Only fires the event; a Bukkit server then sends the chat line to the players and logs
        // it.
        pluginManager.callEvent(new AsyncPlayerChatEvent(Objects.requireNonNull(players.get(name)), message));
    }

    public void quit(String name) throws Exception {
        Player player = Objects.requireNonNull(players.get(name));
        onMainThread(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(name);
        });
    }

    public void stop() throws Exception {
        onMainThread(pluginManager::disablePlugins);
        mainThread.shutdown();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Logger getLogger() { return logger; }

    public Player[] getOnlinePlayers() { return players.values().toArray(new Player[0]); }
}
