package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in for the Paper API and the server: blocks (air unless set) and entities; sounds, particles and explosions print as lines. */
public class World {

    private final Server server;
    private final Map<String, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(Server server) {
        this.server = server;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + " " + y + " " + z, Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        Material old = getType(x, y, z);
        if (old == type) return;
        blocks.put(x + " " + y + " " + z, type);
        server.print("[block] " + x + " " + y + " " + z + " " + old + " -> " + type);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities whose position lies within the box of half-sizes dx, dy, dz around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= dx && Math.abs(l.getY() - location.getY()) <= dy
                    && Math.abs(l.getZ() - location.getZ()) <= dz) near.add(e);
        }
        return near;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only prints, ignoring volume and pitch; Bukkit plays the sound to players nearby.
        server.print("[sound] " + sound + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        server.print("[particle] " + particle + " x" + count + " at " + location);
    }

    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
        // Breaks no blocks, sets no fire and harms nothing whatever the flags, and returns true
        // even where Bukkit's would return false for a cancelled explosion.
        server.print("[explosion] power " + power + " at " + location + (breakBlocks ? ", breaks blocks" : ", no block damage"));
        return true;
    }
}
