/*
 * Keeps the in-memory registry of teams and handles the team commands: creating, inviting,
 * joining, leaving, disbanding, role changes, kicks, friendly fire, a shared home and a team chat
 * toggle. Two maps carry the core state: teams by lowercased name, and each player's team key.
 * Pending invites and chat-mode players sit beside them. Each change edits the Team object and
 * these maps together, then hands the Team to the DAO for an asynchronous save or delete. It
 * reports back through messages, sounds and team broadcasts.
 */
package com.calvilio.modules.team;

import com.calvilio.CalviLioPlugin;
import com.calvilio.api.events.TeamCreateEvent;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class TeamManager {
    private final CalviLioPlugin plugin;
    /**
     * Teams keyed by lowercased name, so lookups ignore case while each Team keeps the name as
     * typed.
     */
    private final Map<String, Team> teams;
    /**
     * Maps a player to the key of their team in teams; getPlayerTeam resolves through it, and
     * isInTeam tests only this map.
     */
    private final Map<UUID, String> playerToTeam;
    /**
     * One pending invite per player: a newer invite overwrites the older one, and the entry is
     * removed only by a successful join.
     */
    private final Map<UUID, String> pendingInvites;
    /**
     * Players whose chat is in team mode; leaving, kicking and disbanding all drop players from
     * here as well.
     */
    private final Set<UUID> teamChatMode;

    public TeamManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        // Concurrent maps because loadTeams fills them from the load future's callback, which can
        // run on another thread while commands use them.
        this.teams = new ConcurrentHashMap<>();
        this.playerToTeam = new ConcurrentHashMap<>();
        this.pendingInvites = new ConcurrentHashMap<>();
        this.teamChatMode = ConcurrentHashMap.newKeySet();

        // Until the loading future completes, the maps hold only what commands have added since
        // construction.
        loadTeams();
    }

    private void loadTeams() {
        // This callback runs after the DAO future completes. It fills both maps without replacing
        // what was created in memory before it landed, which is newer than what was loaded.
        plugin.getDatabaseManager().getTeamDao().loadAllTeams().thenAccept(loaded -> {
            for (Map.Entry<String, Team> entry : loaded.entrySet()) {
                Team team = entry.getValue();
                teams.putIfAbsent(entry.getKey(), team);
                for (UUID memberUuid : team.getMembers().keySet()) {
                    // A player listed in two loaded teams stays with whichever team was seen
                    // first.
                    playerToTeam.putIfAbsent(memberUuid, entry.getKey());
                }
            }
            // The count is of the merged map, so it includes any teams created before the load
            // finished.
            plugin.getLogger().info("✔ Loaded " + teams.size() + " teams asynchronously from database!");
        });
    }

    public Team getTeam(String name) {
        if (name == null) return null;
        // Keys are lowercase, so "Red_Team" and "red_team" find the same team; a null name gives
        // null rather than an exception.
        return teams.get(name.toLowerCase());
    }

    public Team getPlayerTeam(UUID playerUuid) {
        // Two lookups, player to team key and then key to Team; null if either step finds nothing.
        String teamName = playerToTeam.get(playerUuid);
        if (teamName == null) return null;
        return teams.get(teamName);
    }

    public boolean isInTeam(UUID playerUuid) {
        // Membership is judged from playerToTeam alone, not from any Team's member list.
        return playerToTeam.containsKey(playerUuid);
    }

    public boolean isTeamChatActive(UUID playerUuid) {
        return teamChatMode.contains(playerUuid);
    }

    public void toggleTeamChat(Player player) {
        if (!isInTeam(player.getUniqueId())) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            SoundUtils.playError(player);
            return;
        }
        // Flips the flag: the player is removed if present and added otherwise, and the
        // confirmation names the new state.
        if (teamChatMode.contains(player.getUniqueId())) {
            teamChatMode.remove(player.getUniqueId());
            MessageUtils.send(player, plugin.getPrefix(), "<gray>Team Chat mode: <red><bold>OFF</bold></red>", null);
        } else {
            teamChatMode.add(player.getUniqueId());
            MessageUtils.send(player, plugin.getPrefix(), "<gray>Team Chat mode: <green><bold>ON</bold></green>", null);
        }
        SoundUtils.playClick(player);
    }

    public boolean createTeam(Player leader, String teamName) {
        // Checks run in order and stop at the first failure: existing membership, name shape, name
        // taken, funds, then the event. None of them changes state, so a rejected attempt leaves
        // nothing behind.
        if (isInTeam(leader.getUniqueId())) {
            Team existing = getPlayerTeam(leader.getUniqueId());
            Map<String, String> ph = new HashMap<>();
            // The placeholder falls back to "Unknown" when playerToTeam points at a key with no
            // Team behind it.
            ph.put("team", existing != null ? existing.getName() : "Unknown");
            MessageUtils.send(leader, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.already-in-team"), ph);
            SoundUtils.playError(leader);
            return false;
        }
        // Both limits are read from the team config on every call.
        int minLen = plugin.getConfigManager().getTeam().getInt("settings.min-name-length", 3);
        int maxLen = plugin.getConfigManager().getTeam().getInt("settings.max-name-length", 16);
        // With the defaults 3 and 16, "ab" is too short, "Red Team" fails the pattern for its
        // space, and "Red_Team" passes.
        if (teamName.length() < minLen || teamName.length() > maxLen || !teamName.matches("^[a-zA-Z0-9_]+$")) {
            MessageUtils.send(leader, plugin.getPrefix(), "<red>✖ <gray>Team name must be alphanumeric and between <yellow>" + minLen + "</yellow> and <yellow>" + maxLen + "</yellow> characters!", null);
            SoundUtils.playError(leader);
            return false;
        }
        // The taken-name check ignores case: "red_team" is refused if "Red_Team" exists.
        if (teams.containsKey(teamName.toLowerCase())) {
            MessageUtils.send(leader, plugin.getPrefix(), "<red>✖ <gray>A team named <yellow>" + teamName + "</yellow> already exists!", null);
            SoundUtils.playError(leader);
            return false;
        }
        // Check cost
        double cost = plugin.getConfigManager().getTeam().getDouble("settings.creation-cost", 0.0);
        // Cost applies only when it is positive and Vault is hooked; without Vault, creation is
        // free whatever the setting. "%,.2f" shows 1500 as 1,500.00.
        if (cost > 0 && plugin.getHookManager().hasVault()) {
            if (!plugin.getHookManager().getVaultHook().hasEnough(leader, cost)) {
                MessageUtils.send(leader, plugin.getPrefix(), "<red>✖ <gray>You need <green>$" + String.format("%,.2f", cost) + "</green> to create a team!", null);
                SoundUtils.playError(leader);
                return false;
            }
        }
        // Listeners may cancel; a cancelled creation returns false with no message from here and
        // nothing charged.
        TeamCreateEvent event = new TeamCreateEvent(leader, teamName);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // The money is taken only once no listener has cancelled the creation.
        if (cost > 0 && plugin.getHookManager().hasVault()) plugin.getHookManager().getVaultHook().withdraw(leader, cost);
        // The Team keeps the typed name, while both maps use the lowercased form as key.
        Team team = new Team(teamName, leader.getUniqueId());
        team.setFriendlyFire(plugin.getConfigManager().getTeam().getBoolean("settings.default-friendly-fire", false));
        // Maps are updated before the asynchronous save is queued, so the team is usable at once,
        // whatever the save's outcome.
        teams.put(teamName.toLowerCase(), team);
        playerToTeam.put(leader.getUniqueId(), teamName.toLowerCase());
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("team", teamName);
        MessageUtils.send(leader, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.created"), ph);
        SoundUtils.playSuccess(leader);
        ParticleUtils.spawnTeleportComplete(leader);
        return true;
    }

    public void invitePlayer(Player inviter, Player target) {
        Team team = getPlayerTeam(inviter.getUniqueId());
        if (team == null) {
            MessageUtils.send(inviter, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            SoundUtils.playError(inviter);
            return;
        }
        TeamRole role = team.getRole(inviter.getUniqueId());
        // Only MEMBER is refused, so Elders, Co-Owners and the Leader may invite.
        if (role == TeamRole.MEMBER) {
            MessageUtils.send(inviter, plugin.getPrefix(), "<red>✖ <gray>Only Elders, Co-Owners, or the Leader can invite new members!", null);
            SoundUtils.playError(inviter);
            return;
        }
        if (isInTeam(target.getUniqueId())) {
            MessageUtils.send(inviter, plugin.getPrefix(), "<red>✖ <gray>Player <yellow>" + target.getName() + "</yellow> is already in a team!", null);
            SoundUtils.playError(inviter);
            return;
        }
        int maxMembers = plugin.getConfigManager().getTeam().getInt("settings.max-members", 10);
        // Full means size at or above the cap: with 10, a team of 10 can't invite. Pending invites
        // aren't counted, so joinTeam checks the cap again.
        if (team.getMembers().size() >= maxMembers) {
            MessageUtils.send(inviter, plugin.getPrefix(), "<red>✖ <gray>Your team is full! (<yellow>" + maxMembers + "</yellow> max)", null);
            SoundUtils.playError(inviter);
            return;
        }
        // Stored lowercase; joinTeam compares it without regard to case anyway.
        pendingInvites.put(target.getUniqueId(), team.getName().toLowerCase());
        Map<String, String> phInviter = new HashMap<>();
        phInviter.put("player", target.getName());
        MessageUtils.send(inviter, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.invited"), phInviter);
        SoundUtils.playSuccess(inviter);

        Map<String, String> phTarget = new HashMap<>();
        phTarget.put("team", team.getName());
        // The target gets the raw invite message, without the prefix the inviter's message
        // carries.
        MessageUtils.sendRaw(target, plugin.getConfigManager().getMessages().getString("team.invite-received"), phTarget);
        SoundUtils.playTpaReceived(target);
    }

    /**
     * Joining needs a pending invite to this team, matched without regard to case. Holders of
     * calvilio.admin.* skip both the invite check and the size limit.
     */
    public void joinTeam(Player player, String teamName) {
        if (isInTeam(player.getUniqueId())) {
            Team existing = getPlayerTeam(player.getUniqueId());
            Map<String, String> ph = new HashMap<>();
            ph.put("team", existing != null ? existing.getName() : "Unknown");
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.already-in-team"), ph);
            SoundUtils.playError(player);
            return;
        }
        Team team = getTeam(teamName);
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Team <yellow>" + teamName + "</yellow> does not exist!", null);
            SoundUtils.playError(player);
            return;
        }
        // With no invite this is null, and equalsIgnoreCase(null) is false, so the player is
        // refused unless they hold the admin node.
        String invitedTeam = pendingInvites.get(player.getUniqueId());
        if (!team.getName().equalsIgnoreCase(invitedTeam) && !player.hasPermission("calvilio.admin.*")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You do not have a pending invitation to join <yellow>" + team.getName() + "</yellow>!", null);
            SoundUtils.playError(player);
            return;
        }
        int maxMembers = plugin.getConfigManager().getTeam().getInt("settings.max-members", 10);
        // Checked again because the team may have filled between the invite and the join.
        if (team.getMembers().size() >= maxMembers && !player.hasPermission("calvilio.admin.*")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Team <yellow>" + team.getName() + "</yellow> is full!", null);
            SoundUtils.playError(player);
            return;
        }
        // The invite is consumed only here, after every check has passed; a refused join keeps it.
        pendingInvites.remove(player.getUniqueId());
        // New members always enter at MEMBER; promotion is a separate step.
        team.addMember(player.getUniqueId(), TeamRole.MEMBER);
        playerToTeam.put(player.getUniqueId(), team.getName().toLowerCase());
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("team", team.getName());
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.joined"), ph);
        SoundUtils.playSuccess(player);
        // The joiner is excluded by UUID, since they already got the personal joined message.
        broadcastToTeam(team, "<gradient:#00FFAA:#0088FF>✦</gradient> <yellow>" + player.getName() + "</yellow> <gray>has joined the team!", player.getUniqueId(), null);
    }

    public void leaveTeam(Player player) {
        Team team = getPlayerTeam(player.getUniqueId());
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            SoundUtils.playError(player);
            return;
        }
        // A Leader may leave only as the last member, in which case the team empties below and is
        // deleted.
        if (team.getLeaderUuid().equals(player.getUniqueId()) && team.getMembers().size() > 1) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>You are the Leader! You must transfer leadership (`/team transfer <player>`) or disband the team (`/team disband`) before leaving.", null);
            SoundUtils.playError(player);
            return;
        }
        // Removed from the Team and both player maps before the broadcast, so the leaver isn't
        // among its recipients.
        team.removeMember(player.getUniqueId());
        playerToTeam.remove(player.getUniqueId());
        teamChatMode.remove(player.getUniqueId());
        // An empty team is dropped from memory and deleted in storage instead of being saved.
        if (team.getMembers().isEmpty()) {
            teams.remove(team.getName().toLowerCase());
            plugin.getDatabaseManager().getTeamDao().deleteTeamAsync(team.getName());
        } else {
            plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
            broadcastToTeam(team, "<yellow>⚠ <yellow>" + player.getName() + "</yellow> <gray>has left the team.", null, null);
        }
        Map<String, String> ph = new HashMap<>();
        ph.put("team", team.getName());
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.left"), ph);
        SoundUtils.playClick(player);
    }

    /**
     * Anyone with calvilio.admin.* can disband the team they themselves belong to. The broadcast
     * goes out before the maps are cleared, while membership is still intact.
     */
    public void disbandTeam(Player player) {
        Team team = getPlayerTeam(player.getUniqueId());
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            SoundUtils.playError(player);
            return;
        }
        if (!team.getLeaderUuid().equals(player.getUniqueId()) && !player.hasPermission("calvilio.admin.*")) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Only the Team Leader can disband the team!", null);
            SoundUtils.playError(player);
            return;
        }
        Map<String, String> ph = new HashMap<>();
        ph.put("team", team.getName());
        broadcastToTeam(team, plugin.getConfigManager().getMessages().getString("team.disbanded"), null, ph);
        // Iterates a copy of the member keys and clears only the player maps; the Team itself is
        // then dropped from teams and deleted by name.
        for (UUID memberUuid : new ArrayList<>(team.getMembers().keySet())) {
            playerToTeam.remove(memberUuid);
            teamChatMode.remove(memberUuid);
        }
        teams.remove(team.getName().toLowerCase());
        plugin.getDatabaseManager().getTeamDao().deleteTeamAsync(team.getName());
    }

    public void promotePlayer(Player actor, Player target) {
        Team team = getPlayerTeam(actor.getUniqueId());
        // A missing team and a target outside it get the same message; these role commands play no
        // sounds.
        if (team == null || !team.isMember(target.getUniqueId())) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>Player not found in your team!", null);
            return;
        }
        TeamRole actorRole = team.getRole(actor.getUniqueId());
        TeamRole targetRole = team.getRole(target.getUniqueId());
        // The Leader may promote anyone, a Co-Owner only a plain Member, and an Elder or Member
        // nobody.
        if (actorRole != TeamRole.LEADER && !(actorRole == TeamRole.CO_OWNER && targetRole == TeamRole.MEMBER)) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>You do not have sufficient hierarchy permissions to promote this player!", null);
            return;
        }
        // One step up: MEMBER to ELDER, ELDER to CO_OWNER. CO_OWNER and LEADER map to null, so
        // nobody becomes LEADER this way, and a Leader promoting themself gets the highest-rank
        // message.
        TeamRole newRole = (targetRole == TeamRole.MEMBER) ? TeamRole.ELDER : (targetRole == TeamRole.ELDER) ? TeamRole.CO_OWNER : null;
        if (newRole == null) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>This player is already at the highest promotable rank (`Co-Owner`)!", null);
            return;
        }
        team.addMember(target.getUniqueId(), newRole);
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("player", target.getName());
        ph.put("role", newRole.getDisplayName());
        broadcastToTeam(team, plugin.getConfigManager().getMessages().getString("team.promoted"), null, ph);
    }

    public void demotePlayer(Player actor, Player target) {
        Team team = getPlayerTeam(actor.getUniqueId());
        if (team == null || !team.isMember(target.getUniqueId())) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>Player not found in your team!", null);
            return;
        }
        TeamRole actorRole = team.getRole(actor.getUniqueId());
        TeamRole targetRole = team.getRole(target.getUniqueId());
        // Only the Leader demotes, unlike promotion, where a Co-Owner may act on Members.
        if (actorRole != TeamRole.LEADER) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>Only the Team Leader can demote members!", null);
            return;
        }
        // One step down: CO_OWNER to ELDER, ELDER to MEMBER. MEMBER and LEADER give null, so the
        // Leader can't be demoted this way.
        TeamRole newRole = (targetRole == TeamRole.CO_OWNER) ? TeamRole.ELDER : (targetRole == TeamRole.ELDER) ? TeamRole.MEMBER : null;
        if (newRole == null) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>This player is already at the lowest rank (`Member`)!", null);
            return;
        }
        team.addMember(target.getUniqueId(), newRole);
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("player", target.getName());
        ph.put("role", newRole.getDisplayName());
        broadcastToTeam(team, plugin.getConfigManager().getMessages().getString("team.demoted"), null, ph);
    }

    public void kickPlayer(Player actor, Player target) {
        Team team = getPlayerTeam(actor.getUniqueId());
        if (team == null || !team.isMember(target.getUniqueId())) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>Player not found in your team!", null);
            return;
        }
        // Self-kick is refused before the role check; leaving goes through leaveTeam, which also
        // guards the Leader.
        if (actor.getUniqueId().equals(target.getUniqueId())) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>You cannot kick yourself! Use `/team leave`.", null);
            return;
        }
        TeamRole actorRole = team.getRole(actor.getUniqueId());
        TeamRole targetRole = team.getRole(target.getUniqueId());
        // canManage needs a strictly higher weight: an Elder (2) can kick a Member (1) but not
        // another Elder, and nobody can kick the Leader (4).
        if (!actorRole.canManage(targetRole)) {
            MessageUtils.send(actor, plugin.getPrefix(), "<red>✖ <gray>You cannot kick a member with an equal or higher role than yours!", null);
            return;
        }
        // The target leaves the Team and both player maps before the broadcast, so only the
        // remaining members see it, and the kicked player gets a direct message instead.
        team.removeMember(target.getUniqueId());
        playerToTeam.remove(target.getUniqueId());
        teamChatMode.remove(target.getUniqueId());
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("player", target.getName());
        broadcastToTeam(team, plugin.getConfigManager().getMessages().getString("team.kicked"), null, ph);
        MessageUtils.send(target, plugin.getPrefix(), "<red>✖ <gray>You have been kicked from team <yellow>" + team.getName() + "</yellow>.", null);
    }

    public void toggleFriendlyFire(Player player) {
        Team team = getPlayerTeam(player.getUniqueId());
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            return;
        }
        TeamRole role = team.getRole(player.getUniqueId());
        // Leader and Co-Owner only; Elders and Members are refused.
        if (role != TeamRole.LEADER && role != TeamRole.CO_OWNER) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Only the Leader or Co-Owner can toggle team friendly fire!", null);
            return;
        }
        // The flip is saved first, and the broadcast shows the new state, ON in green or OFF in
        // red.
        team.setFriendlyFire(!team.isFriendlyFire());
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        Map<String, String> ph = new HashMap<>();
        ph.put("status", team.isFriendlyFire() ? "<green><bold>ON</bold></green>" : "<red><bold>OFF</bold></red>");
        broadcastToTeam(team, plugin.getConfigManager().getMessages().getString("team.pvp-toggled"), null, ph);
    }

    public void setHome(Player player) {
        Team team = getPlayerTeam(player.getUniqueId());
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            return;
        }
        TeamRole role = team.getRole(player.getUniqueId());
        if (role != TeamRole.LEADER && role != TeamRole.CO_OWNER) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Only the Leader or Co-Owner can set the team home!", null);
            return;
        }
        // The home is the player's current spot, stored as a clone rather than the object
        // getLocation returned.
        team.setHomeLocation(player.getLocation().clone());
        plugin.getDatabaseManager().getTeamDao().saveTeamAsync(team);
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.home-set"), null);
        SoundUtils.playSuccess(player);
    }

    public void teleportHome(Player player) {
        Team team = getPlayerTeam(player.getUniqueId());
        if (team == null) {
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.not-in-team"), null);
            return;
        }
        Location home = team.getHomeLocation();
        // A home with no world is treated the same as no home at all.
        if (home == null || home.getWorld() == null) {
            MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Your team has not set a home yet (`/team sethome`)!", null);
            SoundUtils.playError(player);
            return;
        }
        int countdown = plugin.getConfigManager().getTeam().getInt("settings.home-countdown-seconds", 3);
        // Either permission zeroes the countdown, so the teleport starts at once; the message
        // still goes out, with countdown 0.
        if (player.hasPermission("calvilio.bypass.cooldown") || player.hasPermission("calvilio.*")) {
            countdown = 0;
        }
        Map<String, String> ph = new HashMap<>();
        ph.put("countdown", String.valueOf(countdown));
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("team.teleport-home"), ph);
        // Zero or a negative configured value teleports at once; anything above it runs the
        // countdown.
        if (countdown <= 0) {
            executeHomeTeleport(player, home);
        } else {
            startHomeCountdown(player, home, countdown);
        }
    }

    private void startHomeCountdown(Player player, Location target, int initialSeconds) {
        // Snapshot of the starting spot; every tick measures movement against it, not against the
        // previous tick.
        Location initialLoc = player.getLocation().clone();
        // Ticks once per second, cancelling if the player moves away from the starting spot
        SchedulerUtils.runEntitySync(player, new Runnable() {
            // Kept in the anonymous Runnable so it survives each reschedule of this same instance.
            // With 3, the bar shows 3s, 2s and 1s, and the fourth run, about three seconds in,
            // teleports.
            int remaining = initialSeconds;
            @Override
            public void run() {
                // A player who went offline ends the chain silently, since nothing reschedules.
                if (!player.isOnline()) return;
                // The threshold compares squared distance, so 1.5 allows roughly 1.22 blocks of
                // drift. Changing worlds counts as moving.
                if (initialLoc.getWorld() != player.getWorld() || initialLoc.distanceSquared(player.getLocation()) > 1.5) {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Teleportation to Team Home cancelled because you moved!", null);
                    player.sendActionBar(MessageUtils.parse("<red><bold>TELEPORT CANCELLED</bold></red>"));
                    SoundUtils.playError(player);
                    // Returning without rescheduling is what cancels; the task is never stored
                    // anywhere to be cancelled.
                    return;
                }
                if (remaining <= 0) {
                    player.sendActionBar(MessageUtils.parse("<gradient:#FFD700:#FF8C00><bold>TEAM HOME REACHED</bold></gradient>"));
                    // The action bar says the home was reached before the asynchronous teleport
                    // has completed.
                    executeHomeTeleport(player, target);
                } else {
                    Component actionComp = MessageUtils.parse("<gradient:#FFD700:#FF8C00><bold>TEAM HOME</bold></gradient> <dark_gray>»</dark_gray> <gray>Teleporting to Shared Home in <green><bold>" + remaining + "s</bold></green>...");
                    player.sendActionBar(actionComp);
                    ParticleUtils.spawnTeleportStart(player);
                    SoundUtils.playTeleportStart(player);
                    remaining--;
                    // The next tick is scheduled about 20 ticks, or one second, later and runs back
                    // on the player's own scheduler.
                    SchedulerUtils.runAsyncDelayed(() -> SchedulerUtils.runEntitySync(player, this), 20L);
                }
            }
        });
    }

    private void executeHomeTeleport(Player player, Location loc) {
        // The future completes with whether the move worked; effects play only on success, and a
        // failure gives no message.
        player.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                ParticleUtils.spawnTeleportComplete(player);
                SoundUtils.playSuccess(player);
            }
        });
    }

    /**
     * Sends to online members of the Team's own member list; a null ignoreUuid skips nobody, and
     * placeholders may be null.
     */
    public void broadcastToTeam(Team team, String message, UUID ignoreUuid, Map<String, String> placeholders) {
        for (UUID memberUuid : team.getMembers().keySet()) {
            if (ignoreUuid != null && memberUuid.equals(ignoreUuid)) continue;
            Player p = Bukkit.getPlayer(memberUuid);
            // Players who are offline or not found are skipped, so nothing is sent for them.
            if (p != null && p.isOnline()) {
                MessageUtils.send(p, plugin.getPrefix(), message, placeholders);
            }
        }
    }
}
