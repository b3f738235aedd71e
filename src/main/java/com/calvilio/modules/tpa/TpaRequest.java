package com.calvilio.modules.tpa;

import java.util.UUID;

/**
 * One pending teleport request. Every field is final because the expiry sweep reads requests from
 * an async timer while commands read them on the main thread.
 */
public class TpaRequest {

    private final UUID senderUuid;
    private final UUID targetUuid;
    private final boolean tpaHere;
    private final long expiryTime; // Unix ms timestamp

    /**
     * The expiry is fixed at creation, so a 60-second request made at t=0 expires at t=60000 no
     * matter when it is checked.
     */
    public TpaRequest(UUID senderUuid, UUID targetUuid, boolean isTpaHere, long expirySeconds) {
        this.senderUuid = senderUuid;
        this.targetUuid = targetUuid;
        this.tpaHere = isTpaHere;
        // With 0 seconds the request is already expired on creation, because isExpired uses >=. A
        // negative value gives an expiry in the past.
        this.expiryTime = System.currentTimeMillis() + (expirySeconds * 1000L);
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    /**
     * True when the target is pulled to the sender (/tpahere), false when the sender goes to the
     * target (/tpa).
     */
    public boolean isTpaHere() {
        return tpaHere;
    }

    public boolean isExpired() {
        // Like CooldownManager, the expiry millisecond itself already counts as expired.
        return System.currentTimeMillis() >= expiryTime;
    }

    /**
     * Whole seconds left, rounded down and never negative, so a request the sweep has not removed
     * yet shows 0 rather than a negative count.
     */
    public long getRemainingSeconds() {
        // Integer division rounds down, so 59,999 ms left shows 59. Once the time has passed, max
        // clamps the result to 0.
        return Math.max(0L, (expiryTime - System.currentTimeMillis()) / 1000L);
    }
}
