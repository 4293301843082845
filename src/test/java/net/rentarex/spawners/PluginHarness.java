package net.rentarex.spawners;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin as the stand-in server loads it from plugin.yml, in a fresh server folder. */
abstract class PluginHarness {
    /**
     * Each test gets a new empty server folder.
     */
    @TempDir
    Path root;
    Server server;
    RentarexSpawners plugin;
    World world;
    Player steve;
    /**
     * Insertion order is kept, so plugins install in the same order on every start.
     */
    final Map<String, Plugin> installs = new LinkedHashMap<>();

    @BeforeEach
    void startServer() throws Exception {
        start();
        steve = server.join("Steve", true);
    }

    void start() throws Exception {
        server = new Server(root.toFile());
        // Installs come before loading so the plugin finds them when it starts.
        installs.forEach(server::install);
        plugin = (RentarexSpawners) server.loadPlugin();
        world = server.getWorld();
    }

    /** Stops the server and starts a new one on the same folder, players joining again. */
    void restart() throws Exception {
        // set() only changes memory; saving first lets the next start read the same settings.
        plugin.getConfig().save(file("config.yml"));
        server.stop();
        start();
        // The new server has no players; only Steve rejoins, and tests must join others again.
        steve = server.join("Steve", true);
    }

    File file(String name) { return new File(plugin.getDataFolder(), name); }

    void set(String path, Object value) { plugin.getConfig().set(path, value); }

    void ticks(int n) { for (int i = 0; i < n; i++) server.tick(); }

    Block block(int x, int y, int z) { return world.getBlockAt(x, y, z); }

    /** Steve, an operator, gives the player a spawner item of the mob and amount into the main hand. */
    ItemStack give(Player p, String mob, int amount) {
        server.dispatch(steve, "/spawner give " + p.getName() + " " + mob + " " + amount);
        ItemStack[] contents = p.getInventory().getContents();
        // This scans from the last slot to pick the newest item and hold it. It returns null if
        // the give was refused.
        for (int slot = contents.length - 1; slot >= 0; slot--) {
            if (contents[slot] != null) {
                p.getInventory().setHeldItemSlot(slot);
                return contents[slot];
            }
        }
        return null;
    }

    /** Places the held item on the ground at x, z (the spawner stands at y 64) and lets the next tick run. */
    Block place(Player p, int x, int z) {
        // Clicking the top face of the block at y 63 puts the spawner at y 64.
        server.click(p, block(x, 63, z), BlockFace.UP);
        ticks(1);
        return block(x, 64, z);
    }

    Block placeSpawner(Player p, String mob, int amount, int x, int z) {
        give(p, mob, amount);
        return place(p, x, z);
    }

    /**
     * Returns 0 when the block is not tracked.
     */
    int amountAt(Block b) { return plugin.getSpawner(b.getLocation()).map(RentarexSpawners.SpawnerSnapshot::amount).orElse(0); }

    /**
     * This drops each section sign and the one code character after it; null passes through.
     */
    static String plain(String s) { return s == null ? null : s.replaceAll("\u00A7.", ""); }

    String last(Player p) {
        List<String> received = p.getReceived();
        // Returns "" for no messages, so contains/endsWith checks fail instead of throwing.
        return received.isEmpty() ? "" : plain(received.get(received.size() - 1));
    }

    List<Entity> mobs(EntityType type) { return world.getEntities().stream().filter(e -> e.getType() == type).toList(); }

    boolean isSpawner(Block b) { return b.getType() == Material.SPAWNER; }
}
