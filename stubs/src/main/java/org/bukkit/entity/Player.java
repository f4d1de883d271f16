package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for the Paper API and the server: an online player. What the player sees or hears prints as a line. */
public class Player extends LivingEntity implements CommandSender {

    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean allowFlight, flying, sneaking, sprinting;
    private float flySpeed = 0.1f;
    private int level;

    public Player(Server server, String name, Location location, boolean op) {
        super(server, EntityType.PLAYER, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.op = op;
    }

    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    /**
     * Fixed at SURVIVAL here; Paper reports the player's actual game mode.
     */
    public GameMode getGameMode() { return GameMode.SURVIVAL; }
    public PlayerInventory getInventory() { return inventory; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isFlying() { return flying; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float speed) { flySpeed = speed; }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    /** Flying only happens while flight is allowed. */
    public void setFlying(boolean value) {
        flying = value && allowFlight;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + message);
    }

    /**
     * The fade and stay timings are ignored here.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[title " + getName() + "] " + title + " | " + subtitle);
    }

    public void sendActionBar(Component message) {
        server.print("[actionbar " + getName() + "] " + (message instanceof TextComponent t ? t.content() : message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound to " + getName() + "] " + sound + " at " + location);
    }
}
