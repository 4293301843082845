// Stand-in for the Bukkit API's Block: one position of a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return world.getType(x, y, z); }

    public void setType(Material type) { world.setType(x, y, z, type); }

    public Location getLocation() { return new Location(world, x, y, z); }

    public BlockState getState() {
        // Only a spawner gets its own state type here; other blocks give a bare BlockState,
        // whereas Bukkit returns types such as Chest or Sign for tile blocks.
        return getType() == Material.SPAWNER ? new CreatureSpawner(this, world.getSpawnerState(this)) : new BlockState(this);
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public boolean isPassable() { return !getType().isSolid(); }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && getLocation().equals(b.getLocation()); }

    @Override
    public int hashCode() { return getLocation().hashCode(); }
}
