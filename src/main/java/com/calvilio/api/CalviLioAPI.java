/*
 * Declares what other plugins can ask CalviLio: teleport-request permission, team name, and kill
 * and death counts, all as futures, plus an immediate fast-crystal check for a player.
 */
package com.calvilio.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Public CalviLio API exposed to other plugins.
 */
public interface CalviLioAPI {

    CompletableFuture<Boolean> isTpaAllowed(UUID playerId);

    CompletableFuture<String> getPlayerTeam(UUID playerId);

    CompletableFuture<Integer> getPlayerKills(UUID playerId);

    CompletableFuture<Integer> getPlayerDeaths(UUID playerId);

    boolean isFastCrystalActive(Player player);

}
