package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

/** Stand-in for the Paper API: a projectile being launched. */
public class ProjectileLaunchEvent extends Event {

    private final Projectile entity;

    public ProjectileLaunchEvent(Projectile entity) {
        this.entity = entity;
    }

    public Projectile getEntity() { return entity; }
}
