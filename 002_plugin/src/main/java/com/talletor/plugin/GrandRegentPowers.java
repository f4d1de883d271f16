/*
 * Grants and revokes the strongest buff set: four attribute modifiers (speed, attack damage,
 * knockback and max health), flight, and a raised fly speed, all sized from the plugin config.
 * applyPowers first calls removePowers. Every modifier goes through addModifier, which replaces
 * any modifier already stored under the same key, so repeated calls leave at most one of each.
 * Keys carry the gr_ prefix, so they never touch the hc_ modifiers of HighClassPowers.
 */
package com.talletor.plugin;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class GrandRegentPowers {

    public static void applyPowers(Player player) {
        removePowers(player);

        FileConfiguration config = TalletorPlugin.getInstance().getConfig();
        double speedMult       = config.getDouble("grandregent-ground-speed-multiplier", 1.75);
        double attackBonus     = config.getDouble("grandregent-strength-bonus-damage", 14.0);
        // The config value is a total multiplier, so one is subtracted to get the bonus: the
        // default 2.5 adds 1.5 knockback. This key is shared with the High Class set.
        double kbBonus         = config.getDouble("knockback-multiplier", 2.5) - 1.0;

        // MULTIPLY_SCALAR_1 scales the value by 1 + amount, so passing speedMult - 1.0 turns the
        // default 1.75 into a 0.75 modifier and a final speed of 1.75 times the base.
        addModifier(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:gr_speed",     speedMult - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addModifier(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:gr_attack",    attackBonus,     AttributeModifier.Operation.ADD_NUMBER);
        addModifier(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:gr_knockback", kbBonus,        AttributeModifier.Operation.ADD_NUMBER);
        addModifier(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:gr_health",    20.0,            AttributeModifier.Operation.ADD_NUMBER);

        player.setAllowFlight(true);
        // Reuses the High Class fly speed key and adds 0.04, so the default 0.18 becomes 0.22. The
        // min keeps the result at or below 1.0, the top of setFlySpeed's range.
        float flySpeed = (float) config.getDouble("highclass-fly-speed", 0.18);
        player.setFlySpeed(Math.min(flySpeed + 0.04f, 1.0f));

        player.sendMessage("§4§lGrand Regent powers activated.");
        player.sendMessage("§7F = Vacuum Punch  |  Sneak + Left Click = Grab");
    }

    public static void removePowers(Player player) {
        removeModifier(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:gr_speed");
        removeModifier(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:gr_attack");
        removeModifier(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:gr_knockback");
        removeModifier(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:gr_health");

        // Creative and spectator players keep their flight, but every mode gets the default fly
        // speed of 0.1 back.
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        player.setFlySpeed(0.1f);

        // Dropping the +20 max health modifier can leave health above the restored maximum, for
        // example 35 out of 20, so health is cut down to the maximum.
        if (player.getHealth() > player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()) {
            player.setHealth(player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        }
    }

    /**
     * Removes any modifier already under this key before adding, so a second call swaps the amount
     * instead of adding a duplicate. A player without this attribute is skipped.
     */
    private static void addModifier(Player player, Attribute attr, String keyStr, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        NamespacedKey key = NamespacedKey.fromString(keyStr);
        AttributeModifier existing = instance.getModifier(key);
        if (existing != null) instance.removeModifier(existing);
        instance.addModifier(new AttributeModifier(key, amount, op));
    }

    private static void removeModifier(Player player, Attribute attr, String keyStr) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        NamespacedKey key = NamespacedKey.fromString(keyStr);
        AttributeModifier mod = instance.getModifier(key);
        if (mod != null) instance.removeModifier(mod);
    }
}
