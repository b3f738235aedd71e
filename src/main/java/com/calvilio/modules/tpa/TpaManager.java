/*
 * Keeps at most one outgoing teleport request per sender in activeRequests, keyed by sender UUID,
 * plus a reverse index from each target to the senders who asked it, in the order they asked.
 * sendRequest runs its checks and fires a cancellable event. It then records the request in both
 * maps, and either accepts it at once (auto-accept) or tells the target. Accepting, denying,
 * cancelling, the expiry sweep and the lookup methods all remove entries from both maps. An
 * accepted request teleports the moving player at once or after a per-second countdown, which
 * stops if that player moves or either player leaves.
 */
package com.calvilio.modules.tpa;

import com.calvilio.CalviLioPlugin;
import com.calvilio.api.events.TpaRequestEvent;
import com.calvilio.modules.settings.UserSettings;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages active teleport requests, their expiry, and the countdown before a
 * teleport, which is cancelled if the teleporting player moves.
 */
public class TpaManager {

    /**
     * Holds the prefix, config, messages and settings manager that every method here reads.
     */
    private final CalviLioPlugin plugin;
    /**
     * One entry per sender, so a new put for the same sender would replace the old request;
     * sendRequest refuses one while the old request is still live.
     */
    private final Map<UUID, TpaRequest> activeRequests = new ConcurrentHashMap<>();
    
    // Map of target UUID -> list of sender UUIDs who have sent requests to this target
    private final Map<UUID, List<UUID>> targetToSenders = new ConcurrentHashMap<>();

