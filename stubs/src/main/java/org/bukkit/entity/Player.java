// Stand-in for Paper's org.bukkit.entity.Player: a connected player; what it receives goes to the console as "[NAME] text".
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Paper's Player is an interface, but here it is a concrete class built straight from a name,
 * location and output sink.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {

    private final String name;
    private final Consumer<String> out;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile boolean playedBefore;
    private volatile Player killer;
    private volatile long noDamageUntil;
    private volatile double health = 20.0;

    public Player(UUID uniqueId, String name, Location location, Consumer<String> out) {
        super(uniqueId, location);
        this.name = name;
        this.out = out;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    /**
     * Only the online flag counts here, unlike Paper, where a dead player is also not valid.
     */
    @Override public boolean isValid() { return online; }

    public void setOnline(boolean online) { this.online = online; }
    public void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public double getHealth() { return health; }
    /**
     * Any value is stored here, unlike Bukkit, which throws IllegalArgumentException for health
     * below zero or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    /**
     * Food level and experience level are fixed at 20 and 0 here, whatever happens to the player.
     */
    public int getFoodLevel() { return 20; }
    public int getLevel() { return 0; }
    /** Counts down in real time, a tick being 50 ms. */
    public int getNoDamageTicks() { return (int) Math.max(0, (noDamageUntil - System.currentTimeMillis()) / 50); }
    public void setNoDamageTicks(int ticks) { this.noDamageUntil = System.currentTimeMillis() + ticks * 50L; }

    /** Grants (true) or denies (false) a node, as a permissions plug-in would. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public Map<String, Boolean> getPermissionAttachments() {
        return permissions;
    }

    @Override
    public boolean hasPermission(String node) {
        return Bukkit.getPluginManager().hasPermission(this, node);
    }

    /** Everything this player was sent, as plain text, oldest first. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void deliver(String line) {
        received.add(line);
        out.accept("[" + name + "] " + line);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void sendMessage(Component message) {
        deliver(plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        deliver("(action bar) " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        deliver("(title) " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // A renderer's work: dropped.
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        // A renderer's work: dropped.
    }

    public void updateInventory() {
        // The client would be resent its inventory; there is no client here.
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }
}
