package org.bukkit.enchantments;

/** Stand-in for the Paper API: an enchantment. */
public record Enchantment(String key) {

    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
}
