package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for the Paper API: the state of a block, here its material. */
public record BlockData(Material material) {
}
