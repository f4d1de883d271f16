package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Stand-in for the Paper API: an entity about to take damage. No armour or effects reduce it here. */
public class EntityDamageEvent extends Event {

    public enum DamageCause { ENTITY_ATTACK, FALL, FIRE, VOID, KILL, SUICIDE }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public double getFinalDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
}
