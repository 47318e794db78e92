// Stand-in for the Paper API: one entity damaged another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageByEntityEvent extends CancellableEvent {

    private final Entity damager;
    private final Entity entity;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        this.damager = damager;
        this.entity = entity;
    }

    /** The damaged entity. */
    public Entity getEntity() {
        return entity;
    }

    public Entity getDamager() {
        return damager;
    }
}
