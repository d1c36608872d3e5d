/*
 * The rules the jobs rest on: RiderLogic, LocationPolicy, RiderStore and RiderInput, each branch
 * once.
 */
package com.garvebex.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.garvebex.rider.LocationPolicy.Mode.DELIVERING;
import static com.garvebex.rider.LocationPolicy.Mode.IDLE;
import static com.garvebex.rider.LocationPolicy.Mode.OFF;
import static com.garvebex.rider.RiderLogic.Decision.RUN;
import static com.garvebex.rider.RiderLogic.Decision.STANDBY;
import static com.garvebex.rider.RiderLogic.Decision.STOP;

import android.content.pm.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The class runs without the Robolectric runner. The two ServiceInfo values it uses are
 * compile-time constants.
 */
public class RulesTest {
    private static final int LOCATION = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    private static final int SPECIAL_USE = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;

    @Test
    public void decideStopsOnRevocationOrOffShiftAndWaitsOnlyForAClosedRestaurant() {
        // With 200, a true second argument runs. Otherwise a count above zero runs, a restaurant
        // with 0 waits in standby, and any other kind with 0 stops.
        assertEquals(RUN, RiderLogic.decide(200, true, "", 0));
        assertEquals(RUN, RiderLogic.decide(200, false, "grocery", 1));
        assertEquals(STANDBY, RiderLogic.decide(200, false, "restaurant", 0));
        assertEquals(STOP, RiderLogic.decide(200, false, "grocery", 0));
        // 403 and 404 stop whatever else is passed. 500 keeps running, so a server error does not
        // end the shift.
        assertEquals(STOP, RiderLogic.decide(403, false, "restaurant", 0));
        assertEquals(STOP, RiderLogic.decide(404, true, "", 2));
        assertEquals(RUN, RiderLogic.decide(500, false, "grocery", 0));
    }

    @Test
    public void foregroundTypesFollowSdkAndBackgroundLocation() {
        // Types need SDK 29. Location joins from 29 when the flag is true and special use from 34,
        // so 35 with true gives both.
        assertArrayEquals(new int[0], RiderLogic.foregroundTypes(28, true));
        assertArrayEquals(new int[0], RiderLogic.foregroundTypes(33, false));
        assertArrayEquals(new int[] {LOCATION}, RiderLogic.foregroundTypes(29, true));
        assertArrayEquals(new int[] {SPECIAL_USE}, RiderLogic.foregroundTypes(34, false));
        assertArrayEquals(new int[] {LOCATION, SPECIAL_USE}, RiderLogic.foregroundTypes(35, true));
    }

    @Test
    public void ringWordsCountReadyAndNewOrdersWithClamping() {
        // The first count is all waiting orders and the second the new ones among them: 5 and 2
        // give 3 ready plus 2 new. A new count above the total, as 2 and 5, is cut to the total so
        // all are new. A negative one, as -3, reads as zero.
        assertEquals("\uD83D\uDD14 طلب توصيل جديد", RiderLogic.ringTitle(2, 2));
        assertEquals("2 طلبات توصيل جديدة — اقبلها الآن", RiderLogic.ringText(2, 5));
        assertEquals("طلب توصيل جديد — اقبله الآن", RiderLogic.ringText(1, 1));
        assertEquals("\uD83D\uDD14 طلب جاهز", RiderLogic.ringTitle(1, -3));
        assertEquals("طلب جاهز بانتظار سائق — اقبله الآن", RiderLogic.ringText(1, -3));
        assertEquals("3 طلبات جاهزة بانتظار سائق — اقبلها الآن (+2 جديد)",
                RiderLogic.ringText(5, 2));
    }

    @Test
    public void ordersChannelIsPerToneWithV1ForTheDefaultOrAnInvalidTone() {
        // Each valid tone other than the default gets its own channel. The default and any unknown
        // id share rider_orders_v1.
        assertEquals("rider_orders_calm", RiderLogic.ordersChannel("calm"));
        assertEquals("rider_orders_v1", RiderLogic.ordersChannel(RiderInput.DEFAULT_TONE));
        assertEquals("rider_orders_v1", RiderLogic.ordersChannel("siren"));
    }

    @Test
    public void locationModeComesFromDecisionOrdersAndShift() {
        // Standby turns location off even on shift. While running, a count above zero means
        // delivering, otherwise on shift is idle and off shift is off.
        assertEquals(OFF, LocationPolicy.mode(STANDBY, true, 1));
        assertEquals(DELIVERING, LocationPolicy.mode(RUN, false, 1));
        assertEquals(IDLE, LocationPolicy.mode(RUN, true, 0));
        assertEquals(OFF, LocationPolicy.mode(RUN, false, 0));
        // With false as the second argument, delivering asks for 15 s and 20 m.
        assertEquals(15_000L, LocationPolicy.minTimeMs(DELIVERING, false));
        assertEquals(20f, LocationPolicy.minDistanceM(DELIVERING, false), 0f);
    }

