// Stand-in for the Bukkit API's JavaPlugin: data folder, config.yml, embedded resources, commands and logger of a plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin extends Plugin implements CommandExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private YamlConfiguration config;
    private Logger logger;

    /** Host: called once by the server before enabling. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // A plain named Logger; Bukkit uses a PluginLogger that prefixes messages with the plugin
        // name.
        logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public File getDataFolder() { return dataFolder; }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        // Returns silently when the file exists; Bukkit logs a warning instead.
        if (out.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + name, ex);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Loads only the file; Bukkit also sets defaults from the embedded config.yml.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public PluginCommand getCommand(String name) { return server.getCommand(name); }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    public PluginDescriptionFile getDescription() { return description; }
}
