// Stand-in for DecentHolograms and its DHAPI: the installed plugin keeps the holograms by name.
package eu.decentsoftware.holograms.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class DHAPI extends Plugin {
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();

    /**
     * The saveToFile flag is ignored and the hologram lives only in memory here, whereas
     * DecentHolograms writes it to a file when the flag is true.
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        Hologram hologram = new Hologram(location, List.copyOf(lines));
        installed().holograms.put(name, hologram);
        return hologram;
    }

    public static Hologram getHologram(String name) { return installed() == null ? null : installed().holograms.get(name); }

    public static void removeHologram(String name) { installed().holograms.remove(name); }

    /** Host: every hologram, by name. */
    public Map<String, Hologram> getHolograms() { return holograms; }

    private static DHAPI installed() { return (DHAPI) Bukkit.getPluginManager().getPlugin("DecentHolograms"); }

    public record Hologram(Location location, List<String> lines) {}
}
