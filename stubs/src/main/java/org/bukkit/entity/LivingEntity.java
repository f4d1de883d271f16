package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for the Paper API and the server: an entity with health, attributes, potion effects and air. */
public class LivingEntity extends Entity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health;
    private int air = getMaximumAir();

    public LivingEntity(Server server, EntityType type, String name, UUID uuid, Location location) {
        super(server, type, name, uuid, location);
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a));
        health = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    /** Health 0 is death: a mob leaves the world, a player stays dead until respawn. */
    public void setHealth(double health) {
        boolean wasAlive = !isDead();
        this.health = Math.max(0, health);
        if (wasAlive && isDead()) {
            server.print(getName() + " died");
            if (!(this instanceof Player)) getWorld().removeEntity(this);
        }
    }

    @Override
    public boolean isDead() {
        return health <= 0;
    }

    public void damage(double amount, Entity source) {
        damage(new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    /** Fires the event, then applies its final damage unless it was cancelled. */
    public void damage(EntityDamageEvent event) {
        if (isDead()) return;
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) setHealth(health - event.getFinalDamage());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public int getRemainingAir() { return air; }
    public void setRemainingAir(int ticks) { air = ticks; }
    public int getMaximumAir() { return 300; }
    /**
     * Always false here; nothing glides.
     */
    public boolean isGliding() { return false; }

    /** Potion effects count down one tick and end at 0. */
    @Override
    public void tick() {
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), false, false, false));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
