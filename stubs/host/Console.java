// Stand-in for a server console: starts the stand-in server and report server, loads the plugin and runs one action a line.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

import eu.decentsoftware.holograms.api.DHAPI;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private Console() {
    }

    /** Arguments: PlaceholderAPI and/or DecentHolograms to install them. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("target/server"));
        ReportServer reports = new ReportServer();
        for (String name : args) server.install(name, name.equals("PlaceholderAPI") ? new PlaceholderAPI() : new DHAPI());
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                run(server, line.trim().split(" "), line.trim());
            } catch (RuntimeException ex) {
                System.out.println("[console] cannot run '" + line.trim() + "': " + ex);
            }
        }
        server.stop();
        reports.stop();
    }

    private static void run(Server server, String[] w, String line) throws Exception {
        World world = server.getWorld();
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "console" -> server.dispatch(server.getConsole(), line.substring(8));
            case "kill" -> server.kill(world.getEntities().stream().filter(e -> e.getType() == EntityType.valueOf(w[1]))
                    .min(Comparator.comparingDouble(e -> e.getLocation().getX() * e.getLocation().getX() + e.getLocation().getZ() * e.getLocation().getZ())).orElseThrow());
            case "explode" -> server.explode(new Location(world, num(w[1]), num(w[2]), num(w[3])), (int) num(w[4]));
            case "piston" -> server.piston(world.getBlockAt((int) num(w[1]), (int) num(w[2]), (int) num(w[3])), BlockFace.valueOf(w[4]));
            case "wait" -> {
                for (int i = 0; i < num(w[1]); i++) {
                    Thread.sleep(50);
                    server.tick();
                }
            }
            case "entities" -> printEntities(world, server);
            case "inventory" -> printInventory(server.getPlayer(w[1]));
            case "papi" -> System.out.println("[papi] " + PlaceholderAPI.setPlaceholders(server.getPlayer(w[1]), line.substring(line.indexOf(w[1]) + w[1].length() + 1)));
            default -> runPlayer(server, server.getPlayer(w[0]), w, line);
        }
    }

    private static void runPlayer(Server server, Player p, String[] w, String line) {
        World world = server.getWorld();
        if (w[1].startsWith("/")) server.dispatch(p, line.substring(w[0].length() + 1));
        else if (w[1].equals("click")) server.click(p, world.getBlockAt((int) num(w[2]), (int) num(w[3]), (int) num(w[4])), BlockFace.valueOf(w[5]));
        else if (w[1].equals("break")) server.breakBlock(p, world.getBlockAt((int) num(w[2]), (int) num(w[3]), (int) num(w[4])));
        else if (w[1].equals("sneak")) p.setSneaking(w[2].equals("on"));
        else if (w[1].equals("look")) p.setTargetBlock(world.getBlockAt((int) num(w[2]), (int) num(w[3]), (int) num(w[4])));
        else if (w[1].equals("slot")) p.getInventory().setHeldItemSlot((int) num(w[2]));
        else System.out.println("[console] unknown action: " + line);
    }

    private static void printEntities(World world, Server server) {
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            System.out.println("[entity] " + e.getType() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + " " + (e.getCustomName() == null ? "" : e.getCustomName()));
        }
        if (Bukkit.getPluginManager().getPlugin("DecentHolograms") instanceof DHAPI dh) {
            dh.getHolograms().forEach((name, h) -> System.out.println("[hologram] " + name + " " + h.location() + " " + h.lines()));
        }
    }

    private static void printInventory(Player p) {
        ItemStack[] contents = p.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) continue;
            ItemStack item = contents[slot];
            List<String> lore = item.hasItemMeta() ? item.getItemMeta().getLore() : null;
            String name = item.hasItemMeta() ? item.getItemMeta().getDisplayName() : item.getType().name();
            System.out.println("[inventory] " + p.getName() + " slot " + slot + ": " + item.getAmount() + "x " + item.getType() + " " + name + " " + (lore == null ? "" : lore));
        }
    }

    private static double num(String s) { return Double.parseDouble(s); }
}
