/*
 * Grants and revokes stage-based combat attributes and flight for a player. applyPowers reads the
 * player's stage from the plugin's immortal manager and passes it to applyForStage, which first
 * calls removePowers and then runs one per-stage method, so the result depends only on the new
 * stage and never on earlier ones. Each stage writes its modifiers under fixed namespaced keys
 * through addMod, and removePowers deletes those same keys by name along with two rejuvenation
 * keys. getFlySpeed and getFlySprintSpeed expose the same per-stage fly-speed tables to other
 * callers.
 */
package com.talletor.plugin;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;

public class ImmortalPowers {

    // ── Attribute / ability constants ─────────────────────────
    // Low Class (Stage 1)
    private static final double LC_ATTACK_BONUS  = 6.0;
    /**
     * This is a total multiplier. Callers pass it minus 1.0 because MULTIPLY_SCALAR_1 multiplies
     * by (1 + amount): 1.25 becomes 0.25, which gives base × 1.25.
     */
    private static final double LC_SPEED_MULT    = 1.25;
    /**
     * Bukkit fly speeds range from -1 to 1, and 0.1 is the vanilla default that removePowers
     * restores.
     */
    private static final float  LC_FLY_SPEED     = 0.12f;
    /**
     * The sprint values are only returned by getFlySprintSpeed. This class never applies them
     * itself.
     */
    private static final float  LC_FLY_SPRINT    = 0.22f;

    // High Class (Stage 2-4)
    private static final double HC_ATTACK_BONUS  = 9.0;
    /**
     * Stages 2, 3 and 4 all share these values, and their apply methods differ only in the
     * messages they send.
     */
    private static final double HC_SPEED_MULT    = 1.6;
    private static final float  HC_FLY_SPEED     = 0.18f;
    private static final float  HC_FLY_SPRINT    = 0.30f;

    // Grand Regent (Stage 5)
    private static final double GR_ATTACK_BONUS  = 14.0;
    private static final double GR_SPEED_MULT    = 1.75;
    private static final float  GR_FLY_SPEED     = 0.22f;
    private static final float  GR_FLY_SPRINT    = 0.38f;

    // ── Apply based on current stage ─────────────────────────
    public static void applyPowers(Player player) {
        // Any int is accepted here, because applyForStage treats unknown stages as stage 0.
        int stage = TalletorPlugin.getInstance().getImmortalManager().getRejuvStage(player.getUniqueId());
        applyForStage(player, stage);
    }

    public static void applyForStage(Player player, int stage) {
        // Stripping first makes a downgrade work. For example, going from stage 5 to stage 1
        // removes the +60 health modifier and clamps health before the stage 1 modifiers are
        // added.
        removePowers(player);
        // This is sent on every call, including fallback cases, and shows the raw number. A stage
        // of 7 prints "Rejuvenation 7" but applies stage 0.
        player.sendMessage("§6§lThe Immortal §r— Rejuvenation " + stage);

        switch (stage) {
            case 0 -> applyStage0(player);
            case 1 -> applyStage1(player);
            case 2 -> applyStage2(player);
            case 3 -> applyStage3(player);
            case 4 -> applyStage4(player);
            case 5 -> applyStage5(player);
            // Negative stages and stages above 5 end up mortal, exactly like stage 0.
            default -> applyStage0(player);
        }
    }

    // ── Stage 0 — mortal, death-protected only ────────────────
    private static void applyStage0(Player player) {
        // Stage 0 adds no modifiers or flight. These lines only inform the player, and nothing
        // here implements the protection.
        player.sendMessage("§7You are mortal... for now. You have death protection.");
        player.sendMessage("§7Upon death you will rejuvenate.");
    }

    // ── Stage 1 — Low Class ───────────────────────────────────
    private static void applyStage1(Player player) {
        // Worked values for stage 1: speed goes to base × 1.25, attack gets +6, and knockback gets
        // +1.5. There is no max-health modifier at this stage.
        addMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed",      LC_SPEED_MULT    - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack",      LC_ATTACK_BONUS,       AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback",  1.5,  AttributeModifier.Operation.ADD_NUMBER);
        // Flight is allowed but not started, and the speed is set to 0.12.
        player.setAllowFlight(true);
        player.setFlySpeed(LC_FLY_SPEED);
        player.sendMessage("§7F = Dash (3s cooldown)  |  Sneak+Click = Grab");
    }

