package org.bukkit;

/** Stand-in for the Paper API: the blocks and items this plug-in names, and stone to build with. */
public enum Material {
    AIR(false), STONE(true), WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false),
    BEDROCK(true), BARRIER(true), END_PORTAL(false), END_PORTAL_FRAME(true), NETHER_PORTAL(false),
    COMMAND_BLOCK(true), CHAIN_COMMAND_BLOCK(true), REPEATING_COMMAND_BLOCK(true),
    STRUCTURE_BLOCK(true), JIGSAW(true), CHAIN(true), CLOCK(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
