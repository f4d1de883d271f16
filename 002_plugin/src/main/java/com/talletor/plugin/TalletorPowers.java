package com.talletor.plugin;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Applies and strips the core physical-power attributes that define
 * Talletor superiority: movement speed, attack damage, and knockback.
 */
public class TalletorPowers {

    /**
     * Apply all Talletor modifiers to {@code player}.
     * Safe to call repeatedly (removes stale modifiers first).
     */
    public static void applyPowers(Player player) {
        // The plugin must already be enabled, because getInstance() is null before onEnable runs.
        FileConfiguration cfg = TalletorPlugin.getInstance().getConfig();

        double speedMulti   = cfg.getDouble("ground-speed-multiplier", 1.45);
        double damageBonus  = cfg.getDouble("strength-bonus-damage", 6.0);
        // The multiplier is turned into an amount added to the knockback attribute, so 2.5 gives
        // +1.5.
        double knockbackBonus = cfg.getDouble("knockback-multiplier", 2.5) - 1.0; // relative

        // --- Remove first to prevent stacking on re-apply ---
        removePowers(player);

        // Movement speed: multiply the base value
        AttributeInstance speedAttr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speedAttr != null) {
            // MULTIPLY_SCALAR_1 scales by 1 + amount. For example, 1.45 becomes 0.45, so speed
            // ends up at 1.45 times the base.
            AttributeModifier speedMod = new AttributeModifier(
                    NamespacedKey.fromString("talletor:speed"),
                    speedMulti - 1.0,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1);
            speedAttr.addModifier(speedMod);
        }

        // Attack damage: ADD_NUMBER on top of vanilla base damage
        AttributeInstance attackAttr = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (attackAttr != null) {
            AttributeModifier dmgMod = new AttributeModifier(
                    NamespacedKey.fromString("talletor:attack"),
                    damageBonus,
                    AttributeModifier.Operation.ADD_NUMBER);
            attackAttr.addModifier(dmgMod);
        }

        // Knockback: add the configured multiplier's bonus
        AttributeInstance kbAttr = player.getAttribute(Attribute.GENERIC_ATTACK_KNOCKBACK);
        if (kbAttr != null) {
            AttributeModifier kbMod = new AttributeModifier(
                    NamespacedKey.fromString("talletor:knockback"),
                    knockbackBonus,
                    AttributeModifier.Operation.ADD_NUMBER);
            kbAttr.addModifier(kbMod);
        }

        // Enable flight for Viltrumites
        player.setAllowFlight(true);

        float flySpeed = (float) cfg.getDouble("fly-speed", 0.12);
        // Bukkit accepts fly speeds from -1 to 1, and the vanilla default is 0.1.
        player.setFlySpeed(Math.min(flySpeed, 1.0f)); // cap at 1

        player.sendMessage("§5§lTalletor powers activated. §rFeel the strength of Viltrum.");
        player.sendMessage("§7Sneak + Left Click to grab players.");
    }

    /**
     * Remove all Talletor modifiers and flight from {@code player}.
     */
    public static void removePowers(Player player) {
        removeModifier(player, Attribute.GENERIC_MOVEMENT_SPEED,    "talletor:speed");
        removeModifier(player, Attribute.GENERIC_ATTACK_DAMAGE,     "talletor:attack");
        removeModifier(player, Attribute.GENERIC_ATTACK_KNOCKBACK,  "talletor:knockback");

        // Only disable flight if the player is in Survival/Adventure (not Creative/Spectator)
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            // Flying is stopped before flight is disallowed. Creative and Spectator players keep
            // flight, because those modes grant it anyway.
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        // The fly speed is reset in every game mode, including Creative and Spectator.
        player.setFlySpeed(0.1f); // restore default
    }

    private static void removeModifier(Player player, Attribute attribute, String keyStr) {
        AttributeInstance attr = player.getAttribute(attribute);
        // A missing attribute, an invalid key or an absent modifier does nothing, so removePowers
        // is harmless on a player who never had powers.
        if (attr == null) return;
        NamespacedKey key = NamespacedKey.fromString(keyStr);
        if (key == null) return;
        AttributeModifier mod = attr.getModifier(key);
        if (mod != null) {
            attr.removeModifier(mod);
        }
    }
}
