package org.bukkit.attribute;

/** Stand-in for the Paper API: the attributes this plug-in changes, with a player's base values. */
public enum Attribute {
    GENERIC_MAX_HEALTH(20), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_ATTACK_DAMAGE(1),
    GENERIC_ATTACK_KNOCKBACK(0), GENERIC_STEP_HEIGHT(0.6);

    private final double base;

    Attribute(double base) {
        this.base = base;
    }

    public double getDefaultValue() {
        return base;
    }
}
