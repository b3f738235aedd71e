// Stand-in for Paper's org.bukkit.World: a flat generated world (bedrock at the bottom, its top block at y=64) with entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {

    public static final int SURFACE_Y = 64;

    private final String name;
    private final Material surface;
    private final Material filler;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name, Material surface, Material filler) {
        this.name = name;
        this.surface = surface;
        this.filler = filler;
    }

    public String getName() { return name; }
    /**
     * Fixed here; Bukkit reports each world's own height limits.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) {
        Material type;
        if (y == getMinHeight()) type = Material.BEDROCK;
        else if (y < getMinHeight() || y > SURFACE_Y) type = Material.AIR;
        else if (y == SURFACE_Y) type = surface;
        else type = filler;
        return new Block(this, x, y, z, type);
    }

    /** The highest non-empty block, as the API documents. */
    public int getHighestBlockYAt(int x, int z) {
        return SURFACE_Y;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(new Chunk());
    }

    /** Every entity of this world, players included, as in Bukkit. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities) {
            if (e.isValid()) all.add(e);
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) all.add(p);
        }
        return all;
    }

    public void addEntity(Entity entity) {
        entities.removeIf(e -> !e.isValid());
        entities.add(entity);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // Dropped exactly at the location; Bukkit adds a small random offset.
        Item drop = new Item(location.clone(), item);
        addEntity(drop);
        return drop;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offX, double offY, double offZ, double extra) {
        // A renderer's work: nothing to show on a console.
    }
}
