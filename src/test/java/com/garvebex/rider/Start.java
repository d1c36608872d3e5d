/*
 * The start: launches MainActivity under Robolectric and plays the page's part, passing each plugin
 * call through the bridge's JavaScript interface as the page does and printing the reply. Then it
 * runs the app's clock for the given seconds: loopers, due alarms, and the services the app starts
 * or stops, printing each notification the rider would see posted or cancelled. Fixes (lat,lng)
 * are delivered as the GPS provider would, spread over the run. The user allows what is asked.
 *
 *   mvn test -Dtest=Start -Dcalls='start {"token":"t1","base":"http://127.0.0.1:8790"}; status {}' \
 *       -Dseconds=60 -Dfixes='33.5138,36.2765 33.5150,36.2801'
 *
 * The tests drive the app through the same methods.
 */
package com.garvebex.rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<MainActivity> activity;
    ServiceController<RiderService> service;
    private boolean print;
    private int startId;
    private int callbackId;
    private final Map<Integer, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        Start app = launch(null);
        app.print = true;
        ShadowApplication user = shadowOf(app.application());
        for (String call : System.getProperty("calls", "status {}").split(";")) {
            String[] parts = call.trim().split("\\s+", 2);
            System.out.println("> " + call.trim());
            System.out.println("< " + app.call(parts[0], parts.length > 1 ? parts[1] : "{}"));
            ShadowActivity.PermissionsRequest asked =
                    shadowOf(app.activity.get()).getLastRequestedPermission();
            if (asked != null) user.grantPermissions(asked.requestedPermissions);
        }
        String[] fixes = System.getProperty("fixes", "").trim().split("\\s+");
        long ms = Long.parseLong(System.getProperty("seconds", "30")) * 1000L;
        int n = fixes[0].isEmpty() ? 0 : fixes.length;
        for (int i = 0; i <= n; i++) {
            app.run(ms / (n + 1));
            if (i == n) break;
            String[] latLng = fixes[i].split(",");
            System.out.println("fix " + fixes[i]);
            app.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(latLng[0]),
                    Double.parseDouble(latLng[1]));
        }
        Thread.sleep(500); // lets the last location send reach the backend
    }

    /** Launches MainActivity with the given intent (null: the launcher's). */
    static Start launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowAlarmManager.setAutoSchedule(true);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Start app = new Start();
        app.activity = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        app.activity.setup();
        app.pump();
        return app;
    }

    Application application() {
        return RuntimeEnvironment.getApplication();
    }

    WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    /** Calls a plugin method as the page's JavaScript does; returns the reply sent to the page. */
    JSONObject call(String method, String options) throws Exception {
        MessageHandler bridge =
                (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        String id = String.valueOf(++callbackId);
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "TadbirRider")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 200; i++) {
            pump();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(reply.optString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    /** Runs the app's clock forward, a second at a time. */
    void run(long ms) {
        for (long t = 0; t < ms; t += 1000) {
            ShadowLooper.idleMainLooper(Math.min(1000, ms - t), TimeUnit.MILLISECONDS);
            pump();
        }
    }

    /** A fix from the provider, taken now. */
    void fix(String provider, double lat, double lng) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(application().getSystemService(LocationManager.class)).simulateLocation(loc);
        pump();
    }

    /** Runs what is due on every looper and starts or stops the service as the system would. */
    void pump() {
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication system = shadowOf(application());
            while (system.getNextStoppedService() != null) stopService();
            Intent start;
            while ((start = system.getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(RiderService.class, start).create();
                service.withIntent(start).startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
        }
        if (print) printNotifications();
    }

    private void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    private void printNotifications() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn :
                application().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.put(sbn.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shown.get(e.getKey()))) {
                System.out.println("notification " + e.getKey() + ": " + e.getValue());
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) System.out.println("notification " + id + " cancelled");
        }
        shown.clear();
        shown.putAll(now);
    }
}
