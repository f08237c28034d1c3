// Stand-in for the Bukkit API: the base of a plug-in, which the stand-in server sets up before enabling it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private Logger logger;
    private File dataFolder;
    private URLClassLoader jar;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder, URLClassLoader jar) {
        this.server = server;
        // Unlike Bukkit's plugin logger, this adds no bracketed plug-in name before messages.
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
        this.jar = jar;
    }

    public void onEnable() { }

    public void onDisable() { }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists())
            return;
        dataFolder.mkdirs();
        try (InputStream in = jar.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        try {
            if (config == null)
                config = new FileConfiguration(jar.findResource("config.yml"), new File(dataFolder, "config.yml"));
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
