/*
 * Publishes three spawner counts from the plugin as PlaceholderAPI placeholders and returns each
 * count as decimal text.
 */
package net.rentarex.spawners;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for RentarexSpawners.
 * %varelonspawners_total%  : total spawner count
 * %varelonspawners_blocks% : tracked spawner blocks
 * %varelonspawners_owned%  : spawners owned by the requesting player
 */
public final class RentarexExpansion extends PlaceholderExpansion {
    private final RentarexSpawners plugin;

    public RentarexExpansion(RentarexSpawners plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "varelonspawners";
    }

    @Override
    public String getAuthor() {
        return "Torvik";
    }

    @Override
    public String getVersion() {
        // The expansion reports the plugin descriptor's version as its own.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Parameters match without regard to case, so TOTAL and total give the same result.
        if (params.equalsIgnoreCase("total")) {
            return String.valueOf(plugin.getTotalSpawnerCount());
        }
        if (params.equalsIgnoreCase("blocks")) {
            return String.valueOf(plugin.getTrackedBlockCount());
        }
        if (params.equalsIgnoreCase("owned")) {
            // With no player, for example a console request, owned resolves to 0 instead of
            // failing.
            if (player == null) return "0";
            return String.valueOf(plugin.getOwnedSpawnerCount(player.getUniqueId()));
        }
        // Returning null marks the parameter as unknown to PlaceholderAPI.
        return null;
    }
}
