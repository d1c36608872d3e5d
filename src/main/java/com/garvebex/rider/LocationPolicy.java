/*
 * Turns the rider's run decision, online flag and server order count into a location mode, then
 * maps that mode to the request interval, distance filter and send throttles. Callers get a Mode
 * from mode() first and pass it to the other methods. OFF, or a missing token, blocks every send.
 */
package com.garvebex.rider;

final class LocationPolicy {
    enum Mode { OFF, IDLE, DELIVERING }

    static final float IDLE_DISTANCE_M = 50f;
    static final long IDLE_INTERVAL_MS = 60_000L;
    static final long DELIVERING_THROTTLE_MS = 10_000L;
    static final long IDLE_THROTTLE_MS = 30_000L;

    static final long HEARTBEAT_MS = 180_000L;
    /**
     * A heartbeat goes out only with a fix no older than 300000 ms. A negative age is also
     * rejected.
     */
    static final long MAX_FIX_AGE_MS = 5 * 60_000L;

    private LocationPolicy() {}

    static Mode mode(RiderLogic.Decision decision, boolean online, int serverActiveOrders) {
        if (decision != RiderLogic.Decision.RUN) return Mode.OFF;
        if (serverActiveOrders > 0) return Mode.DELIVERING;
        return online ? Mode.IDLE : Mode.OFF;
    }

    static long minTimeMs(Mode mode, boolean preciseGrant) {
        if (mode == Mode.DELIVERING) return preciseGrant ? 10_000L : 15_000L;
        return IDLE_INTERVAL_MS;
    }

    static float minDistanceM(Mode mode, boolean preciseGrant) {
        if (mode == Mode.DELIVERING) return preciseGrant ? 10f : 20f;
        return IDLE_DISTANCE_M;
    }

    static long throttleMs(Mode mode) {
        return mode == Mode.DELIVERING ? DELIVERING_THROTTLE_MS : IDLE_THROTTLE_MS;
    }

    static boolean shouldSend(Mode mode, boolean hasToken, long lastSentMs, long nowMs) {
        if (mode == Mode.OFF || !hasToken) return false;
        // A lastSentMs of zero means nothing has been sent yet, so the first fix goes out at once.
        // Example: DELIVERING, last send at 100000, now 109000 gives 9000 < 10000, so it returns
        // false.
        return lastSentMs == 0L || nowMs - lastSentMs >= throttleMs(mode);
    }

    static boolean heartbeatDue(Mode mode, boolean hasToken, long lastSentMs, long nowMs, long fixAgeMs) {
        if (mode == Mode.OFF || !hasToken) return false;
        if (fixAgeMs < 0L || fixAgeMs > MAX_FIX_AGE_MS) return false;
        return lastSentMs == 0L || nowMs - lastSentMs >= HEARTBEAT_MS;
    }
}
