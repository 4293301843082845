// Stand-in for the Bukkit API's Chunk: a 16x16 column of a stand-in world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) result.add(e);
        }
        return result.toArray(new Entity[0]);
    }
}
