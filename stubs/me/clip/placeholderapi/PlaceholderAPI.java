// Stand-in for PlaceholderAPI: the installed plugin keeps the registered expansions and resolves %identifier_params% through them.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Here the installed plugin and the static setPlaceholders share one class; in PlaceholderAPI
 * these are separate classes.
 */
public class PlaceholderAPI extends Plugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    public void register(PlaceholderExpansion expansion) { expansions.put(expansion.getIdentifier().toLowerCase(), expansion); }

    public static String setPlaceholders(Player player, String text) {
        PlaceholderAPI api = (PlaceholderAPI) Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = api == null ? null : api.expansions.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
