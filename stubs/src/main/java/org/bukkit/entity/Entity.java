package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

/** Stand-in for the Paper API and the server: an entity of the world. It keeps its velocity as set (no physics). */
public class Entity {

    protected final Server server;
    private final EntityType type;
    private final String name;
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround = true;
    private boolean gravity = true;
    private int fireTicks;

    public Entity(Server server, EntityType type, String name, UUID uuid, Location location) {
        this.server = server;
        this.type = type;
        this.name = name;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public Server getServer() { return server; }
    public EntityType getType() { return type; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    /**
     * Plain entities here always report alive, even after leaving the world; in Paper, isDead
     * turns true once an entity dies or is removed.
     */
    public boolean isDead() { return false; }

    public boolean isValid() {
        return !isDead() && getWorld().getEntities().contains(this);
    }

    /**
     * Teleporting always succeeds here and fires no event, while Paper may refuse and return
     * false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    /** One server tick of this entity. */
    public void tick() {
    }
}
