package org.bukkit;

/** Stand-in for the Paper API: the particles this plug-in spawns. */
public enum Particle {
    BLOCK, CLOUD, CRIT, DUST, EXPLOSION, EXPLOSION_EMITTER, FLAME, LARGE_SMOKE, POOF,
    REVERSE_PORTAL, SWEEP_ATTACK, TOTEM_OF_UNDYING, WITCH;

    /** Colour and size of a DUST particle. */
    public record DustOptions(Color color, float size) {
    }
}
