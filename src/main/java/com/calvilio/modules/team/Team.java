package com.calvilio.modules.team;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * A team with its members and their roles. The name keeps the case it was created with; TeamManager
 * and TeamDao key teams by the lower-cased form.
 */
public class Team {

    private final String name;
    /**
     * Final with no setter, while the members map holds roles separately; the two can only
     * disagree if the leader's entry is changed or removed through the map.
     */
    private final UUID leaderUuid;
    private double balance;
    /**
     * Starts false, so on a new team TeamListener cancels hits between members until /team pvp
     * turns it on.
     */
    private boolean friendlyFire;
    private Location homeLocation;
    /**
     * Concurrent because broadcasts walk it from the async chat thread and saves from the async
     * pool while commands change it on the main thread.
     */
    private final Map<UUID, TeamRole> members = new ConcurrentHashMap<>();

    /**
     * The leader becomes a member with the LEADER role right away, so a new team is never empty
     * and role checks find the leader.
     */
    public Team(String name, UUID leaderUuid) {
        this.name = name;
        this.leaderUuid = leaderUuid;
        this.members.put(leaderUuid, TeamRole.LEADER);
    }

    public String getName() {
        return name;
    }

    public UUID getLeaderUuid() {
        return leaderUuid;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isFriendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    /**
     * Null while no home is set.
     */
    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    /**
     * The live map, not a copy: changes made through it are changes to the team.
     */
    public Map<UUID, TeamRole> getMembers() {
        return members;
    }

    /**
     * Adds a member or overwrites an existing member's role; promote and demote rely on the
     * overwrite.
     */
    public void addMember(UUID uuid, TeamRole role) {
        // ConcurrentHashMap accepts no null keys or values, so a null uuid or role throws
        // NullPointerException instead of being stored.
        members.put(uuid, role);
    }

    /**
     * The same put as addMember, under the name TeamDao uses while rebuilding a team from stored
     * rows.
     */
    public void addMemberQuietly(UUID uuid, TeamRole role) {
        members.put(uuid, role);
    }

    /**
     * Removing the leader's UUID takes them out of the map but leaves leaderUuid as it was.
     */
    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    /**
     * Null for a player who is not a member.
     */
    public TeamRole getRole(UUID uuid) {
        return members.get(uuid);
    }

    /**
     * Gives the same answer as getRole(uuid) != null, because the map can never hold a null role.
     */
    public boolean isMember(UUID uuid) {
        return members.containsKey(uuid);
    }
}
