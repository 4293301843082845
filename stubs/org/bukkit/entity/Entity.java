// Stand-in for the Bukkit API's Entity: a thing in a stand-in world with its persistent data, name and tags.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> tags = new HashSet<>();
    private Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() { return type; }

    public boolean isDead() { return dead; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * The entity moves at once with no result or event, whereas Bukkit's teleport returns a
     * boolean and, for a player, fires a cancellable PlayerTeleportEvent.
     */
    public void teleport(Location to) { location = to.clone(); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void remove() {
        dead = true;
        location.getWorld().removeEntity(this);
    }

    public void setCustomName(String name) { customName = name; }

    public String getCustomName() { return customName; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    /**
     * Tags have no cap here, whereas the game refuses a new tag once an entity has 1024.
     */
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    public Set<String> getScoreboardTags() { return tags; }
}
