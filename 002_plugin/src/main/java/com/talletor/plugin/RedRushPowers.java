package com.talletor.plugin;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Applies and removes Red Rush Powerset abilities.
 *
 * Red Rush:
 *   - Step height boost
 *   - Speed:  Ground speed boost while sprinting
 *   - Abilities: Slow Time + Grab (items in hotbar slots 7 and 8)
 */
public class RedRushPowers {

    // Attribute modifier key for the sprint speed boost
    private static final NamespacedKey SPEED_KEY =
            NamespacedKey.fromString("talletor:redrush_speed");

    /**
     * Apply all Red Rush powers to a player.
     */
    public static void applyPowers(Player player) {
        // Clear any existing Red Rush modifiers first
        removePowers(player);

        // Step height boost
        AttributeInstance stepAttr = player.getAttribute(Attribute.GENERIC_STEP_HEIGHT);
        if (stepAttr != null) {
            // This key must match the one looked up in removePowers. removePowers runs first, so
            // the same key is never added twice.
            stepAttr.addModifier(new AttributeModifier(
                    NamespacedKey.fromString("talletor:redrush_step"),
                    0.6,
                    AttributeModifier.Operation.ADD_NUMBER
            ));
        }

        // Because removePowers runs first, the player sees "Red Rush powers removed." just before
        // these lines.
        player.sendMessage("§c§lRed Rush activated. §rSprint to move at superhuman speed.");
        player.sendMessage("§7F = Toggle Slow Time  |  Sneak + Left Click = Grab");
    }

    /**
     * Remove all Red Rush modifiers and ability items from a player.
     */
    public static void removePowers(Player player) {
        // Remove speed modifier
        removeSpeedModifier(player);

        // Remove step height
        AttributeInstance stepAttr = player.getAttribute(Attribute.GENERIC_STEP_HEIGHT);
        if (stepAttr != null) {
            NamespacedKey key = NamespacedKey.fromString("talletor:redrush_step");
            AttributeModifier mod = stepAttr.getModifier(key);
            if (mod != null) stepAttr.removeModifier(mod);
        }

        // Remove ability items from hotbar if present
        clearAbilitySlot(player, 7, "Slow Time");
        // Only slots 7 and 8 are checked, and an item is cleared only if its name contains the
        // given text.
        clearAbilitySlot(player, 8, "Grab");

        player.sendMessage("§cRed Rush powers removed.");
    }

    /** Remove an ability item from a specific slot only if its name matches. */
    private static void clearAbilitySlot(Player player, int slot, String nameContains) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()
                && meta.getDisplayName().contains(nameContains)) {
            player.getInventory().setItem(slot, null);
        }
    }

    // ─── Speed Management ────────────────────────────────────────────────────

    /**
     * Boosts the player to super-speed.
     * Speed multiplier is read from config (redrush-ground-speed-multiplier).
     */
    public static void applySprintSpeed(Player player) {
        // The old modifier is removed first, so repeated sprint starts replace the boost rather
        // than stacking it.
        removeSpeedModifier(player);
        FileConfiguration config =
                TalletorPlugin.getInstance().getConfig();
        double speedMult = config.getDouble("redrush-ground-speed-multiplier", 3.5);
        AttributeInstance attr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (attr != null) {
            // MULTIPLY_SCALAR_1 scales by (1 + amount). With the default 3.5 the amount is 2.5,
            // giving ×3.5 before any other scalar modifiers are summed in.
            attr.addModifier(new AttributeModifier(
                    SPEED_KEY,
                    speedMult - 1.0,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1
            ));
        }
    }

    public static void removeSpeedModifier(Player player) {
        AttributeInstance attr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (attr == null) return;
        AttributeModifier mod = attr.getModifier(SPEED_KEY);
        if (mod != null) attr.removeModifier(mod);
    }
}
