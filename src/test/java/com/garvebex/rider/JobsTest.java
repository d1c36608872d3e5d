/*
 * The app's jobs, one test each, driven as the page and Android drive them, against the backend
 * stand-in: start, the status poll and ring, location reporting, standby, server stop, restart and
 * recheck, then the app start and the plugin's other calls.
 */
package com.garvebex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Each test launches a fresh app through Start, while one BackendProcess serves the whole class.
 * The state text written to the backend decides what it answers. The request lines read back
 * through next(), seen() and clear() show what the app actually sent.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The expected EXTRA_TEXT of the service's notification while it runs. It is compared
     * verbatim, so any change to the app's wording must be copied here.
     */
    static final String RUN_TEXT = "تدبير شغّال: تستلم الطلبات وموقعك يظهر للمطعم والزبون";
    /**
     * The expected text of notification 1 after a poll finds the restaurant off and the service
     * waits.
     */
    static final String STANDBY_TEXT = "تدبير بالانتظار: المطعم مغلق — نتحقق كل ربع ساعة";
    /**
     * Both location permissions. They are granted through the shadow before start in the tests
     * that need location updates, and checked as requested in the start test.
     */
    static final String[] LOCATION = {
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    static final String GPS = LocationManager.GPS_PROVIDER;

    /**
     * One process for every test, started with an empty state file. Each test writes its own state
     * before calling start, so no test can rely on what an earlier one left behind.
     */
    static BackendProcess backend;
    /**
     * The app of the current test. Its service field is null whenever no RiderService exists, and
     * the tests assert exactly that after stop, exit and revocation.
     */
    Start app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The constructor blocks until the process prints its first line, which carries the base
        // URL used by every start call.
        backend = new BackendProcess("");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void stopService() {
        // Destroys a service that is still running so it cannot keep polling into the next test.
        // The field is already null when the app stopped the service itself.
        if (app != null && app.service != null) app.service.destroy();
    }

    /** Launches the app with the backend in the given state and starts the rider t1. */
    void started(String state) throws Exception {
        app = Start.launch(null);
        start(state);
    }

    /**
     * Fails the test with the whole reply unless success is true. It returns the data object, or
     * null when the reply has none, as with stop and minimize.
     */
    JSONObject data(String method, String options) throws Exception {
        JSONObject reply = app.call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    void start(String state) throws Exception {
        // The state is written before the call, so the first poll after start already sees it.
        backend.write(state);
        data("start", "{\"token\":\"t1\",\"base\":\"" + backend.base + "\"}");
    }

    /**
     * Looks up an active notification by id. The tests use 1 for the service's status and 2 for
     * the ring, and get null when nothing with that id is posted.
     */
    static Notification notification(int id) {
        for (StatusBarNotification n : RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so a
        // missing text fails as a plain mismatch.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    List<ScheduledAlarm> alarms() {
        // Reads the alarms the app has scheduled from the shadow AlarmManager.
        return shadowOf(app.application().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void startRejectsBadInputThenSavesPairingEntersForegroundAndPolls() throws Exception {
        // The first two calls are rejected before anything starts. A missing token gives "invalid
        // token", an ftp base gives "invalid base", and no service exists after either.
        backend.write("rider t1 on restaurant\n");
        app = Start.launch(null);
        JSONObject noToken = app.call("start", "{\"base\":\"" + backend.base + "\"}");
        assertEquals("invalid token", noToken.getJSONObject("error").getString("message"));
        JSONObject badBase = app.call("start", "{\"token\":\"t1\",\"base\":\"ftp://example\"}");
        assertEquals("invalid base", badBase.getJSONObject("error").getString("message"));
        assertNull(app.service);

        // Drops requests left over from earlier tests, so next() returns the first request of this
        // start.
        backend.clear();
        // The base goes out with an upper-case scheme and a trailing slash. The saved pairing
        // checked below must still equal the printed base, so the stored base is the canonical
        // form.
        JSONObject reply = app.call("start",
                "{\"token\":\"t1\",\"base\":\"" + backend.base.replace("http", "HTTP") + "/\"}");
        // location is false because this test grants no location permission.
        assertEquals("{\"running\":true,\"location\":false}", reply.getJSONObject("data").toString());
        List<String> asked = Arrays.asList(
                shadowOf(app.activity.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(LOCATION)));
        assertTrue(asked.contains("android.permission.POST_NOTIFICATIONS"));
        assertEquals(Arrays.asList("t1", backend.base),
                Arrays.asList(RiderStore.of(app.application()).load()));
        Notification status = shadowOf(app.service.get()).getLastForegroundNotification();
        assertEquals(RUN_TEXT, text(status));
        // The first poll goes out right after start and carries standby=1.
        assertTrue(backend.next().startsWith("GET /api/d/t1/status?standby=1 -> 200"));
    }

    @Test
    public void pollRingsOnWaitingOrdersCancelsOnNoneAndSurvivesNetworkErrors() throws Exception {
        // Two ready orders and one new one. The ring counts the ready ones and adds the new count
        // in brackets.
        started("rider t1 on restaurant\norder 1 ready\norder 2 ready\norder 3 new\n");
        Notification ring = notification(2);
        assertEquals("\uD83D\uDD14 طلب جاهز",
                String.valueOf(ring.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("2 طلبات جاهزة بانتظار سائق — اقبلها الآن (+1 جديد)", text(ring));
        // The default tone rings on the v1 channel.
        assertEquals("rider_orders_v1", ring.getChannelId());

        // With no order left waiting, the next poll within 10 s cancels the ring.
        backend.write("rider t1 on restaurant\norder 1 done\n");
        app.run(10_000);
        assertNull(notification(2));

        backend.deleteState(); // the backend fails: the connection drops
        app.run(10_000);
        // After the failed poll the loop keeps going. Once the state is back, a poll still
        // arrives, and a single new order rings with the singular text.
        backend.write("rider t1 on restaurant\norder 4 new\n");
        backend.clear();
        app.run(10_000);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
        assertEquals("طلب توصيل جديد — اقبله الآن", text(notification(2)));
    }

    @Test
    public void locationFollowsTheModeAndIsThrottledThenKeptAliveByTheHeartbeat() throws Exception {
        // With location granted, an order taken by t1 counts as the rider's own delivery. The GPS
        // request then asks for 10 s and 10 m.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        started("rider t1 on restaurant\norder 1 taken:t1\n");
        LocationManager lm = app.application().getSystemService(LocationManager.class);
        LocationRequest gps = shadowOf(lm).getLocationRequests(GPS).get(0);
        assertEquals(10_000L, gps.getIntervalMillis());
        assertEquals(10f, gps.getMinUpdateDistanceMeters(), 0f);

        backend.clear();
        // The first fix is sent at once, with both coordinates printed to six decimals.
        app.fix(GPS, 33.5, 36.25);
        assertEquals("POST /api/d/t1/location -> 200 {\"lat\":33.500000,\"lng\":36.250000}",
                backend.next());
        // Fixes arrive at 0 s, 5 s and 10 s. The network fix at 5 s falls inside the throttle and
        // is dropped, and the GPS fix at 10 s is sent, so exactly one POST shows.
        app.run(5_000);
        app.fix(LocationManager.NETWORK_PROVIDER, 33.6, 36.3); // within the 10 s throttle
        app.run(5_000);
        app.fix(GPS, 33.7, 36.35);
        List<String> seen = backend.seen();
        assertEquals(1, seen.stream().filter(l -> l.startsWith("POST")).count());
        assertTrue(seen.contains("POST /api/d/t1/location -> 200 {\"lat\":33.700000,\"lng\":36.350000}"));

        app.run(180_000); // no fix for 3 minutes: the heartbeat resends the last one
        seen = backend.seen();
        assertEquals(Arrays.asList("POST /api/d/t1/location -> 200 {\"lat\":33.700000,\"lng\":36.350000}"),
                seen.stream().filter(l -> l.startsWith("POST")).collect(Collectors.toList()));
        app.run(180_000); // the last fix is now over 5 minutes old
        // The heartbeat does not resend a fix older than five minutes, so no POST shows at all.
        assertFalse(backend.seen().stream().anyMatch(l -> l.startsWith("POST")));

        backend.write("rider t1 on restaurant\n"); // no delivery of its own: idle
        app.run(10_000);
        // Once a poll shows no delivery of the rider's own, the GPS request is renewed with the
        // idle interval and distance.
        gps = shadowOf(lm).getLocationRequests(GPS).get(0);
        assertEquals(LocationPolicy.IDLE_INTERVAL_MS, gps.getIntervalMillis());
        assertEquals(LocationPolicy.IDLE_DISTANCE_M, gps.getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void closedRestaurantPutsTheServiceInStandbyUntilTheRecheckFindsItOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        started("rider t1 off restaurant\n");
        // Read right after start, so the recheck alarm must sit exactly RECHECK_MS later.
        long now = SystemClock.elapsedRealtime();
        assertEquals(STANDBY_TEXT, text(notification(1)));
        LocationManager lm = app.application().getSystemService(LocationManager.class);
        // Standby asks for no location updates at all.
        assertTrue(shadowOf(lm).getLocationRequests(GPS).isEmpty());
        assertEquals(1, alarms().size());
        assertEquals(now + RiderLogic.RECHECK_MS, alarms().get(0).getTriggerAtMs());
        assertEquals(RestartReceiver.ACTION_RECHECK,
                shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        backend.clear();
        // A minute in standby brings no request, so the poll loop is stopped and not just slowed.
        app.run(60_000);
        assertTrue(backend.seen().isEmpty());

        backend.write("rider t1 on restaurant\n");
        // The rest of RECHECK_MS makes the alarm fire. Its poll finds the restaurant open, and
        // after that the notification shows the running text, the alarm is gone, and 10 s polling
        // resumes.
        app.run(RiderLogic.RECHECK_MS - 60_000);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
        assertEquals(RUN_TEXT, text(notification(1)));
        assertTrue(alarms().isEmpty());
        app.run(10_000);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
    }

    @Test
    public void revokedOrOffShiftOfAnotherKindStopsForGood() throws Exception {
        // A revoked token ends everything: no service, no running flag and no saved pairing. The
        // service does not wait for a recheck.
        started("rider t1 on restaurant revoked\n");
        assertNull(app.service);
        assertFalse(RiderService.running);
        assertNull(RiderStore.of(app.application()).load());

        // Off shift for a grocery kind also stops for good and clears the pairing, unlike a closed
        // restaurant.
        backend.write("rider t2 off grocery\n");
        app.call("start", "{\"token\":\"t2\",\"base\":\"" + backend.base + "\"}");
        assertNull(app.service);
        assertNull(RiderStore.of(app.application()).load());
    }

    @Test
    public void restartAndRecheckResumeTheSavedPairing() throws Exception {
        backend.write("rider t1 on restaurant\n");
        app = Start.launch(null);
        backend.clear();
        Intent restart = new Intent(app.application(), RestartReceiver.class)
                .setAction(RestartReceiver.ACTION_RESTART);
        app.application().sendBroadcast(restart);
        // Idling only the main looper delivers the broadcast without pump(). A service start would
        // therefore stay queued, and peekNextStartedService would show it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.application()).peekNextStartedService()); // nothing saved

        RiderStore.of(app.application()).save("t1", backend.base);
        app.application().sendBroadcast(restart);
        // pump() builds and starts the service the receiver asked for.
        app.pump();
        assertTrue(RiderService.running);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));

        Intent recheck = new Intent(app.application(), RestartReceiver.class)
                .setAction(RestartReceiver.ACTION_RECHECK);
        app.application().sendBroadcast(recheck);
        app.pump(); // at once, not 10 s later
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));

        // SIGSTOP freezes the backend process, so the poll sent 10 s later hangs. The sleep lets
        // that poll reach the server, and only then does the recheck arrive.
        backend.hold(true); // a recheck while a poll waits on the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        app.application().sendBroadcast(recheck);
        shadowOf(Looper.getMainLooper()).idle();
        backend.hold(false);
        app.pump();
        // Clearing after the held poll is released leaves only the requests made in the next 10 s.
        backend.clear();
        app.run(10_000);
        assertEquals(1, backend.seen().size()); // still one loop: one poll in 10 s

        long now = SystemClock.elapsedRealtime();
        // Removing the task schedules a restart alarm 3 s ahead.
        app.service.get().onTaskRemoved(new Intent());
        assertEquals(now + 3_000L, alarms().get(0).getTriggerAtMs());
        app.service.destroy(); // the process goes with the task
        app.service = null;
        backend.clear();
        // Three seconds of clock fire that alarm. pump() inside run() then builds a new service
        // from the receiver's start.
        app.run(3_000);
        assertNotNull(app.service);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));

        app.service.destroy(); // the system's sticky restart: a null intent
        app.service = Robolectric.buildService(RiderService.class).create();
        // A null intent with start id 1 is how the system restarts a sticky service. The service
        // has to resume from the saved pairing on its own.
        app.service.get().onStartCommand(null, 0, 1);
        app.pump();
        assertTrue(RiderService.running);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
    }

    @Test
    public void appStartsTheBridgeAndShowsOverTheLockScreenOnlyForTheRing() {
        // The tadbir_ring extra is what makes the window show over the lock screen and turn the
        // screen on.
        app = Start.launch(new Intent().putExtra("tadbir_ring", true));
        assertNotNull(app.activity.get().getBridge().getPlugin("TadbirRider"));
        ShadowActivity window = shadowOf(app.activity.get());
        assertTrue(window.getShowWhenLocked() && window.getTurnScreenOn());

        // A new intent without the extra clears both flags. Stopping the activity clears them as
        // well.
        app.activity.newIntent(new Intent());
        assertFalse(window.getShowWhenLocked() || window.getTurnScreenOn());
        app.activity.newIntent(new Intent().putExtra("tadbir_ring", true));
        assertTrue(window.getShowWhenLocked() && window.getTurnScreenOn());
        app.activity.pause().stop();
        assertFalse(window.getShowWhenLocked() || window.getTurnScreenOn());

        app = Start.launch(null);
        assertFalse(shadowOf(app.activity.get()).getShowWhenLocked());
    }

    @Test
    public void stopAndExitClearThePairingAndStopTheService() throws Exception {
        started("rider t1 on restaurant\n");
        assertNotNull(app.service);
        // stop answers with no data.
        assertNull(data("stop", "{}"));
        assertNull(app.service);
        assertNull(RiderStore.of(app.application()).load());

        start("rider t1 on restaurant\n");
        data("exit", "{}");
        assertNull(app.service);
        assertNull(RiderStore.of(app.application()).load());
        // exit also finishes the activity.
        assertTrue(app.activity.get().isFinishing());
    }

    @Test
    public void batteryExemptionMarksAskedOpensTheScreenAndFallsBack() throws Exception {
        app = Start.launch(null);
        // asked stays false until the first request, then stays true.
        assertEquals("{\"ignoring\":false,\"asked\":false}", data("batteryStatus", "{}").toString());

        assertEquals("{\"ignoring\":false,\"asked\":true}",
                data("requestBatteryExemption", "{}").toString());
        Intent opened = shadowOf(app.application()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals(Uri.parse("package:com.garvebex.rider"), opened.getData());

        // No screen for the per-app request: the general list opens instead.
        shadowOf(app.application()).checkActivities(true);
        // With activity checking on, only intents that have a ResolveInfo can start. The per-app
        // request therefore cannot start, and the general list is registered so it is the one that
        // opens.
        shadowOf(app.application().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), new ResolveInfo());
        data("requestBatteryExemption", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app.application()).getNextStartedActivity().getAction());

        PowerManager pm = app.application().getSystemService(PowerManager.class);
        // Once the app is exempt, the request opens nothing and only reports the status.
        shadowOf(pm).setIgnoringBatteryOptimizations("com.garvebex.rider", true);
        assertEquals("{\"ignoring\":true,\"asked\":true}",
                data("requestBatteryExemption", "{}").toString());
        assertNull(shadowOf(app.application()).getNextStartedActivity());
    }

    @Test
    public void setToneKeepsValidTonesOnlyAndTheNextRingUsesIt() throws Exception {
        app = Start.launch(null);
        assertEquals("{\"id\":\"bell\"}", data("setTone", "{\"id\":\"bell\"}").toString());
        // An unknown tone is refused and the stored bell stays.
        JSONObject bad = app.call("setTone", "{\"id\":\"siren\"}");
        assertEquals("invalid tone", bad.getJSONObject("error").getString("message"));
        assertEquals("bell", RiderStore.of(app.application()).tone());

        start("rider t1 on restaurant\norder 1 ready\n");
        NotificationManager nm = app.application().getSystemService(NotificationManager.class);
        Notification ring = notification(2);
        // The ring uses the bell's own channel, whose sound is the raw ring_bell resource.
        assertEquals("rider_orders_bell", ring.getChannelId());
        assertEquals(Uri.parse("android.resource://com.garvebex.rider/" + R.raw.ring_bell),
                nm.getNotificationChannel("rider_orders_bell").getSound());
    }

    @Test
    public void minimizeMovesTheTaskBackAndTheServiceKeepsPolling() throws Exception {
        started("rider t1 on restaurant\n");
        assertNull(data("minimize", "{}"));
        assertTrue(shadowOf(app.activity.get()).isTaskMovedToBack());
        backend.clear();
        app.run(10_000);
        // After the task moves back, the service still polls every 10 s.
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
    }

    @Test
    public void statusReportsServiceAndPermissions() throws Exception {
        app = Start.launch(null);
        assertEquals("{\"running\":false,\"location\":false,\"notifications\":false}",
                data("status", "{}").toString());
        // Coarse location alone is enough for location to read true.
        shadowOf(app.application()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
        start("rider t1 on restaurant\n");
        assertEquals("{\"running\":true,\"location\":true,\"notifications\":true}",
                data("status", "{}").toString());
    }
}
