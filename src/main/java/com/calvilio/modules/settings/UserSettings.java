package com.calvilio.modules.settings;

import java.util.UUID;

/**
 * A player's preferences and stats, one row of calvilio_users. A fresh instance carries the same
 * values as the table's column defaults, so a player with no row and a player whose optional
 * columns failed to read (UserDao) behave alike.
 */
public class UserSettings {

    /**
     * Final because the UUID identifies the row, while the username has a setter because it can
     * differ from one login to the next.
     */
    private final UUID uuid;
    private String username;

    // Toggles: all on except fast crystal and auto accept, matching DatabaseMigration.
    private boolean tpaToggle = true;
    private boolean tpaIncoming = true;
    private boolean tpahereIncoming = true;
    private boolean fastCrystal = false;
    private boolean sounds = true;
    private boolean particles = true;
    private boolean chatEffects = true;
    private boolean privateMessages = true;
    private boolean scoreboard = true;
    private boolean autoAccept = false;

    private int kills = 0;
    private int deaths = 0;
    private long playtime = 0L; // stored seconds, excluding the current session
    /**
     * Both timestamps stay 0 until a caller sets them, so 0 here means "not set yet" rather than a
     * real time.
     */
    private long firstJoin = 0L; // Unix ms timestamp
    private long lastSeen = 0L; // Unix ms timestamp; set to the join time while the player is online

    /**
     * Only the UUID and name come from the caller; every toggle and stat starts at the field
     * defaults above.
     */
    public UserSettings(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public boolean isTpaToggle() { return tpaToggle; }
    public void setTpaToggle(boolean tpaToggle) { this.tpaToggle = tpaToggle; }

    public boolean isTpaIncoming() { return tpaIncoming; }
    public void setTpaIncoming(boolean tpaIncoming) { this.tpaIncoming = tpaIncoming; }

    public boolean isTpahereIncoming() { return tpahereIncoming; }
    public void setTpahereIncoming(boolean tpahereIncoming) { this.tpahereIncoming = tpahereIncoming; }

    public boolean isFastCrystal() { return fastCrystal; }
    public void setFastCrystal(boolean fastCrystal) { this.fastCrystal = fastCrystal; }

    public boolean isSounds() { return sounds; }
    public void setSounds(boolean sounds) { this.sounds = sounds; }

    public boolean isParticles() { return particles; }
    public void setParticles(boolean particles) { this.particles = particles; }

    public boolean isChatEffects() { return chatEffects; }
    public void setChatEffects(boolean chatEffects) { this.chatEffects = chatEffects; }

    public boolean isPrivateMessages() { return privateMessages; }
    public void setPrivateMessages(boolean privateMessages) { this.privateMessages = privateMessages; }

    public boolean isScoreboard() { return scoreboard; }
    public void setScoreboard(boolean scoreboard) { this.scoreboard = scoreboard; }

    public boolean isAutoAccept() { return autoAccept; }
    public void setAutoAccept(boolean autoAccept) { this.autoAccept = autoAccept; }

    public int getKills() { return kills; }
    public void setKills(int kills) { this.kills = kills; }

    public int getDeaths() { return deaths; }
    public void setDeaths(int deaths) { this.deaths = deaths; }

    /**
     * This is the stored total only; whoever shows a live figure has to add the current session's
     * time.
     */
    public long getPlaytime() { return playtime; }
    public void setPlaytime(long playtime) { this.playtime = playtime; }

    public long getFirstJoin() { return firstJoin; }
    public void setFirstJoin(long firstJoin) { this.firstJoin = firstJoin; }

    public long getLastSeen() { return lastSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    /**
     * Counters only change on the main thread (death events), so a plain increment is enough.
     */
    public void addKill() {
        this.kills++;
    }

    /**
     * Falls under the same main-thread rule as addKill.
     */
    public void addDeath() {
        this.deaths++;
    }
}