    @Test
    public void sendsAreThrottledPerModeAndNeedAModeAndAToken() {
        // A last-send time of 0 counts as never sent, so a fix at 5 ms goes at once. Delivering
        // allows one send per 10 s, refusing at 9 s. Idle still refuses at 29 999 ms. OFF mode or
        // a false flag never sends.
        assertTrue(LocationPolicy.shouldSend(IDLE, true, 0L, 5L));
        assertFalse(LocationPolicy.shouldSend(DELIVERING, true, 100_000L, 109_000L));
        assertTrue(LocationPolicy.shouldSend(DELIVERING, true, 100_000L, 110_000L));
        assertFalse(LocationPolicy.shouldSend(IDLE, true, 100_000L, 129_999L));
        assertFalse(LocationPolicy.shouldSend(OFF, true, 0L, 5L));
        assertFalse(LocationPolicy.shouldSend(IDLE, false, 0L, 5L));
    }

    @Test
    public void heartbeatNeedsAFreshFixAndThreeMinutesSinceTheLastSend() {
        // A fix age of exactly MAX_FIX_AGE_MS still counts, one more millisecond does not, and -1
        // reads as no fix. Delivering refuses 150 s after the last send and allows 180 s.
        assertTrue(LocationPolicy.heartbeatDue(IDLE, true, 0L, 5L, LocationPolicy.MAX_FIX_AGE_MS));
        assertFalse(LocationPolicy.heartbeatDue(IDLE, true, 0L, 5L, LocationPolicy.MAX_FIX_AGE_MS + 1));
        assertFalse(LocationPolicy.heartbeatDue(IDLE, true, 0L, 5L, -1L));
        assertFalse(LocationPolicy.heartbeatDue(DELIVERING, true, 100_000L, 250_000L, 0L));
        assertTrue(LocationPolicy.heartbeatDue(DELIVERING, true, 100_000L, 280_000L, 0L));
        assertFalse(LocationPolicy.heartbeatDue(OFF, true, 0L, 5L, 0L));
        assertFalse(LocationPolicy.heartbeatDue(IDLE, false, 0L, 5L, 0L));
    }

    /**
     * A HashMap backs the store, so the test can read stored values and plant invalid ones
     * directly.
     */
    private static RiderStore store(Map<String, String> map) {
        return new RiderStore(new RiderStore.KV() {
            @Override public String get(String key) { return map.get(key); }
            @Override public void put(String key, String value) { map.put(key, value); }
            @Override public void remove(String key) { map.remove(key); }
        });
    }

    @Test
    public void storeKeepsOnlyValidPairingsAndClearKeepsToneAndBatteryFlag() {
        Map<String, String> map = new HashMap<>();
        RiderStore store = store(map);
        // save stores the canonical base and refuses an empty token or a non-http base, so the
        // first pairing survives both refusals.
        assertTrue(store.save("t1", "HTTPS://App.Example/"));
        assertFalse(store.save("", "https://other.example"));
        assertFalse(store.save("t2", "ftp://other.example"));
        assertArrayEquals(new String[] {"t1", "https://app.example"}, store.load());

        // load checks the stored values again: a base that is not http(s) gives null, and a stored
        // unknown tone reads as the default.
        map.put(RiderStore.K_BASE, "javascript:alert(1)");
        assertNull(store.load());
        map.put(RiderStore.K_TONE, "siren");
        assertEquals(RiderInput.DEFAULT_TONE, store.tone());

        store.setTone("whistle");
        store.markBatteryAsked();
        // clear removes only the pairing, so the tone and the battery flag survive it.
        store.clear();
        assertNull(store.load());
        assertEquals("whistle", store.tone());
        assertTrue(store.batteryAsked());
    }

    @Test
    public void inputAcceptsPathSafeTokensHttpBasesAndKnownTones() {
        assertTrue(RiderInput.validToken("Ab9_-x"));
        assertFalse(RiderInput.validToken(""));
        assertFalse(RiderInput.validToken(null));
        // A token containing '/' or '.' is refused, since only letters, digits, '-' and '_' match.
        assertFalse(RiderInput.validToken("a/../b"));

        assertEquals("http://127.0.0.1:8790", RiderInput.canonicalBase(" http://127.0.0.1:8790 "));
        // Trailing slashes are all stripped and the scheme and host are lower-cased, while the
        // path keeps its case.
        assertEquals("https://app.example/rider", RiderInput.canonicalBase("HTTPS://APP.example/rider//"));
        assertNull(RiderInput.canonicalBase(null));
        assertNull(RiderInput.canonicalBase("  "));
        assertNull(RiderInput.canonicalBase("ftp://app.example"));
        assertNull(RiderInput.canonicalBase("https://app.example/?x=1"));
        // A space in the host makes URI parsing fail, which gives null.
        assertNull(RiderInput.canonicalBase("http://bad host"));

        for (String tone : new String[] {RiderInput.DEFAULT_TONE, "urgent", "digital", "bell", "whistle", "calm"}) {
            assertTrue(tone, RiderInput.validTone(tone));
        }
        // The list holds exactly six ids, so adding a sound changes this count.
        assertEquals(6, RiderInput.TONES.size());
        assertFalse(RiderInput.validTone(null));
        assertFalse(RiderInput.validTone("siren"));
    }
}
