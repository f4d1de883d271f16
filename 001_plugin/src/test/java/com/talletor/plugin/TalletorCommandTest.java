/*
 * Checks /talletor from the console and from a player: give, remove, status, list and the bare
 * self-toggle. It also covers the attribute values a Talletor gets and the refusal of give, remove
 * and list to a plain player. Separate messages are expected for an unknown player, an unknown
 * sub-command and a bare console command.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TalletorCommandTest extends PluginTest {

    @Test
    void consoleGiveMakesAnOnlinePlayerATalletor() {
        play("join Alex", "/talletor give Alex");
        Player alex = player("Alex");
        assertTrue(plugin.isTalletor(alex.getUniqueId()));
        assertTrue(alex.getAllowFlight());
        // Talletor values are movement 0.145, attack 7, knockback 1.5 and fly speed 0.12.
        assertEquals(0.145, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertEquals(7, value(alex, Attribute.GENERIC_ATTACK_DAMAGE), 1e-9);
        assertEquals(1.5, value(alex, Attribute.GENERIC_ATTACK_KNOCKBACK), 1e-9);
        // All 1.5 of the knockback comes from the modifier keyed talletor:knockback.
        assertEquals(1.5, alex.getAttribute(Attribute.GENERIC_ATTACK_KNOCKBACK)
                .getModifier(NamespacedKey.fromString("talletor:knockback")).getAmount(), 1e-9);
        assertEquals(0.12f, alex.getFlySpeed());
        assertPrinted("[console] Granted Talletor powers to Alex.");
    }

    @Test
    void selfToggleSwitchesPowersOnAndOff() {
        // A player's bare /talletor turns powers on for that player, and status then reports it to
        // them.
        play("join Alex", "as Alex /talletor", "as Alex /talletor status");
        assertPrinted("[to Alex] Alex is a Talletor.");
        // Running it again turns the powers off, removing flight and returning movement to the
        // base 0.1.
        play("as Alex /talletor");
        Player alex = player("Alex");
        assertFalse(plugin.isTalletor(alex.getUniqueId()));
        assertFalse(alex.getAllowFlight());
        assertEquals(0.1, value(alex, Attribute.GENERIC_MOVEMENT_SPEED), 1e-9);
        assertPrinted("[to Alex] Talletor powers deactivated.");
    }

    @Test
    void listTagsHighClassAndGrandRegent() {
        play("join Alex", "join Bo", "join Cy", "/talletor give Alex", "/highclass give Bo",
                "/grandregent give Cy", "/talletor list");
        // The list is a single console line in which High Class and Grand Regent names carry [HC]
        // and [GR].
        String list = out.stream().filter(l -> l.startsWith("[console] Active Viltrumites: ")).findFirst().orElseThrow();
        assertTrue(list.contains("Alex"));
        assertTrue(list.contains("Bo [HC]"));
        assertTrue(list.contains("Cy [GR]"));
    }

    @Test
    void removeTakesThePowersAway() {
        play("join Alex", "/talletor give Alex", "/talletor remove Alex");
        assertFalse(plugin.isTalletor(player("Alex").getUniqueId()));
        assertPrinted("[to Alex] Your Talletor powers have been removed.");
        // A second remove of the same player is reported rather than ignored.
        play("/talletor remove Alex");
        assertPrinted("[console] Alex is not a Talletor.");
    }

    @Test
    void adminSubCommandsAreRefusedWithoutTalletorAdmin() {
        // Give, remove and list are each refused with "No permission", three lines in all, and the
        // give has no effect.
        play("join Alex", "as Alex /talletor give Alex", "as Alex /talletor remove Alex", "as Alex /talletor list");
        assertEquals(3, count("[to Alex] No permission."));
        assertFalse(plugin.isTalletor(player("Alex").getUniqueId()));
    }

    @Test
    void unknownPlayerAndUnknownSubCommandAreReported() {
        // An offline name, an unknown sub-command and a bare command from the console each get
        // their own message.
        play("/talletor give Zed", "/talletor fly", "/talletor");
        assertPrinted("[console] Player Zed not found or not online.");
        assertPrinted("[console] Usage: /talletor [give|remove|status|list] [player]");
        assertPrinted("[console] Console must specify a sub-command and player name.");
    }
}
