// Stand-in for the Bukkit API's CreatureSpawner: a snapshot of a spawner block's settings, written back by update.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    private int maxNearbyEntities = 6;
    private int spawnCount = 4;

    public CreatureSpawner(Block block, CreatureSpawner from) {
        super(block);
        if (from == null) return;
        spawnedType = from.spawnedType;
        minSpawnDelay = from.minSpawnDelay;
        maxSpawnDelay = from.maxSpawnDelay;
        requiredPlayerRange = from.requiredPlayerRange;
        spawnRange = from.spawnRange;
        maxNearbyEntities = from.maxNearbyEntities;
        spawnCount = from.spawnCount;
    }

    public EntityType getSpawnedType() { return spawnedType; }

    public void setSpawnedType(EntityType type) { spawnedType = type; }

    public int getMinSpawnDelay() { return minSpawnDelay; }

    /**
     * Delays are set unchecked here, whereas Bukkit throws if the minimum would exceed the
     * maximum, or if the maximum would drop below the minimum or to zero.
     */
    public void setMinSpawnDelay(int delay) { minSpawnDelay = delay; }

    public int getMaxSpawnDelay() { return maxSpawnDelay; }

    public void setMaxSpawnDelay(int delay) { maxSpawnDelay = delay; }

    public int getRequiredPlayerRange() { return requiredPlayerRange; }

    public void setRequiredPlayerRange(int range) { requiredPlayerRange = range; }

    public int getSpawnRange() { return spawnRange; }

    public void setSpawnRange(int range) { spawnRange = range; }

    public int getMaxNearbyEntities() { return maxNearbyEntities; }

    public void setMaxNearbyEntities(int max) { maxNearbyEntities = max; }

    public int getSpawnCount() { return spawnCount; }

    public void setSpawnCount(int count) { spawnCount = count; }

    /**
     * This always writes and returns true, whereas Bukkit returns false without writing when the
     * block changed type and force is false.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        getBlock().getWorld().setSpawnerState(getBlock(), new CreatureSpawner(getBlock(), this));
        return true;
    }
}
