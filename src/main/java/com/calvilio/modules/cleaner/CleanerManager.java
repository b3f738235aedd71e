/*
 * Runs the automatic lag cleaner. A once-per-second async countdown kept in remainingSeconds
 * broadcasts configured warnings, and when it reaches zero it calls runClean and starts again.
 * runClean reads its filter flags from the cleaner config and then removes matching entities,
 * either in one synchronous sweep of every world or, on Folia, in one entity-scheduled scan around
 * each online player. Each candidate passes through shouldClean, which applies the exclusions and
 * the per-type flags. The counts of removed items and other entities go to notifyCleanComplete,
 * which fires CleanerTriggerEvent, broadcasts the result and logs it; manual commands reuse
 * runClean with manual set to true.
 */
package com.calvilio.modules.cleaner;

import com.calvilio.CalviLioPlugin;
import com.calvilio.api.events.CleanerTriggerEvent;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Boss;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Evoker;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Item;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Stray;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vex;
import org.bukkit.entity.Vindicator;
import org.bukkit.entity.Witch;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zombie;

/**
 * Coordinates all scheduling, items detection, Folia-safe eviction sweeps, warnings, and
 * progress reports for the Automated Lag Cleaner.
 */
public class CleanerManager {

    private final CalviLioPlugin plugin;
    /**
     * Atomic because the async timer writes it while getRemainingSeconds may be read from other
     * threads; the 300 stays only until startAutoCleaner sets the configured interval, and remains
     * if auto-clean is off.
     */
    private final AtomicInteger remainingSeconds = new AtomicInteger(300); // default 5 mins
    /**
     * Set once the countdown timer is scheduled, so later calls to startAutoCleaner return early
     * instead of scheduling a second timer that would double the countdown speed.
     */
    private boolean taskRunning = false;

