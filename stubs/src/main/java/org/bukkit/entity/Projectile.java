package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;

/** Stand-in for the Paper API and the server: a projectile and who shot it. */
public class Projectile extends Entity {

    private final Entity shooter;

    public Projectile(Server server, String name, Location location, Entity shooter) {
        // Every projectile is an ARROW here.
        super(server, EntityType.ARROW, name, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