    /**
     * The sweep starts with the manager, so expiry runs for as long as this instance lives.
     */
    public TpaManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
        startExpiryTask();
    }

    /**
     * Asynchronous background task checking every second whether any requests have timed out.
     */
    private void startExpiryTask() {
        // Runs off the main thread; only the map removal is handed back to the main thread below.
        SchedulerUtils.runTimerAsync(task -> {
            // Check if TPA module is enabled in tpa.yml
            if (!plugin.getConfigManager().isModuleEnabled("tpa")) {
                // While the module is off, nothing expires here, so stale requests stay until the
                // module is re-enabled or a lookup method removes them.
                return;
            }
            // A ConcurrentHashMap iterator is weakly consistent, so it.remove() works while other
            // threads put or remove entries, without a ConcurrentModificationException.
            Iterator<Map.Entry<UUID, TpaRequest>> it = activeRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, TpaRequest> entry = it.next();
                TpaRequest req = entry.getValue();
                if (req.isExpired()) {
                    it.remove();
                    // Both maps have to be kept in step; a sender left in targetToSenders with no
                    // active request would be skipped again on later lookups. Its lists are plain
                    // ArrayLists changed on the main thread, so the removal is handed there.
                    SchedulerUtils.runSync(() -> removeSenderFromTargetMap(req.getSenderUuid(), req.getTargetUuid()));

                    // Both players are looked up again because either may have logged out since
                    // the request was made; a missing one shows as "Unknown" in the other's
                    // message.
                    Player sender = Bukkit.getPlayer(req.getSenderUuid());
                    Player target = Bukkit.getPlayer(req.getTargetUuid());

                    // Both parties get the same configured expiry message, but only the sender
                    // hears the error sound.
                    if (sender != null && sender.isOnline()) {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("sender", sender.getName());
                        ph.put("target", target != null ? target.getName() : "Unknown");
                        MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-expired"), ph);
                        SoundUtils.playError(sender);
                    }
                    if (target != null && target.isOnline()) {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("sender", sender != null ? sender.getName() : "Unknown");
                        ph.put("target", target.getName());
                        MessageUtils.send(target, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-expired"), ph);
                    }
                }
            }
        }, 20L, 20L);
    }

    /**
     * Checks if a sender currently has an active request out.
     */
    public boolean hasPendingRequest(UUID senderUuid) {
        // Also cleans up lazily: an expired entry found here is removed from both maps and
        // reported as no pending request.
        TpaRequest req = activeRequests.get(senderUuid);
        if (req != null && !req.isExpired()) {
            return true;
        }
        if (req != null && req.isExpired()) {
            activeRequests.remove(senderUuid);
            removeSenderFromTargetMap(req.getSenderUuid(), req.getTargetUuid());
        }
        return false;
    }

    /**
     * Returns the raw entry, which may already be expired or null; no cleanup happens here.
     */
    public TpaRequest getPendingRequestFromSender(UUID senderUuid) {
        return activeRequests.get(senderUuid);
    }

    /**
     * Walks the senders newest first, because sendRequest appends to the end. Example: [A, B, C]
     * where C has expired and B is live removes C from both structures and returns B. A sender
     * with no entry at all is skipped and left in the list.
     */
    public TpaRequest getLatestRequestToTarget(UUID targetUuid) {
        List<UUID> senders = targetToSenders.get(targetUuid);
        if (senders == null || senders.isEmpty()) {
            return null;
        }
        for (int i = senders.size() - 1; i >= 0; i--) {
            UUID senderUuid = senders.get(i);
            TpaRequest req = activeRequests.get(senderUuid);
            if (req != null && !req.isExpired()) {
                return req;
            } else if (req != null) {
                // Request expired, clean it up
                activeRequests.remove(senderUuid);
                // Removing by index while counting down leaves the indices still to visit
                // unchanged.
                senders.remove(i);
            }
        }
        return null;
    }

    /**
     * Collects every live request to the target in the order they were sent, and cleans up the
     * rest along the way.
     */
    public List<TpaRequest> getAllRequestsToTarget(UUID targetUuid) {
        List<TpaRequest> result = new ArrayList<>();
        List<UUID> senders = targetToSenders.get(targetUuid);
        if (senders == null) {
            return result;
        }
        // Iterates over a copy, because removeSenderFromTargetMap changes the live list and may
        // drop it from the map.
        for (UUID senderUuid : new ArrayList<>(senders)) {
            TpaRequest req = activeRequests.get(senderUuid);
            if (req != null && !req.isExpired()) {
                result.add(req);
            } else {
                // Unlike getLatestRequestToTarget, a sender with no entry at all is also dropped
                // from the target's list here.
                activeRequests.remove(senderUuid);
                removeSenderFromTargetMap(senderUuid, targetUuid);
            }
        }
        return result;
    }

    /**
     * Dispatches a TPA Request from sender to target.
     */
    public boolean sendRequest(Player sender, Player target, boolean isTpaHere) {
        // Global check if TPA module is enabled in tpa.yml
        if (!plugin.getConfigManager().isModuleEnabled("tpa")) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>The <yellow><bold>TPA</bold></yellow> module is currently <red><bold>DISABLED</bold></red> in <white>tpa.yml</white>!", null);
            return false;
        }
        // Can't request if sender already has a request out. The expiry sweep may remove the entry
        // just after hasPendingRequest looked, so an entry gone by now counts as none.
        TpaRequest existing = hasPendingRequest(sender.getUniqueId()) ? activeRequests.get(sender.getUniqueId()) : null;
        // An entry removed by the sweep between the check and the get gives null, which counts as
        // no request.
        if (existing != null) {
            Player existingTarget = Bukkit.getPlayer(existing.getTargetUuid());
            Map<String, String> ph = new HashMap<>();
            ph.put("target", existingTarget != null ? existingTarget.getName() : "Unknown");
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.pending-request-exists"), ph);
            SoundUtils.playError(sender);
            return false;
        }

        // Cannot teleport to self
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>You cannot teleport to yourself!", null);
            SoundUtils.playError(sender);
            return false;
        }

        // Master toggle & specific incoming toggle check
        UserSettings targetSettings = plugin.getSettingsManager().getSettings(target.getUniqueId());
        // Needs the master toggle and the direction-specific incoming toggle both on. Example:
        // master on and /tpahere incoming off with isTpaHere true gives false.
        boolean allowed = targetSettings.isTpaToggle() && (isTpaHere ? targetSettings.isTpahereIncoming() : targetSettings.isTpaIncoming());
        if (!allowed && !sender.hasPermission("calvilio.bypass.tpatoggle") && !sender.hasPermission("calvilio.*")) {
            Map<String, String> ph = new HashMap<>();
            ph.put("target", target.getName());
            // The dedicated /tpahere message is shown only when that specific toggle is off. A
            // master toggle that is off, or plain /tpa incoming that is off, gets the configured
            // message.
            if (isTpaHere && !targetSettings.isTpahereIncoming()) {
                MessageUtils.send(sender, plugin.getPrefix(), "<red>✖ <gray>Player <yellow>" + target.getName() + "</yellow> has incoming <white>/tpahere</white> requests toggled <red><bold>OFF</bold></red>.", null);
            } else {
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.tpa-disabled-target"), ph);
            }
            SoundUtils.playError(sender);
            return false;
        }

        // API Hook Event
        TpaRequestEvent event = new TpaRequestEvent(sender, target, isTpaHere);
        // The event fires before anything is recorded, so a cancelling listener leaves no state
        // behind.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }

        // Register request
        long expirySeconds = plugin.getConfigManager().getTpa().getInt("settings.timeout-seconds", 60);
        TpaRequest request = new TpaRequest(sender.getUniqueId(), target.getUniqueId(), isTpaHere, expirySeconds);
        // Both maps are updated together. The sender goes to the end of the target's list, which
        // makes it the newest for getLatestRequestToTarget.
        activeRequests.put(sender.getUniqueId(), request);
        targetToSenders.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>()).add(sender.getUniqueId());

        // Notify sender
        Map<String, String> senderPh = new HashMap<>();
        senderPh.put("target", target.getName());
        senderPh.put("timeout", String.valueOf(expirySeconds));
        MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-sent"), senderPh);
        SoundUtils.playSuccess(sender);

        // Check auto-accept
        if (targetSettings.isAutoAccept()) {
            MessageUtils.send(sender, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✦</gradient> <gray><yellow>" + target.getName() + "</yellow> has Auto-Accept toggled ON!", null);
            acceptRequest(request);
            return true;
        }

        // Notify target
        Map<String, String> targetPh = new HashMap<>();
        targetPh.put("sender", sender.getName());
        MessageUtils.sendRaw(target, plugin.getConfigManager().getMessages().getString("tpa.request-received"), targetPh);
        SoundUtils.playTpaReceived(target);

        return true;
    }

    /**
     * Accept an incoming TP Request.
     */
    public void acceptRequest(TpaRequest request) {
        // Only a request still present goes on, so a second accept, or an accept after a deny,
        // cancel or expiry sweep, does nothing.
        if (request == null || !activeRequests.containsKey(request.getSenderUuid())) {
            return;
        }
        // Removed before the online check, so a request whose partner went offline is still used
        // up.
        activeRequests.remove(request.getSenderUuid());
        removeSenderFromTargetMap(request.getSenderUuid(), request.getTargetUuid());

        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        Player target = Bukkit.getPlayer(request.getTargetUuid());

        if (sender == null || !sender.isOnline() || target == null || !target.isOnline()) {
            if (target != null && target.isOnline()) {
                MessageUtils.send(target, plugin.getPrefix(), "<red>✖ <gray>The player who sent the request is no longer online.", null);
                SoundUtils.playError(target);
            }
            return;
        }

        // Countdown length; the bypass permission skips it
        int countdown = plugin.getConfigManager().getTpa().getInt("settings.countdown-seconds", 3);
        if (sender.hasPermission("calvilio.bypass.cooldown") || sender.hasPermission("calvilio.*")) {
            countdown = 0;
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("countdown", String.valueOf(countdown));
        ph.put("sender", sender.getName());
        ph.put("target", target.getName());

        MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-accepted"), ph);
        MessageUtils.send(target, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-accepted"), ph);
        SoundUtils.playSuccess(target);

        // Immediate teleport or countdown first
        if (countdown <= 0) {
            executeTeleport(request, sender, target);
        } else {
            startCountdownAndTeleport(request, sender, target, countdown);
        }
    }

    /**
     * Decline an incoming request.
     */
    public void denyRequest(TpaRequest request) {
        // Same guard as acceptRequest, so deny and accept cannot both act on one request.
        if (request == null || !activeRequests.containsKey(request.getSenderUuid())) {
            return;
        }
        activeRequests.remove(request.getSenderUuid());
        removeSenderFromTargetMap(request.getSenderUuid(), request.getTargetUuid());

        Player sender = Bukkit.getPlayer(request.getSenderUuid());
        Player target = Bukkit.getPlayer(request.getTargetUuid());

        Map<String, String> ph = new HashMap<>();
        ph.put("sender", sender != null ? sender.getName() : "Unknown");
        ph.put("target", target != null ? target.getName() : "Unknown");

        if (sender != null && sender.isOnline()) {
            MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-declined"), ph);
            SoundUtils.playError(sender);
        }
        if (target != null && target.isOnline()) {
            // Unlike the placeholder fallback "Unknown", this text falls back to "Player" when the
            // sender is offline.
            MessageUtils.send(target, plugin.getPrefix(), "<red>✖ <gray>You declined the teleport request from <yellow>" + (sender != null ? sender.getName() : "Player") + "</yellow>.", null);
            SoundUtils.playError(target);
        }
    }

    /**
     * Cancel an outgoing request.
     */
    public void cancelRequest(UUID senderUuid) {
        // remove both looks up and takes the entry in one step. Null means nothing was outgoing,
        // which leads to the no-pending message below.
        TpaRequest request = activeRequests.remove(senderUuid);
        if (request != null) {
            removeSenderFromTargetMap(senderUuid, request.getTargetUuid());
            Player sender = Bukkit.getPlayer(senderUuid);
            Player target = Bukkit.getPlayer(request.getTargetUuid());

            Map<String, String> ph = new HashMap<>();
            ph.put("target", target != null ? target.getName() : "Unknown");

            if (sender != null && sender.isOnline()) {
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.request-cancelled"), ph);
                SoundUtils.playError(sender);
            }
            if (target != null && target.isOnline()) {
                MessageUtils.send(target, plugin.getPrefix(), "<yellow>⚠ <gray>Teleport request from <yellow>" + (sender != null ? sender.getName() : "Player") + "</yellow> was cancelled.", null);
            }
        } else {
            Player sender = Bukkit.getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                MessageUtils.send(sender, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.no-pending-requests"), null);
            }
        }
    }

    /**
     * Runs the per-second countdown, then teleports unless the player moved or someone went offline.
     */
    private void startCountdownAndTeleport(TpaRequest req, Player sender, Player target, int initialSeconds) {
        // With /tpahere the target moves to the sender; otherwise the sender moves. Only the
        // moving player's position is watched.
        Player teleportingPlayer = req.isTpaHere() ? target : sender;
        // The snapshot is cloned, so later checks compare against the position at the moment of
        // acceptance.
        org.bukkit.Location initialLocation = teleportingPlayer.getLocation().clone();

        // First tick runs on the teleporting player's entity scheduler
        SchedulerUtils.runEntitySync(teleportingPlayer, new Runnable() {
            // The counter lives in the anonymous Runnable, so rescheduling this same instance
            // carries the count forward.
            int remaining = initialSeconds;

            @Override
            public void run() {
                // If a needed player is offline, the chain stops quietly, with no message and no
                // further scheduling.
                if (!teleportingPlayer.isOnline() || (req.isTpaHere() ? !sender.isOnline() : !target.isOnline())) {
                    return;
                }

                // Cancel if the squared distance moved exceeds 1.5
                if (initialLocation.getWorld() != teleportingPlayer.getWorld() || initialLocation.distanceSquared(teleportingPlayer.getLocation()) > 1.5) {
                    MessageUtils.send(teleportingPlayer, plugin.getPrefix(), "<red>✖ <gray>Teleportation cancelled because you moved!", null);
                    SoundUtils.playError(teleportingPlayer);
                    return;
                }

                // Example with initialSeconds 3: the runs see 3, 2 and 1 and play effects, then
                // the run at 0 teleports, so there are four runs and three one-second waits.
                if (remaining <= 0) {
                    executeTeleport(req, sender, target);
                } else {
                    // Visual effects
                    ParticleUtils.spawnTeleportStart(teleportingPlayer);
                    SoundUtils.playTeleportStart(teleportingPlayer);

                    remaining--;
                    // Each later tick waits 20 ticks and then runs, like the first, on the
                    // teleporting player's entity scheduler.
                    SchedulerUtils.runAsyncDelayed(() -> SchedulerUtils.runEntitySync(teleportingPlayer, this), 20L);
                }
            }
        });
    }

    /**
     * Executes the teleport on the player's entity scheduler context.
     */
    private void executeTeleport(TpaRequest req, Player sender, Player target) {
        // The roles mirror startCountdownAndTeleport: /tpahere moves the target to the sender, and
        // plain /tpa moves the sender to the target.
        Player toTeleport = req.isTpaHere() ? target : sender;
        Player destinationPlayer = req.isTpaHere() ? sender : target;

        // Checked again because this can run after a countdown.
        if (!toTeleport.isOnline() || !destinationPlayer.isOnline()) {
            return;
        }

        // The destination is fixed now, so if the destination player walks away during the async
        // teleport, the mover lands at the captured spot.
        org.bukkit.Location dest = destinationPlayer.getLocation().clone();
        SchedulerUtils.runEntitySync(toTeleport, () -> {
            // teleportAsync completes with false when the teleport does not happen, and that leads
            // to the chunk-failure message.
            toTeleport.teleportAsync(dest).thenAccept(success -> {
                if (success) {
                    ParticleUtils.spawnTeleportComplete(toTeleport);
                    SoundUtils.playSuccess(toTeleport);
                    MessageUtils.send(toTeleport, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("tpa.teleporting-now"), null);
                    MessageUtils.send(destinationPlayer, plugin.getPrefix(), "<gradient:#00FFAA:#0088FF>✔</gradient> <yellow>" + toTeleport.getName() + "</yellow> <gray>has teleported to your location.", null);
                } else {
                    MessageUtils.send(toTeleport, plugin.getPrefix(), "<red>✖ <gray>Teleportation failed! Could not load destination chunk.", null);
                }
            });
        });
    }

    /**
     * Removes the first occurrence of the sender and drops the target's list once it is empty, so
     * no empty lists are left in the map.
     */
    private void removeSenderFromTargetMap(UUID senderUuid, UUID targetUuid) {
        List<UUID> senders = targetToSenders.get(targetUuid);
        if (senders != null) {
            senders.remove(senderUuid);
            if (senders.isEmpty()) {
                targetToSenders.remove(targetUuid);
            }
        }
    }
}
