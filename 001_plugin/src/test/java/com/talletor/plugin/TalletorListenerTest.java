/*
 * Checks Talletor event handling: fall damage is cancelled with a thud unless config turns that
 * off, while other damage is cut. Void, kill and suicide damage are left whole, and hits show
 * effects at the victim. It also covers the sneak-click grab with its reach, hold, release and
 * cooldown, and the tier being applied again on join and respawn.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TalletorListenerTest extends PluginTest {

    @Test
    void fallIsCancelledWithAThudAndOtherDamageIsCut() {
        // A 10-point fall leaves health at 20 and plays the big-fall sound where the player
        // stands.
        play("join Alex", "/talletor give Alex", "damage Alex 10 FALL");
        assertEquals(20, player("Alex").getHealth(), 1e-9);
        assertPrinted("[sound] ENTITY_PLAYER_BIG_FALL at 0.00 64.00 0.00");
        // Ten fire damage costs only 4.5, taking health from 20 to 15.5.
        play("damage Alex 10 FIRE");
        assertEquals(15.5, player("Alex").getHealth(), 1e-9);
    }

    @Test
    void voidKillAndSuicideDamageIsLeftWhole() {
        // 2 + 3 + 4 = 9 is taken in full, taking health from 20 to 11.
        play("join Alex", "/talletor give Alex", "damage Alex 2 VOID", "damage Alex 3 KILL", "damage Alex 4 SUICIDE");
        assertEquals(11, player("Alex").getHealth(), 1e-9);
    }

    @Test
    void fallImmunitySwitchedOffInConfigLetsFallDamageThrough() throws Exception {
        // The flag is turned off in the saved config before the restart so that the reloaded
        // plug-in reads it; the fall is then cut like fire, from 10 to 4.5.
        Path config = root.resolve("plugins/Talletor/config.yml");
        Files.writeString(config, Files.readString(config).replace("fall-damage-immunity: true", "fall-damage-immunity: false"));
        restart();
        play("join Alex", "/talletor give Alex", "damage Alex 10 FALL");
        assertEquals(15.5, player("Alex").getHealth(), 1e-9);
    }

    @Test
    void hitsShowCritParticlesAndAGolemSoundAtTheVictim() {
        // The 5-point hit takes the zombie from 20 to 15, and the effects play one block above its
        // feet at y 64.
        play("join Alex", "/talletor give Alex", "spawn ZOMBIE 2 64 0", "hit Alex zombie1 5");
        assertEquals(15, mob("zombie1").getHealth(), 1e-9);
        assertPrinted("[particle] CRIT x12 at 2.00 65.00 0.00");
        assertPrinted("[sound] ENTITY_IRON_GOLEM_ATTACK at 2.00 65.00 0.00");
    }

    @Test
    void sneakClickGrabsTheNearestAndHoldsItUntilTooFar() {
        // Bo, 3 blocks away, is nearer than the zombie at 5, so Bo is the one grabbed.
        play("join Alex", "join Bo", "/talletor give Alex", "/talletor give Bo", "move Bo 3 64 0", "fly Bo on",
                "spawn ZOMBIE 5 64 0", "sneak Alex on", "click Alex", "wait 2");
        Player bo = player("Bo");
        assertPrinted("[to Alex] Grabbed Bo! Sneak + Left Click again to release.");
        // Bo loses flight while held and is kept 1.5 blocks in front of Alex along z.
        assertFalse(bo.isFlying());
        assertFalse(bo.getAllowFlight());
        assertEquals(1.5, bo.getLocation().getZ(), 1e-9);
        assertEquals(0, bo.getLocation().getX(), 1e-9);
        assertPrinted("[particle] FLAME x1");
        // Moving Alex 30 blocks away releases the grab with an 8-second cooldown and gives Bo
        // flight back; the zombie was never moved.
        play("move Alex 30 64 0", "wait 1");
        assertPrinted("[to Alex] Released grab. Cooldown: 8s.");
        assertTrue(bo.getAllowFlight());
        assertEquals(0, mob("zombie1").getLocation().getZ(), 1e-9);
    }

    @Test
    void aGrabbedFlyerMayFlyAgainOnceTheGrabberLeaves() {
        // When the grabber quits during a grab, the held flyer gets flight back one tick later.
        play("join Alex", "join Bo", "/talletor give Alex", "/talletor give Bo", "sneak Alex on", "click Alex",
                "wait 1", "quit Alex", "wait 1");
        assertTrue(player("Bo").getAllowFlight());
    }

    @Test
    void grabWithNobodyNearIsRefused() {
        // A zombie 7 blocks away is out of grab reach.
        play("join Alex", "/talletor give Alex", "spawn ZOMBIE 7 64 0", "sneak Alex on", "click Alex");
        assertPrinted("[to Alex] No one close enough to grab.");
    }

    @Test
    void grabOnCooldownIsRefusedExceptForRedRush() {
        // Both players get an 8-second grab cooldown set directly; the Talletor is refused, while
        // the Red Rush player can still grab.
        play("join Alex", "join Rr", "/talletor give Alex", "/redrush give Rr", "spawn ZOMBIE 1 64 0",
                "sneak Alex on", "sneak Rr on");
        plugin.getRedRushManager().startGrabCooldown(player("Alex").getUniqueId(), 8);
        plugin.getRedRushManager().startGrabCooldown(player("Rr").getUniqueId(), 8);
        play("click Alex", "click Rr");
        assertPrinted("[to Alex] Grab on cooldown: ");
        assertPrinted("[to Rr] Grabbed ");
    }

    @Test
    void joinAndRespawnApplyTheTierAgain() {
        // After quitting and rejoining, each player is told their powers are still active, and
        // Alex gets flight again.
        play("join Alex", "join Bo", "/redrush give Bo", "/talletor give Alex", "quit Alex", "quit Bo",
                "join Alex", "join Bo", "wait 2");
        assertPrinted("[to Alex] Your Talletor powers are still active.");
        assertPrinted("[to Bo] Your Red Rush powers are still active.");
        assertTrue(player("Alex").getAllowFlight());
        long applied = count("[to Alex] Talletor powers activated.");
        // Respawning adds exactly one more activation message, so the tier is applied again once.
        play("damage Alex 100 KILL", "respawn Alex", "wait 2");
        assertEquals(applied + 1, count("[to Alex] Talletor powers activated."));
    }
}
