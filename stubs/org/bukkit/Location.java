// Stand-in for the Bukkit API's Location: a point in a world, usable as a map key.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

/**
 * Has no yaw or pitch, so equality covers only world and coordinates, unlike Bukkit's, which also
 * compares them.
 */
public final class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Chunk getChunk() { return new Chunk(world, getBlockX() >> 4, getBlockZ() >> 4); }

    public Location clone() { return new Location(world, x, y, z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z;
    }

    @Override
    public int hashCode() { return Objects.hash(world, x, y, z); }

    /**
     * Bukkit's Location prints as Location{world=...} instead.
     */
    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
