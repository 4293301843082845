// Stand-in for the Minecraft server (the host): loads the plugin from plugin.yml, keeps the world and players, runs commands, fires events and ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        world.load(new File(root, "world/blocks.yml"));
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public World getWorld() { return world; }

    /**
     * Only the one world named "world" is found here, whereas a default Bukkit server also loads a
     * nether and an end world.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    /**
     * Only an exact, case-insensitive match is found here, whereas Bukkit's getPlayer also falls
     * back to the closest name prefix.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public ConsoleCommandSender getConsole() { return console; }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Installs another plugin, as an operator drops its jar into plugins/. */
    public void install(String name, Plugin other) { pluginManager.addPlugin(name, other); }

    /** Loads the plugin that plugin.yml on the classpath names, gives it plugins/NAME and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        String name = yml.getString("name");
        plugin = (JavaPlugin) Class.forName(yml.getString("main")).getConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, yml.getString("version")), new File(root, "plugins/" + name));
        for (String command : yml.getConfigurationSection("commands").getKeys(false)) commands.put(command, new PluginCommand(command, plugin));
        ((Map<String, Map<String, Object>>) yml.get("permissions")).forEach((perm, def) -> pluginManager.setPermissionDefault(perm, String.valueOf(def.get("default"))));
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin, drops its tasks and saves the world. */
    public void stop() throws IOException {
        plugin.onDisable();
        scheduler.cancelTasks();
        world.save(new File(root, "world/blocks.yml"));
    }

    /**
     * Unlike Bukkit, this fires no PlayerJoinEvent, and it puts every player at 0.5, 64, 0.5, on
     * the stone surface.
     */
    public Player join(String name, boolean op) {
        Player player = new Player(name, op, new Location(world, 0.5, 64, 0.5));
        players.put(name.toLowerCase(), player);
        world.addEntity(player);
        return player;
    }

    /** A command line such as "/spawner give Steve ZOMBIE 3", to the command's executor. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        // The executor runs directly, with no check of the command's plugin.yml permission and no
        // usage message when it returns false; Bukkit's PluginCommand does both.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Tab completion of a partly typed command line, from the command's completer. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        // A command without a completer gives an empty list here, whereas Bukkit then suggests the
        // names of online players.
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A right-click on a block's face with the main-hand item: interact, then place the held block there. */
    public void click(Player player, Block clicked, BlockFace face) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent interact = new PlayerInteractEvent(player, hand.getType() == Material.AIR ? null : hand, clicked, face, EquipmentSlot.HAND);
        pluginManager.callEvent(interact);
        Block placed = clicked.getRelative(face);
        if (interact.isCancelled() || hand.getType() == Material.AIR || !placed.isPassable()) return;
        placed.setType(hand.getType());
        BlockPlaceEvent place = new BlockPlaceEvent(placed, clicked, hand, player, EquipmentSlot.HAND);
        pluginManager.callEvent(place);
        if (place.isCancelled()) {
            placed.setType(Material.AIR);
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand);
    }

    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR);
    }

    public void kill(Entity entity) {
        pluginManager.callEvent(new EntityDeathEvent(entity));
        entity.remove();
    }

    /** An explosion: every non-air block within the radius, unless the listeners take it out. */
    public void explode(Location center, int radius) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = center.getBlock().getRelative(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && b.getType() != Material.AIR) blocks.add(b);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(blocks);
        pluginManager.callEvent(event);
        // The taken blocks become air and drop nothing here, whereas a game explosion drops some
        // of them as items.
        if (!event.isCancelled()) for (Block b : event.blockList()) b.setType(Material.AIR);
    }

    /** A piston at the block extending toward the face: pushes the row of blocks in front of it by one. */
    public void piston(Block piston, BlockFace face) {
        List<Block> moved = new ArrayList<>();
        // A longer row is cut to its first 12 blocks and still pushed here, whereas a game piston
        // facing more than 12 blocks does not extend at all.
        for (Block b = piston.getRelative(face); b.getType() != Material.AIR && moved.size() < 12; b = b.getRelative(face)) moved.add(b);
        BlockPistonExtendEvent event = new BlockPistonExtendEvent(moved);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (int i = moved.size() - 1; i >= 0; i--) {
            moved.get(i).getRelative(face).setType(moved.get(i).getType());
            moved.get(i).setType(Material.AIR);
        }
    }

    public void tick() { scheduler.tick(); }
}
