// Stand-in for Paper's org.bukkit.entity.Entity: something with an id and a place in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final UUID uniqueId;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private final List<Entity> passengers = new ArrayList<>();
    private volatile Location location;
    private volatile boolean removed;
    private String customName;

    public Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public int getEntityId() { return entityId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public EntityScheduler getScheduler() { return scheduler; }
    public List<Entity> getPassengers() { return passengers; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    /**
     * Visibility follows whether a name is set, whereas in Paper it is a separate flag that starts
     * false.
     */
    public boolean isCustomNameVisible() { return customName != null; }

    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        removed = true;
    }

    /**
     * Always succeeds, even once removed, whereas Paper's teleport returns false for a removed
     * entity.
     */
    public boolean teleport(Location target) {
        this.location = target.clone();
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    /** Entities of this world inside the box around this one, itself left out. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        Location here = location;
        for (Entity e : here.getWorld().getEntities()) {
            Location l = e.location;
            if (e != this && Math.abs(l.getX() - here.getX()) <= x && Math.abs(l.getY() - here.getY()) <= y && Math.abs(l.getZ() - here.getZ()) <= z) {
                near.add(e);
            }
        }
        return near;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " #" + entityId;
    }
}
