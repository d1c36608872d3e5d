/*
 * Exposes rider controls to the WebView as Capacitor plugin methods, each resolving or rejecting
 * its PluginCall. start validates the token and base through RiderInput, requests missing location
 * and notification permissions, and passes the token and canonical base to RiderService as intent
 * extras. stop and exit clear the stored pairing through RiderStore before stopping that service.
 * The battery, tone and status calls read or write RiderStore or query the system on every call,
 * so the plugin keeps no state of its own.
 */
package com.garvebex.rider;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/** Bridge between the WebView and the native rider service. */
@CapacitorPlugin(name = "TadbirRider")
public class TadbirRiderPlugin extends Plugin {

    // Validation + the token/base store live in RiderInput / RiderStore;
    // these plugin methods wire those checks to Android.

    /** Validates token+base, asks for missing permissions and starts the foreground service. */
    @PluginMethod
    public void start(PluginCall call) {
        String token = call.getString("token", "");
        // A missing base falls back to this default, which still goes through canonicalBase; a
        // missing token becomes the empty string and is judged by validToken.
        String base = call.getString("base", "https://app.example");
        if (!RiderInput.validToken(token)) { call.reject("invalid token"); return; }
        String canonical = RiderInput.canonicalBase(base);
        if (canonical == null) { call.reject("invalid base"); return; }

        // The permission request is not awaited, so the service starts whether or not the user
        // grants anything, and the location flag returned below reflects only what is granted at
        // this moment.
        requestMissingPermissions();
        Intent svc = new Intent(getContext(), RiderService.class);
        // The pairing travels only in these extras; start itself never calls RiderStore.save.
        svc.putExtra("token", token);
        svc.putExtra("base", canonical);
        try {
            ContextCompat.startForegroundService(getContext(), svc);
        } catch (RuntimeException e) {
            // Start may be refused by the system — report, don't crash.
            call.reject("start failed");
            return;
        }
        JSObject r = new JSObject();
        r.put("running", true);
        r.put("location", hasLocation());
        call.resolve(r);
    }

    /** Explicit stop. */
    @PluginMethod
    public void stop(PluginCall call) {
        stopService();
        call.resolve();
    }

    /** Clear this device's pairing and stop the service. */
    private void stopService() {
        RiderStore.of(getContext()).clear();
        getContext().stopService(new Intent(getContext(), RiderService.class));
    }

    /** Battery-whitelist state: is the app exempt, and have we asked before. */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ignoring", ignoringBattery());
        r.put("asked", RiderStore.of(getContext()).batteryAsked());
        call.resolve(r);
    }

    /** Guide the user to exempt the app from battery optimization (best-effort). */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        // The flag is set before the prompt and whatever its outcome, so asked becomes true even
        // when the app is already exempt or no settings screen can be opened.
        RiderStore.of(getContext()).markBatteryAsked();
        if (!ignoringBattery()) {
            // The per-app request dialog is tried first; if no activity handles it, the general
            // battery-optimization list is opened, and if that fails too the call still resolves.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is required because getContext() may not be an Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { getContext().startActivity(i); } catch (ActivityNotFoundException e) {
                try {
                    getContext().startActivity(new Intent(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) { }
            }
        }
        // Resolve with the current status.
        batteryStatus(call);
    }

    /** Tone choice — only ids that validate are stored. */
    @PluginMethod
    public void setTone(PluginCall call) {
        String id = call.getString("id", "");
        // A missing id becomes "", and any id that fails validation is rejected without changing
        // the stored tone.
        if (!RiderStore.of(getContext()).setTone(id)) {
            call.reject("invalid tone");
            return;
        }
        JSObject r = new JSObject();
        r.put("id", id);
        call.resolve(r);
    }

    /** Moves the task to the background on the UI thread; the service keeps running. */
    @PluginMethod
    public void minimize(PluginCall call) {
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> a.moveTaskToBack(true));
        call.resolve();
    }

    /**
     * Stops the service and clears the pairing, resolves the call, then
     * finishes the activity and removes the task on the UI thread.
     */
    @PluginMethod
    public void exit(PluginCall call) {
        stopService();
        // Resolving before finishing lets the reply go back to the WebView while the activity
        // still exists.
        call.resolve();
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(a::finishAndRemoveTask);
        }
    }

    private boolean ignoringBattery() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    // --- permissions ---------------------------------------------------

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        // Read from a static field on RiderService rather than queried from the system.
        r.put("running", RiderService.running);
        r.put("location", hasLocation());
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older devices it counts
        // as granted.
        r.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || granted(Manifest.permission.POST_NOTIFICATIONS));
        call.resolve(r);
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocation() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void requestMissingPermissions() {
        List<String> want = new ArrayList<>();
        if (!hasLocation()) {
            want.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Both are requested together so the user may grant either precise or approximate
            // location, and hasLocation accepts either.
            want.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Without an Activity nothing is requested, and start carries on without any error.
        if (!want.isEmpty() && getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), want.toArray(new String[0]), 7001);
        }
    }
}