    // ── Stage 2 — High Class ──────────────────────────────────
    private static void applyStage2(Player player) {
        addMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed",      HC_SPEED_MULT    - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack",      HC_ATTACK_BONUS,       AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback",  1.5,  AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:immortal_health",     20.0,  AttributeModifier.Operation.ADD_NUMBER);
        player.setAllowFlight(true);
        player.setFlySpeed(HC_FLY_SPEED);
        // Health is set after the max-health modifier, so the player starts full at the raised
        // cap. With the default base of 20, that is 20 + 20 = 40.
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null) player.setHealth(maxAttr.getValue());
        player.sendMessage("§7F = Dash (2s cooldown, 30 dmg)  |  Sneak+Click = Grab");
        player.sendMessage("§7Flight now destroys blocks. Launch + Impact unlocked.");
    }

    // ── Stage 3 ───────────────────────────────────────────────
    private static void applyStage3(Player player) {
        addMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed",      HC_SPEED_MULT    - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack",      HC_ATTACK_BONUS,       AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback",  1.5,  AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:immortal_health",     20.0,  AttributeModifier.Operation.ADD_NUMBER);
        player.setAllowFlight(true);
        player.setFlySpeed(HC_FLY_SPEED);
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null) player.setHealth(maxAttr.getValue());
        player.sendMessage("§7F = Dash (1.5s cooldown, 30 dmg)  |  Sneak+Click = Grab");
    }

    // ── Stage 4 ───────────────────────────────────────────────
    private static void applyStage4(Player player) {
        addMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed",      HC_SPEED_MULT    - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack",      HC_ATTACK_BONUS,       AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback",  1.5,  AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:immortal_health",     20.0,  AttributeModifier.Operation.ADD_NUMBER);
        player.setAllowFlight(true);
        player.setFlySpeed(HC_FLY_SPEED);
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null) player.setHealth(maxAttr.getValue());
        player.sendMessage("§7F = Dash (1s cooldown, 30 dmg)  |  Sneak+Click = Grab");
    }

    // ── Stage 5 — Grand Regent ────────────────────────────────
    private static void applyStage5(Player player) {
        // Grand Regent values: 1.75 - 1.0 = 0.75, so speed is base × 1.75, attack gets +14, and
        // knockback gets +2.5. Max health gets +60, so a default base of 20 becomes 80.
        addMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed",      GR_SPEED_MULT    - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
        addMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack",      GR_ATTACK_BONUS,       AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback",  2.5,  AttributeModifier.Operation.ADD_NUMBER);
        addMod(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:immortal_health",     60.0,  AttributeModifier.Operation.ADD_NUMBER);
        player.setAllowFlight(true);
        player.setFlySpeed(GR_FLY_SPEED);
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null) player.setHealth(maxAttr.getValue());
        player.sendMessage("§7F = Dash (no cooldown, 40 dmg)  |  Sneak+Click = Grab");
        player.sendMessage("§7Flight deals damage. 3 hearts/3s regen.");
    }

    // ── Remove all Immortal powers ────────────────────────────
    public static void removePowers(Player player) {
        // Removal matches by key string, so these must equal the keys passed to addMod exactly. A
        // mismatch would leave that modifier on the player.
        removeMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_speed");
        removeMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_attack");
        removeMod(player, Attribute.GENERIC_ATTACK_KNOCKBACK, "talletor:immortal_knockback");
        removeMod(player, Attribute.GENERIC_MAX_HEALTH,       "talletor:immortal_health");

        // Also remove the rejuvenation modifiers
        removeMod(player, Attribute.GENERIC_ATTACK_DAMAGE,    "talletor:immortal_rejuv_attack");
        removeMod(player, Attribute.GENERIC_MOVEMENT_SPEED,   "talletor:immortal_rejuv_speed");

        // Flight is revoked only in survival and adventure, so creative and spectator players keep
        // it. The fly speed is reset in every mode.
        if (player.getGameMode() == GameMode.SURVIVAL
                || player.getGameMode() == GameMode.ADVENTURE) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        player.setFlySpeed(0.1f);

        // Dropping the health modifier can leave current health above the new cap, for example 80
        // against a cap of 20, so health is clamped down to the cap.
        AttributeInstance maxAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxAttr != null && player.getHealth() > maxAttr.getValue())
            player.setHealth(maxAttr.getValue());
    }

    // ── Helpers ───────────────────────────────────────────────
    static void addMod(Player player, Attribute attr, String key, double amount,
                       AttributeModifier.Operation op) {
        // If the player lacks the attribute, the call does nothing.
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        NamespacedKey namespacedKey = NamespacedKey.fromString(key);
        // Any modifier already on this key is removed first, so calling addMod again with the same
        // key replaces the amount instead of adding a second modifier.
        AttributeModifier existing = instance.getModifier(namespacedKey);
        if (existing != null) instance.removeModifier(existing);
        instance.addModifier(new AttributeModifier(namespacedKey, amount, op));
    }

    /**
     * This is a no-op when the attribute or the keyed modifier is absent, so removePowers can run
     * on a player who never had powers.
     */
    static void removeMod(Player player, Attribute attr, String key) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        NamespacedKey namespacedKey = NamespacedKey.fromString(key);
        AttributeModifier mod = instance.getModifier(namespacedKey);
        if (mod != null) instance.removeModifier(mod);
    }

    // ── Flight speed getters ──────────────────────────────────
    public static float getFlySpeed(int stage) {
        // The default of 0.1 matches the reset in removePowers, and it covers stage 0 and stages
        // out of range.
        return switch (stage) {
            case 1 -> LC_FLY_SPEED;
            case 2, 3, 4 -> HC_FLY_SPEED;
            case 5 -> GR_FLY_SPEED;
            default -> 0.1f;
        };
    }

    /**
     * Outside stages 1–5, the sprint speed equals the normal default fly speed, so there is no
     * boost.
     */
    public static float getFlySprintSpeed(int stage) {
        return switch (stage) {
            case 1 -> LC_FLY_SPRINT;
            case 2, 3, 4 -> HC_FLY_SPRINT;
            case 5 -> GR_FLY_SPRINT;
            default -> 0.1f;
        };
    }
}
