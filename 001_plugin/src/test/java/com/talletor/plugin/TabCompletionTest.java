/*
 * Checks tab completion for the five commands: sub-commands first, then online player names, then
 * the allowed Immortal stages.
 */
package com.talletor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TabCompletionTest extends PluginTest {

    @Test
    void theFiveCommandsCompleteSubCommandsThenPlayers() {
        play("join Alex", "join Bo");
        Player alex = player("Alex");
        assertEquals(List.of("give"), server.tabComplete(alex, "talletor g"));
        // The typed "b" matches Bo, so player matching ignores case.
        assertEquals(List.of("Bo"), server.tabComplete(alex, "talletor give b"));
        assertEquals(List.of("remove"), server.tabComplete(alex, "redrush r"));
        assertEquals(List.of("status"), server.tabComplete(alex, "highclass s"));
        // An empty prefix lists every online player.
        assertEquals(List.of("Alex", "Bo"), server.tabComplete(alex, "grandregent give "));
        assertEquals(List.of("setstage", "status"), server.tabComplete(alex, "immortal s"));
        // Only the four accepted stages are offered.
        assertEquals(List.of("0", "1", "2", "5"), server.tabComplete(alex, "immortal setstage Alex "));
    }
}
