// Stand-in for the Bukkit API's Material: the few blocks and items the stand-in world knows.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), SPAWNER(true);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
