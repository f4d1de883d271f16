package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Stand-in for the Paper API: one block position of a world. */
public class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public boolean breakNaturally() {
        if (getType().isAir()) return false;
        // Drops nothing, unlike Bukkit, where breaking naturally also drops the block's items.
        setType(Material.AIR);
        return true;
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
