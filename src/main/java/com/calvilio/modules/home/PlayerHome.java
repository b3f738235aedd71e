package com.calvilio.modules.home;

import java.util.UUID;

import org.bukkit.Location;

/**
 * One named personal home. Immutable: setting a home again under the same name builds a new
 * instance, and HomeManager hands in a cloned location so the player's later movement never shifts
 * it.
 */
public class PlayerHome {

    /**
     * A separate key from the name, so two players' homes with the same name never collide.
     */
    private final UUID id;
    private final UUID playerUuid;
    private final String name; // stored lower-cased by HomeManager and PlayerHomeDao
    private final Location location;

    public PlayerHome(UUID id, UUID playerUuid, String name, Location location) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.name = name;
        this.location = location;
    }

    public UUID getId() {
        return id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
