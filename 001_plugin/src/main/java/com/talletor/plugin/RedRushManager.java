/*
 * Keeps in-memory Red Rush state keyed by UUID: membership, slow-time flags, a saved flying flag,
 * cooldown and debounce expiry times in epoch milliseconds, and grabber-to-victim links. It also
 * runs the grab ability. triggerGrab either releases the current grab or links the nearest living
 * entity within 6 blocks. It then starts a per-tick tether task that keeps teleporting the victim
 * in front of the grabber. The tether stops when the link changes, the grabber leaves, the victim
 * dies or the gap passes 20 blocks. releaseGrab clears the link, starts the 8 s cooldown and
 * restores flight for flying classes.
 */
package com.talletor.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class RedRushManager {

    private final Set<UUID> redRushPlayers  = new HashSet<>();
    private final Set<UUID> slowTimeActive  = new HashSet<>();
    /**
     * Values are expiry timestamps. Entries are never removed; once the time has passed they
     * simply read as not on cooldown.
     */
    private final Map<UUID, Long> slowTimeCooldowns = new HashMap<>();
    private final Map<UUID, Long> grabCooldowns     = new HashMap<>();

    // Was flying before slow time (to restore on deactivation)
    private final Set<UUID> wasFlying = new HashSet<>();

    // Grab state: grabber UUID -> grabbed entity UUID
    private final Map<UUID, UUID> grabLinks = new HashMap<>();

    public boolean isRedRush(UUID uuid)  { return redRushPlayers.contains(uuid); }
    public void addRedRush(UUID uuid)    { redRushPlayers.add(uuid); }
    public void removeRedRush(UUID uuid) { redRushPlayers.remove(uuid); }
    /**
     * Returns the live set itself, so callers see later additions and removals.
     */
    public Set<UUID> getRedRushPlayers() { return redRushPlayers; }

    public boolean isSlowTimeActive(UUID uuid)   { return slowTimeActive.contains(uuid); }
    public void setSlowTimeActive(UUID uuid)      { slowTimeActive.add(uuid); }
    public void clearSlowTime(UUID uuid)          { slowTimeActive.remove(uuid); }

    /**
     * Only a true value is stored, as membership. A false removes the entry so an old true cannot
     * survive.
     */
    public void setWasFlying(UUID uuid, boolean f) { if (f) wasFlying.add(uuid); else wasFlying.remove(uuid); }
    public boolean getWasFlying(UUID uuid)          { return wasFlying.contains(uuid); }

    public boolean isSlowTimeCooldown(UUID uuid) {
        Long exp = slowTimeCooldowns.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }
    /**
     * Integer division floors the result: 2,900 ms left gives 2. A player under 1 s from expiry
     * sees 0 while still on cooldown. Math.max stops negative values after expiry.
     */
    public long getSlowTimeCooldownSeconds(UUID uuid) {
        Long exp = slowTimeCooldowns.get(uuid);
        if (exp == null) return 0;
        return Math.max(0, (exp - System.currentTimeMillis()) / 1000);
    }
    /**
     * The 1000L makes the multiplication long, so large second counts cannot overflow int. For
     * example, 30 gives now + 30,000 ms.
     */
    public void startSlowTimeCooldown(UUID uuid, int seconds) {
        slowTimeCooldowns.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean hasGrab(UUID grabber) { return grabLinks.containsKey(grabber); }
    public UUID getGrabbed(UUID grabber) { return grabLinks.get(grabber); }
    /**
     * A second call for the same grabber replaces the earlier victim.
     */
    public void setGrab(UUID grabber, UUID victim) { grabLinks.put(grabber, victim); }
    public void clearGrab(UUID grabber) { grabLinks.remove(grabber); }

    // Short debounce against double-triggering
    private final Map<UUID, Long> grabTriggerDebounce = new HashMap<>();
    public boolean isGrabDebounce(UUID uuid) {
        Long exp = grabTriggerDebounce.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }
    public void setGrabDebounce(UUID uuid) {
        // An 800 ms window shared by triggerGrab and the listener's tick stepping.
        grabTriggerDebounce.put(uuid, System.currentTimeMillis() + 800L);
    }

    public boolean isGrabCooldown(UUID uuid) {
        Long exp = grabCooldowns.get(uuid);
        return exp != null && System.currentTimeMillis() < exp;
    }
    /**
     * Same flooring as getSlowTimeCooldownSeconds.
     */
    public long getGrabCooldownSeconds(UUID uuid) {
        Long exp = grabCooldowns.get(uuid);
        if (exp == null) return 0;
        return Math.max(0, (exp - System.currentTimeMillis()) / 1000);
    }
    public void startGrabCooldown(UUID uuid, int seconds) {
        grabCooldowns.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }

    // ---- Grab logic ----

    public void triggerGrab(Player grabber, JavaPlugin plugin) {
        UUID id = grabber.getUniqueId();
        // The debounce is checked before the release test, so a second press within 0.8 s neither
        // releases nor grabs.
        if (isGrabDebounce(id)) return;
        setGrabDebounce(id);

        if (hasGrab(id)) { releaseGrab(grabber); return; }

        // Grab cooldown does not apply to Red Rush
        boolean isRedRush = TalletorPlugin.getInstance().getRedRushManager().isRedRush(id);
        if (!isRedRush && isGrabCooldown(id)) {
            grabber.sendMessage("§cGrab on cooldown: §f" + getGrabCooldownSeconds(id) + "s remaining.");
            return;
        }

        // A null result means no living entity was within 6 blocks; nothing is linked and no
        // tether starts.
        LivingEntity target = getNearestLivingEntity(grabber, 6.0);
        if (target == null) { grabber.sendMessage("§cNo one close enough to grab."); return; }

        setGrab(id, target.getUniqueId());

        // Disable flight on grabbed players
        if (target instanceof Player tp) {
            if (tp.isFlying()) tp.setFlying(false);
            tp.setAllowFlight(false);
        }

        // A mob's name comes from its type: ZOMBIE_VILLAGER becomes "zombie villager", then
        // "Zombie villager".
        String targetName = target instanceof Player p ? p.getName() : capitalise(target.getType().name().toLowerCase().replace('_', ' '));
        grabber.sendMessage("§6§lGrabbed §f" + targetName + "§6! Sneak + Left Click again to release.");
        if (target instanceof Player tp)
            tp.sendMessage("§c§lYou've been grabbed by §f" + grabber.getName() + "§c!");

        grabber.getWorld().playSound(grabber.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 1f, 1.8f);
        startGrabTether(grabber, target, plugin);
    }

    public void releaseGrab(Player grabber) {
        UUID id = grabber.getUniqueId();
        UUID victimId = getGrabbed(id);
        clearGrab(id);
        // The 8 s cooldown starts even when no link existed.
        startGrabCooldown(id, 8);

        TalletorPlugin talletorPlugin = TalletorPlugin.getInstance();

        // Restore the grabber's allow-flight if their class can fly
        boolean isFlyer = talletorPlugin.isTalletor(id)
                || talletorPlugin.getHighClassManager().isHighClass(id)
                || talletorPlugin.getGrandRegentManager().isGrandRegent(id);
        // Only allowFlight is restored; the grabber is not put back into flight.
        if (isFlyer) grabber.setAllowFlight(true);

        grabber.sendMessage("§7Released grab. §cCooldown: §f8s.");

        // getPlayer returns null for a mob's UUID, so grabbed mobs get no message and no flight
        // change. Victims also count immortals as flyers.
        if (victimId != null) {
            Player victim = grabber.getServer().getPlayer(victimId);
            if (victim != null && victim.isOnline()) {
                boolean victimFlyer = talletorPlugin.isTalletor(victimId)
                        || talletorPlugin.getHighClassManager().isHighClass(victimId)
                        || talletorPlugin.getGrandRegentManager().isGrandRegent(victimId)
                        || talletorPlugin.getImmortalManager().isImmortal(victimId);
                if (victimFlyer) victim.setAllowFlight(true);
                victim.sendMessage("§aYou've been released!");
            }
        }
        grabber.getWorld().playSound(grabber.getLocation(), Sound.ENTITY_IRON_GOLEM_STEP, 0.7f, 1.5f);
    }

    /**
     * Runs every tick from the first one. Each exit path calls cancel, so the task stops itself
     * instead of relying on an outside handle.
     */
    private void startGrabTether(Player grabber, LivingEntity victim, JavaPlugin plugin) {
        UUID grabberId = grabber.getUniqueId();
        UUID victimId  = victim.getUniqueId();

        new BukkitRunnable() {
            @Override public void run() {
                Player gr = plugin.getServer().getPlayer(grabberId);
                // If the grabber logs off, the link is cleared without a cooldown, and a
                // flying-class victim gets allowFlight back.
                if (gr == null || !gr.isOnline()) {
                    clearGrab(grabberId);
                    TalletorPlugin talletorPlugin = TalletorPlugin.getInstance();
                    if (victim instanceof Player tp && tp.isOnline() && (talletorPlugin.isTalletor(victimId)
                            || talletorPlugin.getHighClassManager().isHighClass(victimId)
                            || talletorPlugin.getGrandRegentManager().isGrandRegent(victimId)
                            || talletorPlugin.getImmortalManager().isImmortal(victimId))) tp.setAllowFlight(true);
                    cancel(); return;
                }
                // An older tether stops once releaseGrab has cleared the link or the link now
                // names another victim. No second release runs.
                if (!hasGrab(grabberId) || !getGrabbed(grabberId).equals(victimId)) { cancel(); return; }

                // The search covers only the grabber's world, so a victim in another world reads
                // as null and the grab is released.
                LivingEntity vi = (LivingEntity) gr.getWorld().getEntities().stream()
                        .filter(e -> e.getUniqueId().equals(victimId)).findFirst().orElse(null);
                if (vi == null || vi.isDead()) { releaseGrab(gr); cancel(); return; }

                double dist = gr.getLocation().distance(vi.getLocation());
                if (dist > 20.0) { releaseGrab(gr); cancel(); return; }

                // Position 1.5 blocks in front of the grabber, at the grabber's height
                Location pullTarget = gr.getLocation().clone().add(
                        gr.getLocation().getDirection().clone().multiply(1.5));
                pullTarget.setY(gr.getLocation().getY());

                // Teleport victim exactly to grabber's side
                pullTarget.setYaw(vi.getLocation().getYaw());
                pullTarget.setPitch(vi.getLocation().getPitch());
                vi.teleport(pullTarget);
                // Zero out velocity — grabbed entities don't drift
                vi.setVelocity(new Vector(0, 0, 0));

                // Spawn flame particles along the tether line every 2 ticks
                if (Bukkit.getCurrentTick() % 2 == 0) {
                    Location from = gr.getLocation().add(0, 1, 0);
                    Location to   = vi.getLocation().add(0, 1, 0);
                    double tetherDist = from.distance(to);
                    if (tetherDist < 0.1) return;
                    // Particles are 0.8 blocks apart starting at the grabber. A gap of 1.5 draws
                    // two, at 0 and 0.8.
                    Vector step = to.toVector().subtract(from.toVector()).normalize().multiply(0.8);
                    Location curr = from.clone();
                    double walked = 0;
                    while (walked < tetherDist) {
                        gr.getWorld().spawnParticle(Particle.FLAME, curr, 1, 0, 0, 0, 0);
                        curr.add(step);
                        walked += 0.8;
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L); // every tick for smooth pull
    }

    /**
     * The box query is then filtered by true distance, so box corners beyond maxDist are dropped.
     * The strict less-than also excludes an entity exactly at maxDist. Other players and armor
     * stands count as living entities.
     */
    private LivingEntity getNearestLivingEntity(Player from, double maxDist) {
        LivingEntity nearest = null;
        double nearestDist = maxDist;
        for (Entity entity : from.getWorld().getNearbyEntities(from.getLocation(), maxDist, maxDist, maxDist)) {
            if (!(entity instanceof LivingEntity le) || entity.equals(from)) continue;
            double d = from.getLocation().distance(entity.getLocation());
            if (d < nearestDist) { nearestDist = d; nearest = le; }
        }
        return nearest;
    }

    private String capitalise(String s) {
        // Null or empty input is returned unchanged.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- Item creators ----

    public static ItemStack makeSlowTimeItem() {
        // Adding Unbreaking with the level restriction ignored, then hiding enchantments, gives
        // the item the enchanted glint without showing any enchantment text.
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lSlow Time §7[F Key]");
        meta.setLore(List.of("§7Slows everyone around you for 10 seconds.", "§7Cooldown: 30 seconds."));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack makeGrabItem() {
        // Built the same way as the slow-time item, on a chain.
        ItemStack item = new ItemStack(Material.CHAIN);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6§lGrab §7[Sneak + Left Click]");
        meta.setLore(List.of("§7Grab the nearest entity and drag them with you.", "§7Cooldown: 8 seconds after release."));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }
}
