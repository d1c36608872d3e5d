/*
 * The app start and the plugin's jobs other than start, called through the bridge as the page
 * calls them: stop, exit, batteryStatus, requestBatteryExemption, setTone, minimize and status.
 */
package com.garvebex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    static BackendProcess backend;
    Start app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendProcess("rider t1 on restaurant\norder 1 ready\n");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void stopService() {
        if (app != null && app.service != null) app.service.destroy();
    }

    JSONObject data(String method, String options) throws Exception {
        JSONObject reply = app.call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    void start() throws Exception {
        data("start", "{\"token\":\"t1\",\"base\":\"" + backend.base + "\"}");
    }

    @Test
    public void appStartsTheBridgeAndShowsOverTheLockScreenOnlyForTheRing() {
        app = Start.launch(new Intent().putExtra("tadbir_ring", true));
        assertNotNull(app.activity.get().getBridge().getPlugin("TadbirRider"));
        ShadowActivity window = shadowOf(app.activity.get());
        assertTrue(window.getShowWhenLocked() && window.getTurnScreenOn());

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
        app = Start.launch(null);
        start();
        assertNotNull(app.service);
        assertNull(data("stop", "{}"));
        assertNull(app.service);
        assertNull(RiderStore.of(app.application()).load());

        start();
        data("exit", "{}");
        assertNull(app.service);
        assertNull(RiderStore.of(app.application()).load());
        assertTrue(app.activity.get().isFinishing());
    }

    @Test
    public void batteryExemptionMarksAskedOpensTheScreenAndFallsBack() throws Exception {
        app = Start.launch(null);
        assertEquals("{\"ignoring\":false,\"asked\":false}", data("batteryStatus", "{}").toString());

        assertEquals("{\"ignoring\":false,\"asked\":true}",
                data("requestBatteryExemption", "{}").toString());
        Intent opened = shadowOf(app.application()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals(Uri.parse("package:com.garvebex.rider"), opened.getData());

        // No screen for the per-app request: the general list opens instead.
        shadowOf(app.application()).checkActivities(true);
        shadowOf(app.application().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), new ResolveInfo());
        data("requestBatteryExemption", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app.application()).getNextStartedActivity().getAction());

        PowerManager pm = app.application().getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.garvebex.rider", true);
        assertEquals("{\"ignoring\":true,\"asked\":true}",
                data("requestBatteryExemption", "{}").toString());
        assertNull(shadowOf(app.application()).getNextStartedActivity());
    }

    @Test
    public void setToneKeepsValidTonesOnlyAndTheNextRingUsesIt() throws Exception {
        app = Start.launch(null);
        assertEquals("{\"id\":\"bell\"}", data("setTone", "{\"id\":\"bell\"}").toString());
        JSONObject bad = app.call("setTone", "{\"id\":\"siren\"}");
        assertEquals("invalid tone", bad.getJSONObject("error").getString("message"));
        assertEquals("bell", RiderStore.of(app.application()).tone());

        start();
        NotificationManager nm = app.application().getSystemService(NotificationManager.class);
        Notification ring = ServiceJobsTest.notification(2);
        assertEquals("rider_orders_bell", ring.getChannelId());
        assertEquals(Uri.parse("android.resource://com.garvebex.rider/" + R.raw.ring_bell),
                nm.getNotificationChannel("rider_orders_bell").getSound());
    }

    @Test
    public void minimizeMovesTheTaskBackAndTheServiceKeepsPolling() throws Exception {
        app = Start.launch(null);
        start();
        assertNull(data("minimize", "{}"));
        assertTrue(shadowOf(app.activity.get()).isTaskMovedToBack());
        backend.clear();
        app.run(10_000);
        assertTrue(backend.next().startsWith("GET /api/d/t1/status"));
    }

    @Test
    public void statusReportsServiceAndPermissions() throws Exception {
        app = Start.launch(null);
        assertEquals("{\"running\":false,\"location\":false,\"notifications\":false}",
                data("status", "{}").toString());
        shadowOf(app.application()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
        start();
        assertEquals("{\"running\":true,\"location\":true,\"notifications\":true}",
                data("status", "{}").toString());
    }
}