    public CleanerManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        // Starting the timer here means the countdown begins as soon as the manager is built,
        // subject to the config checks in startAutoCleaner.
        startAutoCleaner();
    }

    /**
     * Start or restart the automated cleaner timer loop.
     */
    public void startAutoCleaner() {
        // Both the module switch and settings.auto-clean-enabled must be on for a timer to be
        // scheduled; with only auto-clean off, manual sweeps through runClean still work.
        if (!plugin.getConfigManager().isModuleEnabled("cleaner")) return;
        if (!plugin.getConfigManager().getCleaner().getBoolean("settings.auto-clean-enabled", true)) {
            return;
        }

        if (taskRunning) return;
        taskRunning = true;

        // The interval is read once here and captured by the timer lambda, so later config edits
        // do not change the reset value of an already running timer.
        int interval = plugin.getConfigManager().getCleaner().getInt("settings.interval-seconds", 300);
        remainingSeconds.set(interval);

        // Run a timer repeating asynchronously every second to count down to the next sweep
        SchedulerUtils.runTimerAsync(task -> {
            // While the module is disabled the tick returns before decrementing, so the countdown
            // pauses rather than resets.
            if (!plugin.getConfigManager().isModuleEnabled("cleaner")) return;
            
            // The timer runs every 20 ticks, one second at the normal tick rate. With an interval
            // of 300, the first tick gives 299 and the 300th tick gives 0, which triggers runClean
            // and resets the count to 300.
            int sec = remainingSeconds.decrementAndGet();
            if (sec <= 0) {
                runClean(false);
                remainingSeconds.set(interval);
            } else {
                // Check warning time list
                List<Integer> warnings = plugin.getConfigManager().getCleaner().getConfig().getIntegerList("settings.warning-times");
                // Warnings fire only on an exact match with the remaining seconds; for example, a
                // list of 60 and 10 broadcasts at those two ticks, and a zero entry never warns
                // because the zero tick takes the sweep branch.
                if (warnings != null && warnings.contains(sec)) {
                    broadcastWarning(sec);
                }
            }
        }, 20L, 20L);
    }

    public int getRemainingSeconds() {
        return remainingSeconds.get();
    }

    public void broadcastWarning(int seconds) {
        if (!plugin.getConfigManager().isModuleEnabled("cleaner")) return;
        Map<String, String> ph = new HashMap<>();
        ph.put("seconds", String.valueOf(seconds));
        // The chat text comes from the messages config and receives the seconds through the
        // placeholder map.
        String chatMsg = plugin.getConfigManager().getMessages().getString("cleaner.warning-broadcast");
        // The action bar embeds the seconds by string concatenation, and the component is parsed
        // once and then reused for every player.
        Component actionComp = MessageUtils.parse("<gradient:#FFA500:#FF4500><bold>LAG CLEANER</bold></gradient> <dark_gray>»</dark_gray> <gray>Clearing items in <yellow>" + seconds + "s</yellow>!");

        for (Player p : Bukkit.getOnlinePlayers()) {
            MessageUtils.sendRaw(p, chatMsg, ph);
            p.sendActionBar(actionComp);
            SoundUtils.playClick(p);
        }
    }

    /**
     * Executes a safe sweep of all server entities.
     *
     * @param manual Whether the call originated manually via command.
     */
    public void runClean(boolean manual) {
        // A disabled module blocks both automatic and manual sweeps, and only manual calls log the
        // reason.
        if (!plugin.getConfigManager().isModuleEnabled("cleaner")) {
            if (manual) {
                plugin.getLogger().warning("Cannot run manual cleaner sweep because cleaner module is disabled in cleaner.yml!");
            }
            return;
        }
        
        // Settings are read once per sweep and captured by the sweep tasks below; items, XP,
        // arrows, snowballs and eggs default to on, and both mob categories default to off.
        boolean cleanItems = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-items", true);
        boolean cleanXp = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-xp-orbs", true);
        boolean cleanArrows = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-arrows", true);
        boolean cleanSnowballs = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-snowballs", true);
        boolean cleanEggs = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-eggs", true);
        boolean cleanHostiles = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-hostile-mobs", false);
        boolean cleanPassives = plugin.getConfigManager().getCleaner().getBoolean("settings.clean-passive-mobs", false);
        List<String> whitelisted = plugin.getConfigManager().getCleaner().getStringList("settings.whitelisted-items");

        if (SchedulerUtils.isFolia()) {
            // Folia: schedule region specific actions for each player's area safely
            AtomicInteger itemsRemoved = new AtomicInteger(0);
            AtomicInteger entitiesRemoved = new AtomicInteger(0);
            // Shared across the player tasks so an entity within range of two players is removed
            // and counted once; it is synchronized because Folia can run those tasks on different
            // region threads.
            Set<UUID> cleanedEntities = Collections.synchronizedSet(new HashSet<>());

            for (Player p : Bukkit.getOnlinePlayers()) {
                SchedulerUtils.runEntitySync(p, () -> {
                    int localItems = 0;
                    int localEntities = 0;
                    // Only a 64-block box in each direction around each player is scanned, so on
                    // Folia entities far from every online player are left alone, and with no
                    // players online nothing is removed.
                    for (Entity e : p.getNearbyEntities(64, 64, 64)) {
                        if (cleanedEntities.contains(e.getUniqueId())) continue;
                        if (shouldClean(e, cleanItems, cleanXp, cleanArrows, cleanSnowballs, cleanEggs, cleanHostiles, cleanPassives, whitelisted)) {
                            cleanedEntities.add(e.getUniqueId());
                            e.remove();
                            if (e instanceof Item) localItems++;
                            else localEntities++;
                        }
                    }
                    // The totals are read by the delayed notification 10 ticks later, so any
                    // player task that has not run by then is missing from the reported counts.
                    if (localItems > 0) itemsRemoved.addAndGet(localItems);
                    if (localEntities > 0) entitiesRemoved.addAndGet(localEntities);
                });
            }

            // Delay notification broadcast by half a second in async thread to allow entity cleanup tasks to run
            SchedulerUtils.runAsyncDelayed(() -> notifyCleanComplete(itemsRemoved.get(), entitiesRemoved.get(), manual), 10L);
        } else {
            // Standard Paper/Spigot single global sweep
            SchedulerUtils.runSync(() -> {
                int itemsRemoved = 0;
                int entitiesRemoved = 0;
                // Runs on the main thread over every loaded entity in all worlds, and the report
                // is sent from the same task, so its counts are complete.
                for (World world : Bukkit.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        if (shouldClean(entity, cleanItems, cleanXp, cleanArrows, cleanSnowballs, cleanEggs, cleanHostiles, cleanPassives, whitelisted)) {
                            entity.remove();
                            if (entity instanceof Item) itemsRemoved++;
                            else entitiesRemoved++;
                        }
                    }
                }
                notifyCleanComplete(itemsRemoved, entitiesRemoved, manual);
            });
        }
    }

    private boolean shouldClean(Entity entity, boolean cleanItems, boolean cleanXp, boolean cleanArrows, boolean cleanSnowballs, boolean cleanEggs, boolean cleanHostiles, boolean cleanPassives, List<String> whitelisted) {
        // Players are never removed, and isValid skips entities that are already removed or dead.
        if (entity == null || !entity.isValid() || entity instanceof Player) return false;

        // Exclude named and passenger-carrying entities
        if (entity.getCustomName() != null || entity.isCustomNameVisible() || !entity.getPassengers().isEmpty()) {
            // Any custom name, even a hidden one, or any passenger protects the entity from every
            // category below.
            return false;
        }

        // With cleanItems off, an item falls through to the checks below and ends at false,
        // because an Item matches none of them.
        if (entity instanceof Item && cleanItems) {
            Item item = (Item) entity;
            String matName = item.getItemStack().getType().name();
            // Whitelist entries must equal the Material enum name exactly, for example
            // DIAMOND_SWORD, because contains is case-sensitive; a null list protects nothing.
            return whitelisted == null || !whitelisted.contains(matName);
        }

        if (entity instanceof ExperienceOrb && cleanXp) return true;
        if (entity instanceof Arrow && cleanArrows) return true;
        if (entity instanceof Snowball && cleanSnowballs) return true;
        if (entity instanceof Egg && cleanEggs) return true;

        // Hostile mobs, excluding bosses
        if (cleanHostiles && isStandardHostileMob(entity) && !(entity instanceof Boss)) {
            return true;
        }
        // Passive animals, excluding tamed ones
        if (cleanPassives && entity instanceof Animals) {
            // Tamed animals such as a tamed wolf are kept, while untamed Tameable animals and all
            // other Animals are removed.
            if (entity instanceof Tameable && ((Tameable)entity).isTamed()) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void notifyCleanComplete(int itemsRemoved, int entitiesRemoved, boolean manual) {
        // The event fires before any message so listeners get the same counts that are broadcast;
        // on Folia this method runs from the delayed async task.
        Bukkit.getPluginManager().callEvent(new CleanerTriggerEvent(itemsRemoved, entitiesRemoved, manual));
        
        Map<String, String> ph = new HashMap<>();
        ph.put("items", String.valueOf(itemsRemoved));
        ph.put("entities", String.valueOf(entitiesRemoved));
        String bcast = plugin.getConfigManager().getMessages().getString("cleaner.cleared-broadcast");

        for (Player p : Bukkit.getOnlinePlayers()) {
            MessageUtils.sendRaw(p, bcast, ph);
            ParticleUtils.spawnTeleportComplete(p);
            SoundUtils.playSuccess(p);
        }

        plugin.getLogger().info("✔ Lag Cleaner swept " + itemsRemoved + " items and " + entitiesRemoved + " entities!");
    }

    /**
     * Checks whether the entity is one of the standard hostile mob types.
     */
    private boolean isStandardHostileMob(Entity e) {
        if (e == null) return false;
        // Membership is by instanceof only, so subtypes of these interfaces also match; the caller
        // applies the Boss exclusion separately.
        return e instanceof Zombie ||
               e instanceof Skeleton ||
               e instanceof Creeper ||
               e instanceof Spider ||
               e instanceof CaveSpider ||
               e instanceof WitherSkeleton ||
               e instanceof Stray ||
               e instanceof Husk ||
               e instanceof Drowned ||
               e instanceof Enderman ||
               e instanceof Witch ||
               e instanceof Slime ||
               e instanceof Phantom ||
               e instanceof Silverfish ||
               e instanceof MagmaCube ||
               e instanceof Blaze ||
               e instanceof Ghast ||
               e instanceof Guardian ||
               e instanceof Pillager ||
               e instanceof Vindicator ||
               e instanceof Evoker ||
               e instanceof Ravager ||
               e instanceof Vex;
    }
}
