// Stand-in for the Bukkit API's World: one flat world, stone up to y = 63 and air above, all in memory.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final Map<String, Material> changed = new HashMap<>();
    private final Map<String, CreatureSpawner> spawners = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Every chunk counts as loaded here, whereas in Bukkit only chunks that are near players or
     * held loaded do.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        return changed.getOrDefault(key(x, y, z), y <= 63 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(key(x, y, z), type);
        spawners.remove(key(x, y, z));
    }

    public CreatureSpawner getSpawnerState(Block block) {
        return spawners.computeIfAbsent(key(block.getX(), block.getY(), block.getZ()), k -> new CreatureSpawner(block, null));
    }

    public void setSpawnerState(Block block, CreatureSpawner state) { spawners.put(key(block.getX(), block.getY(), block.getZ()), state); }

    /**
     * This adds a plain Entity and fires no spawn event, whereas Bukkit fires CreatureSpawnEvent
     * for living entities.
     */
    public Entity spawnEntity(Location loc, EntityType type) { return addEntity(new Entity(type, loc.clone())); }

    /**
     * The item lands exactly at the location here, whereas Bukkit's dropItemNaturally adds a small
     * random offset.
     */
    public Item dropItemNaturally(Location loc, ItemStack item) { return (Item) addEntity(new Item(loc.clone(), item)); }

    public Entity addEntity(Entity entity) {
        entities.add(entity);
        return entity;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy && Math.abs(l.getZ() - loc.getZ()) <= dz) result.add(e);
        }
        return result;
    }

    /** Host: writes the changed blocks, as a server saves its world on stop. */
    public void save(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        changed.forEach((k, type) -> yaml.set(k, type.name()));
        yaml.save(file);
    }

    /** Host: reads the changed blocks back on start. */
    public void load(File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String k : yaml.getKeys(false)) changed.put(k, Material.valueOf(yaml.getString(k)));
    }

    private static String key(int x, int y, int z) { return x + ";" + y + ";" + z; }
}
