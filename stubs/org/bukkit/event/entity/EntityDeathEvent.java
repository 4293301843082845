// Stand-in for the Bukkit API's EntityDeathEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Lacks Bukkit's drops and dropped-experience accessors.
 */
public class EntityDeathEvent extends Event {
    private final Entity entity;

    public EntityDeathEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
