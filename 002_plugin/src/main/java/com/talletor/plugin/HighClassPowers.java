/*
 * Grants and revokes the High Class buffs: speed, attack damage and knockback modifiers under hc_
 * keys, plus flight and a fly speed from the config. applyPowers calls removePowers before adding,
 * so each key holds one modifier. removePowers takes flight away only from survival and adventure
 * players.
 */
package com.talletor.plugin;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class HighClassPowers {

    public static void applyPowers(Player player) {
        removePowers(player); // always clean first to prevent stacking

        FileConfiguration config = TalletorPlugin.getInstance().getConfig();
        double speedMult   = config.getDouble("highclass-ground-speed-multiplier", 1.6);
        double attackBonus = config.getDouble("highclass-strength-bonus-damage", 9.0);
        // The config holds a total multiplier, so 1 is subtracted: the default 2.5 becomes a 1.5
        // knockback bonus.
        double kbBonus     = config.getDouble("knockback-multiplier", 2.5) - 1.0;

        // Movement speed
        AttributeInstance speedAttr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speedAttr != null) {
            // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so speedMult - 1.0 turns the default 1.6
            // into 0.6 and a speed of 1.6 times the base.
            speedAttr.addModifier(new AttributeModifier(
                    NamespacedKey.fromString("talletor:hc_speed"),
                    speedMult - 1.0,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1
            ));
        }

        // Attack damage
        AttributeInstance attackAttr = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (attackAttr != null) {
            attackAttr.addModifier(new AttributeModifier(
                    NamespacedKey.fromString("talletor:hc_attack"),
                    attackBonus,
                    AttributeModifier.Operation.ADD_NUMBER
            ));
        }

        // Attack knockback
        AttributeInstance kbAttr = player.getAttribute(Attribute.GENERIC_ATTACK_KNOCKBACK);
        if (kbAttr != null) {
            kbAttr.addModifier(new AttributeModifier(
                    NamespacedKey.fromString("talletor:hc_knockback"),
                    kbBonus,
                    AttributeModifier.Operation.ADD_NUMBER
            ));
        }

        // Flight
        player.setAllowFlight(true);
        float flySpeed = (float) config.getDouble("highclass-fly-speed", 0.18);
        // Capped at 1.0, the top of setFlySpeed's range. The default 0.18 passes through
        // unchanged.
        player.setFlySpeed(Math.min(flySpeed, 1.0f));

        player.sendMessage("§4§lHigh Class Talletor powers activated.");
        player.sendMessage("§7F = Sonic Clap  |  Sneak + Left Click = Grab");
    }

    public static void removePowers(Player player) {
        removeModifier(player, Attribute.GENERIC_MOVEMENT_SPEED,    "talletor:hc_speed");
        removeModifier(player, Attribute.GENERIC_ATTACK_DAMAGE,     "talletor:hc_attack");
        removeModifier(player, Attribute.GENERIC_ATTACK_KNOCKBACK,  "talletor:hc_knockback");

        // Only take away flight if not in creative/spectator
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        // Every mode gets the default fly speed of 0.1 back, including creative and spectator
        // players who keep flight.
        player.setFlySpeed(0.1f);
    }

    private static void removeModifier(Player player, Attribute attribute, String keyStr) {
        AttributeInstance attr = player.getAttribute(attribute);
        if (attr == null) return;
        NamespacedKey key = NamespacedKey.fromString(keyStr);
        // NamespacedKey.fromString returns null for a malformed string, and in that case nothing
        // is removed.
        if (key == null) return;
        AttributeModifier mod = attr.getModifier(key);
        if (mod != null) attr.removeModifier(mod);
    }
}
