/*
 * Checks the Grand Regent's Vacuum Punch, triggered by the F line, and its 5-second cooldown, plus
 * the air refill and fire protection applied on a move.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class GrandRegentListenerTest extends PluginTest {

    @Test
    void vacuumPunchClearsLiquidsPullsThenHurtsAndThrowsUp() {
        // Liquid 2 and 7 blocks from the player at 0 64 0 is cleared while the water at 8 stays,
        // so the clearing reach ends between 7 and 8.
        play("join Alex", "/grandregent give Alex", "block 2 64 0 WATER", "block 0 64 7 LAVA", "block 0 64 8 WATER",
                "spawn ZOMBIE 3 64 0", "f Alex");
        assertEquals(Material.AIR, server.getWorld().getType(2, 64, 0));
        assertEquals(Material.AIR, server.getWorld().getType(0, 64, 7));
        assertEquals(Material.WATER, server.getWorld().getType(0, 64, 8));
        // One tick later, the zombie at x 3 is being pulled back toward the player, so its x
        // velocity is negative.
        play("wait 1");
        assertEquals(-1, Math.signum(mob("zombie1").getVelocity().getX()));
        // Eight ticks after that, it has lost 18 of its 20 health and is thrown up at 1.8.
        play("wait 8");
        assertEquals(2, mob("zombie1").getHealth(), 1e-9);
        assertEquals(1.8, mob("zombie1").getVelocity().getY(), 1e-9);
        assertPrinted("[to Alex] VACUUM PUNCH! (5s cooldown)");
    }

    @Test
    void vacuumPunchAgainWithinFiveSecondsIsRefused() {
        play("join Alex", "/grandregent give Alex", "f Alex", "f Alex");
        assertPrinted("[to Alex] Vacuum Punch on cooldown: ");
    }

    @Test
    void aquamanRefillsAirUnderwaterAndResistsFireNearLava() {
        play("join Alex", "/grandregent give Alex", "block 0 65 0 WATER", "block 1 66 0 LAVA");
        Player alex = player("Alex");
        // Air is set low first so the move visibly refills it to 300, with water above the head
        // and lava one block to the side.
        alex.setRemainingAir(10);
        play("move Alex 0 64 0");
        assertEquals(300, alex.getRemainingAir());
        assertEquals(2, alex.getActivePotionEffects().stream().map(PotionEffect::getType)
                .filter(t -> t == PotionEffectType.WATER_BREATHING || t == PotionEffectType.FIRE_RESISTANCE).count());
    }
}
