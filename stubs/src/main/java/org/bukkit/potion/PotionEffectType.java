package org.bukkit.potion;

/** Stand-in for the Paper API: the potion effects this plug-in gives. */
public enum PotionEffectType {
    /**
     * Paper defines many more types.
     */
    HASTE, SLOWNESS, JUMP_BOOST, DARKNESS, WATER_BREATHING, FIRE_RESISTANCE
}
