/*
 * Keeps a rider session alive as a foreground service. onStartCommand takes the session token and
 * server base from the intent or from RiderStore, enters the foreground, and starts a
 * worker-thread loop that calls the status endpoint every 10 seconds. Each poll's RiderLogic
 * decision does three things: it shows or cancels the ring notification, sets the location mode
 * that applyLocation applies to the providers on the main thread, and sends the service either
 * into standby (one 15-minute alarm) or to a stop that clears the saved session. Fixes reach the
 * server through onLocationChanged or through the heartbeat, which resends the last known fix.
 * State shared across threads is volatile, and locMode is only touched on the main thread.
 */
package com.garvebex.rider;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Foreground service that keeps the rider app "on duty":
 *   - posts a persistent system notification,
 *   - polls /api/d/<token>/status to detect external revocation (kill switch),
 *   - pushes the rider's location to the server for the merchant live map.
 * Plus a "ring" notification when ready orders are waiting.
 */
public class RiderService extends Service implements LocationListener {

    /**
     * Boolean extra on the MainActivity intent: true only for the full-screen ring intent and
     * false for the plain tap intent.
     */
    static final String EXTRA_RING = "tadbir_ring";

    private static final String TAG = "TadbirRider";
    /**
     * The status id is shared by startForeground and updateStatus, so the status text is replaced
     * in place. The ring id lets each poll replace the ring notification, or cancel it when
     * nothing is ready.
     */
    private static final int ID_STATUS = 1;
    private static final int ID_RING = 2;
    private static final String CH_STATUS = "rider_status";

    /**
     * Shown in the status notification whenever standby is true, including when onStartCommand
     * re-enters the foreground during standby.
     */
    private static final String STANDBY_TEXT = "تدبير بالانتظار: "
            + "المطعم مغلق — نتحقق كل ربع ساعة";

    private static final String RUN_TEXT = "تدبير شغّال: "
            + "تستلم الطلبات وموقعك يظهر للمطعم والزبون";

    /**
     * Main-thread handler. Notification updates, location provider calls and stopForGood are all
     * posted here from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True from enterStandby until leaveStandby. While it is set, the 10-second loop is not
     * reposted, applyLocation forces OFF and heartbeat sends nothing.
     */
    private volatile boolean standby = false;

    /**
     * Set true once per service instance in onStartCommand and false in onDestroy. The poll,
     * updateStatus and applyLocation check it, so work that runs after shutdown does nothing.
     */
    static volatile boolean running = false;
    /**
     * An empty token means no session. onStartCommand stops the service while it is still empty,
     * and every location path refuses to send.
     */
    private volatile String token = "";
    private volatile String base = "https://backend.example";
    /**
     * The elapsedRealtime millis of the last send attempt, 0 until the first send. It is set
     * before the request goes out, so a failed POST still counts toward the send spacing.
     */
    private volatile long lastLocationSent = 0L;
    /**
     * Written on the worker thread by checkStatus and read on the main thread by applyLocation, so
     * it is volatile. locMode is only read and written on the main thread.
     */
    private volatile LocationPolicy.Mode wantMode = LocationPolicy.Mode.IDLE; // what the state calls for
    private LocationPolicy.Mode locMode = LocationPolicy.Mode.OFF;            // what the providers are set to

    // Status polling runs on a worker thread — checkStatus makes a blocking network
    // call and must never touch the main thread.
    private HandlerThread worker;
    /**
     * Handler on the worker looper. It is null until the first start, and recheckNow and poll
     * schedule the status loop through it.
     */
    private Handler bg;
    /**
     * A partial wake lock that is not reference counted. Repeated acquire(30 s) calls therefore
     * only extend the timeout, and a single release frees it.
     */
    private PowerManager.WakeLock wake;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object, so the
     * static recheckNow can reach the live service.
     */
    private static volatile RiderService instance;

    /**
     * Held as one object so removeCallbacks can cancel a pending permission retry before another
     * one is posted.
     */
    private final Runnable retryLocation = this::applyLocation;

    // Keep the CPU awake for the duration of one poll so a locked screen
    // cannot stall the status check or the location send.
    private void holdWake() {
        try {
            // The 30-second timeout limits the hold if a poll hangs. Each poll acquires again, and
            // the lock is otherwise released only on standby or destroy.
            if (wake != null) wake.acquire(RiderLogic.WAKE_MS);
        } catch (Exception ignored) {}
    }

    /** Force an immediate server round-trip from outside, so the phone re-reads
     *  its ring state now instead of at the next 10-second heartbeat. */
    static boolean recheckNow() {
        // Returns false when there is no live, running service with a worker. The pending poll is
        // removed before posting, because each RUN reposts itself, and two queued polls would
        // become two parallel loops. Both steps run on the worker, after any poll in progress has
        // reposted itself, so that repost is removed too.
        RiderService service = instance;
        if (service == null || !running || service.bg == null) return false;
        service.holdWake();
        Handler bg = service.bg;
        bg.post(() -> { bg.removeCallbacks(service.poll); bg.post(service.poll); });
        return true;
    }

    /** Merchant closed: the service lives on as one dormant alarm and
     *  polls on a quarter-hour schedule until reopening. */
    private void enterStandby() {
        // Called from the worker thread on every STANDBY result, including each quarter-hour
        // recheck, so the alarm is re-armed every time. Stopping location and switching the
        // notification text happen only on the first transition, which wasStandby detects. The
        // wake lock is dropped so the device can sleep until the alarm.
        boolean wasStandby = standby;
        standby = true;
        scheduleRecheck();
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (RuntimeException ignored) {}
        if (!wasStandby) {
            handler.post(() -> {
                stopLocation();
                updateStatus(STANDBY_TEXT);
            });
        }
    }

    /**
     * Does nothing unless in standby. It cancels the pending alarm so it cannot fire once polling
     * has resumed; the caller reposts the 10-second loop.
     */
    private void leaveStandby() {
        if (!standby) return;
        standby = false;
        cancelRecheck();
        handler.post(() -> updateStatus(RUN_TEXT));
    }

    /**
     * The same request code and action give the same PendingIntent each time. cancelRecheck
     * therefore matches what scheduleRecheck armed, and a new schedule replaces the old one.
     * Request code 1 belongs to the RESTART alarm in onTaskRemoved.
     */
    private PendingIntent recheckIntent() {
        return PendingIntent.getBroadcast(this, 2,
                new Intent(this, RestartReceiver.class).setAction(RestartReceiver.ACTION_RECHECK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void scheduleRecheck() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP with setAndAllowWhileIdle fires even in Doze, RECHECK_MS
            // (15 minutes) from now.
            if (am != null) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + RiderLogic.RECHECK_MS,
                    recheckIntent());
        } catch (RuntimeException e) {
            Log.w(TAG, "standby recheck alarm failed", e);
        }
    }

    private void cancelRecheck() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(recheckIntent());
        } catch (RuntimeException ignored) {}
    }

    /**
     * Skipped once running is false, so an update posted late during shutdown posts nothing.
     */
    private void updateStatus(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && running) nm.notify(ID_STATUS, statusNotification(text));
    }

    // Re-entry point used by RestartReceiver: the service resumes a saved
    // session, or stops itself when none is saved.
    static void startSaved(Context context) {
        try {
            // The started service must call startForeground promptly, and onStartCommand does so
            // even when it is about to stop for lack of a session. A refused start is swallowed.
            ContextCompat.startForegroundService(context, new Intent(context, RiderService.class));
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for recheckNow before any start command runs.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A token from the intent takes priority. Otherwise the in-memory token is kept, and only
        // an empty one is filled from the saved session.
        RiderStore store = RiderStore.of(this);

        // A fresh activate carries the token; a restart (after the OS killed the
        // process) does not, so resume from the saved session instead of stopping.
        String t = intent == null ? null : intent.getStringExtra("token");
        String intentBase = intent == null ? null : intent.getStringExtra("base");
        // A new token is adopted only if store.save succeeds. When the intent has no base, the
        // current base is used, and it passes through RiderInput.canonicalBase before use.
        if (t != null && store.save(t, intentBase == null ? base : intentBase)) {
            token = t;
            base = RiderInput.canonicalBase(intentBase == null ? base : intentBase);
        } else if (token.isEmpty()) {
            // saved[0] is the token and saved[1] the base. A null result leaves the token empty,
            // and the service then stops below.
            String[] saved = store.load();
            if (saved != null) {
                token = saved[0];
                base = saved[1];
            }
        }

        // Channels must exist before the notification is posted on Android O and later, so this
        // comes before enterForeground.
        createChannels();
        boolean foreground = enterForeground(statusNotification(standby ? STANDBY_TEXT : RUN_TEXT));
        if (!foreground) {
            Log.e(TAG, "startForeground failed for every service type; stopping");
        }
        // Stops only after startForeground was attempted. START_NOT_STICKY keeps the system from
        // recreating a service that has nothing to run.
        if (token.isEmpty() || !foreground) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The guard means a repeated start command cannot spawn a second worker thread or a second
        // poll loop.
        if (!running) {
            running = true;

            // A dedicated worker thread carries the 10-second status heartbeat,
            // so the blocking status check can never ANR the main thread.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Created once per service instance and reused across restarts of the loop.
            if (pm != null && wake == null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tadbir:rider");
                wake.setReferenceCounted(false);
            }
            worker = new HandlerThread("tadbir-rider-poll");
            worker.start();
            bg = new Handler(worker.getLooper());
            // The first poll runs at once, with no 10-second wait.
            bg.post(poll);

            // Location is managed separately in applyLocation().
            handler.post(this::applyLocation);
        } else if (standby) {
            // Already running in standby: check right now instead of waiting
            // out the quarter-hour alarm.
            recheckNow();
        }
        // START_STICKY lets the system recreate the service with a null intent, and the
        // saved-session branch above then resumes it.
        return START_STICKY;
    }

    // Periodic status check. Runs on the worker thread; state changes are
    // posted back to the main thread.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The decision decides whether the loop continues. RUN reposts in 10 seconds, and
            // network errors and non-200 replies also come back as RUN. STANDBY and STOP end the
            // loop: the next check then comes from the alarm or recheckNow, or stopForGood has
            // already been posted.
            if (!running) return;
            holdWake();
            RiderLogic.Decision decision = checkStatus();
            // running is checked again after the blocking call because onDestroy may have run
            // while it waited.
            if (running && bg != null) {
                if (decision == RiderLogic.Decision.STANDBY) {
                    enterStandby();
                } else if (decision == RiderLogic.Decision.RUN) {
                    leaveStandby();
                    heartbeat();
                    bg.postDelayed(this, RiderLogic.POLL_MS);
                }
            }
        }
    };

    private boolean hasLocationPermission() {
        // Either fine or coarse permission counts as having location.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Try each foreground-service type offered by RiderLogic in turn, so the
    // polling loop (the kill switch) survives a denied/revoked location
    // permission rather than the whole service dying.
    private boolean enterForeground(Notification notification) {
        // Tries, in order, the types RiderLogic.foregroundTypes returns for this API level and
        // permission state, and the first accepted one wins. From Android 14 there is no untyped
        // fallback, so false means every type was refused; on 29–33 the untyped call is also
        // tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (int type : RiderLogic.foregroundTypes(Build.VERSION.SDK_INT, hasLocationPermission())) {
                try {
                    startForeground(ID_STATUS, notification, type);
                    return true;
                } catch (RuntimeException e) {
                    Log.w(TAG, "startForeground type " + type + " refused", e);
                }
            }
        }
        // Below Android 14 fall back to the plain call without a type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(ID_STATUS, notification);
                return true;
            } catch (RuntimeException e) {
                Log.w(TAG, "startForeground refused", e);
            }
        }
        return false;
    }

    // Rider swiped the app away while still online: the service is
    // START_STICKY and will come back by itself, but an explicit alarm shortens
    // the gap between "swiped" and "tracking again" to a few seconds.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only when a session is saved. The alarm, request code 1 with action RESTART, fires 3_000
        // ms after the swipe; it uses plain set, not the while-idle variant.
        if (RiderStore.of(this).load() != null) {
            try {
                PendingIntent pi = PendingIntent.getBroadcast(this, 1,
                        new Intent(this, RestartReceiver.class).setAction(RestartReceiver.ACTION_RESTART),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am != null) am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 3_000L, pi);
            } catch (RuntimeException ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    /** Server says this session is over: stop tracking and FORGET the session,
     *  so START_STICKY has nothing to resume. Without clearing, a stickily-resumed
     *  process would silently re-read the old token. */
    private void stopForGood() {
        // The store is cleared before stopping, so a sticky restart finds no session and stops
        // itself. onDestroy does the rest of the teardown.
        RiderStore.of(this).clear();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // running goes false first so the poll on the worker sees it. quitSafely lets a poll
        // already in progress finish, but that poll then sees running false and does not repost.
        running = false;
        if (instance == this) instance = null;
        cancelRecheck();
        handler.removeCallbacksAndMessages(null);
        if (bg != null) bg.removeCallbacksAndMessages(null);
        if (worker != null) worker.quitSafely();
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        } catch (Exception ignored) {}
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Only the ring is cancelled explicitly; the status notification goes away with the
        // foreground service.
        if (nm != null) nm.cancel(ID_RING);
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O, so older versions return here.
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Low importance keeps the always-present status notification silent.
        NotificationChannel status = new NotificationChannel(
                CH_STATUS, "حالة السائق", NotificationManager.IMPORTANCE_LOW);
        status.setDescription("إشعار ثابت ما دام التطبيق يستلم الطلبات");
        nm.createNotificationChannel(status);

        ordersChannel();
    }

    private static int toneSound(String key) {
        // Any unmatched key falls back to R.raw.ring.
        switch (key) {
            case "urgent": return R.raw.ring_urgent;
            case "digital": return R.raw.ring_digital;
            case "bell": return R.raw.ring_bell;
            case "whistle": return R.raw.ring_whistle;
            case "calm": return R.raw.ring_calm;
            default: return R.raw.ring;
        }
    }

    // Android notification channels are immutable once created: a changed
    // ring sound for an existing channel id would be silently ignored.
    // Each pick gets its own channel; the rest are swept away.
    private String ordersChannel() {
        // Each tone maps to its own channel id through RiderLogic.ordersChannel. For example,
        // switching from "bell" to "calm" deletes the bell channel, then creates the calm channel
        // with ring_calm. Every other tone's channel is removed, so only the current one remains.
        String tone = RiderStore.of(this).tone();
        String id = RiderLogic.ordersChannel(tone);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id;

        for (String key : RiderInput.TONES) {
            String other = RiderLogic.ordersChannel(key);
            if (!other.equals(id) && nm.getNotificationChannel(other) != null) {
                nm.deleteNotificationChannel(other);
            }
        }
        NotificationChannel orders = nm.getNotificationChannel(id);
        // An existing channel is returned unchanged, because its sound and vibration can no longer
        // be changed.
        if (orders != null) return id;

        orders = new NotificationChannel(id, "طلبات جاهزة", NotificationManager.IMPORTANCE_HIGH);
        orders.setDescription("رنين عند وجود طلب جاهز بانتظار سائق");
        // The raw resource of the chosen tone, addressed through an android.resource URI for this
        // package.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + toneSound(tone));
        orders.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        orders.enableVibration(true);
        // 0 ms delay, then three 400 ms pulses separated by 200 ms pauses; the same pattern is set
        // on the notification for pre-O devices.
        orders.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Ring alerts follow Do Not Disturb rather than overriding it.
        orders.setBypassDnd(false);
        nm.createNotificationChannel(orders);
        return id;
    }

    private PendingIntent openApp() {
        return openApp(false);
    }

    private PendingIntent openApp(boolean ring) {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP delivers the intent to a running MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_RING, ring);
        // Request codes 0 and 1 keep the two PendingIntents apart. With one shared code,
        // FLAG_UPDATE_CURRENT would overwrite the other's EXTRA_RING value.
        return PendingIntent.getActivity(this, ring ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification statusNotification(String text) {
        // Ongoing, so the rider cannot swipe away the status shown while the service is in the
        // foreground.
        return new NotificationCompat.Builder(this, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat_rider)
                .setContentTitle("تدبير — السائق")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(openApp())
                .build();
    }

    /**
     * Posted to main on every poll that reports ready orders, so the same id is re-posted every 10
     * seconds. setOnlyAlertOnce(false) makes each re-post sound and vibrate again. The full-screen
     * intent opens MainActivity with EXTRA_RING true.
     */
    private void ring(int ready, int fresh) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification n = new NotificationCompat.Builder(this, ordersChannel())
                .setSmallIcon(R.drawable.ic_stat_rider)
                .setContentTitle(RiderLogic.ringTitle(ready, fresh))
                .setContentText(RiderLogic.ringText(ready, fresh))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(openApp())
                .setFullScreenIntent(openApp(true), true)
                .setVibrate(new long[]{0, 400, 200, 400, 200, 400})
                .build();
        nm.notify(ID_RING, n);
    }

    /** Polls the status endpoint, rings the phone when a job is waiting, and
     *  reports the server's verdict. STOP is executed here; STANDBY is
     *  executed by the caller on the worker thread. */
    private RiderLogic.Decision checkStatus() {
        try {
            // Runs on the worker thread. The standby=1 query is sent on every poll, whether or not
            // the service is in standby.
            URL url = new URL(base + "/api/d/" + token + "/status?standby=1");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            int code = c.getResponseCode();
            // RiderLogic.shouldStop decides from the response code whether the session has ended.
            // Location is switched off and the stop is posted to main before the body is read.
            if (RiderLogic.shouldStop(code, true, 1)) {   // session was killed server-side
                setLocationMode(LocationPolicy.Mode.OFF);
                handler.post(this::stopForGood);
                return RiderLogic.Decision.STOP;
            }
            // A non-200 reply that is not a stop keeps the loop running and leaves the ring and
            // the location mode as they were; its connection is closed.
            if (code != 200) { c.disconnect(); return RiderLogic.Decision.RUN; }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject json = new JSONObject(sb.toString());
            // "ring" is used whenever it is present, and "ready" only otherwise. For example,
            // {"ring":0,"ready":3} gives 0 and cancels the ring.
            int ready = json.has("ring") ? json.optInt("ring", 0) : json.optInt("ready", 0);
            int fresh = json.optInt("fresh", 0);
            int mine = json.optInt("mine", 0);
            boolean open = json.optBoolean("active", true);  // assume open when absent

            NotificationManager nm = getSystemService(NotificationManager.class);
            // A positive count posts the ring to main. Otherwise any ring is cancelled right away
            // from the worker thread.
            if (ready > 0) {
                handler.post(() -> ring(ready, fresh));
            } else if (nm != null) {
                nm.cancel(ID_RING);
            }

            // A missing "kind" is passed as an empty string. LocationPolicy.mode then turns the
            // decision, open flag and mine count into the wanted location mode.
            RiderLogic.Decision decision = RiderLogic.decide(code, open, json.optString("kind", ""), mine);
            // Location reporting follows the decision, the open flag and the rider's own order count.
            setLocationMode(LocationPolicy.mode(decision, open, mine));
            if (decision == RiderLogic.Decision.STOP) {
                handler.post(this::stopForGood);    // forget the session
            }
            return decision;
        } catch (Exception e) { // network hiccup -> keep trying
            return RiderLogic.Decision.RUN;
        }
    }

    /** Record what the state now calls for and converge the providers on the main thread. */
    private void setLocationMode(LocationPolicy.Mode mode) {
        // Safe to call from any thread: only the volatile field is written here, and the providers
        // change on main.
        wantMode = mode;
        handler.post(this::applyLocation);
    }

    /** Release the location providers (idempotent). Runs on the main thread. */
    private void stopLocation() {
        // Always cancels a pending permission retry, even when the providers are already off.
        handler.removeCallbacks(retryLocation);
        if (locMode == LocationPolicy.Mode.OFF) return;
        locMode = LocationPolicy.Mode.OFF;
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        } catch (Exception ignored) {}
    }

    /** Converge the location providers onto wantMode. Idempotent: re-running it when the
     *  effective mode has not changed is a no-op (so a frequent poll-success cannot churn GPS).
     *  All location I/O is on main. */
    private void applyLocation() {
        // The target is OFF whenever the service is stopped, in standby, or without a token,
        // whatever wantMode asks for.
        LocationPolicy.Mode target = (running && !standby && !token.isEmpty()) ? wantMode : LocationPolicy.Mode.OFF;
        if (target == LocationPolicy.Mode.OFF) { stopLocation(); return; }
        if (target == locMode) return; // no churn when already on the requested cadence

        if (!hasLocationPermission()) {
            // Permission may be granted later; retry shortly.
            handler.removeCallbacks(retryLocation);
            // Keeps retrying every 15 seconds until permission appears or the target becomes OFF.
            handler.postDelayed(retryLocation, 15_000);
            return;
        }

        // Coming from OFF: re-enter the foreground so the service type can include location now.
        if (locMode == LocationPolicy.Mode.OFF) {
            // Going from OFF to a tracking mode re-runs enterForeground so that, with permission
            // now granted, the type list can include location.
            enterForeground(statusNotification(RUN_TEXT));
        }

        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Clearing first keeps a mode change from leaving the old registration active
            // alongside the new one.
            lm.removeUpdates(this); // clear loose providers before re-registering at the new mode
            locMode = target;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Each provider gets the LocationPolicy interval and distance for its kind (true
                // for GPS). Callbacks arrive on the main looper, so onLocationChanged reads
                // locMode on the thread that writes it.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        LocationPolicy.minTimeMs(target, true), LocationPolicy.minDistanceM(target, true), this, Looper.getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        LocationPolicy.minTimeMs(target, false), LocationPolicy.minDistanceM(target, false), this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Permission revoked between check and call.
        }
    }

    // Heartbeat driven by the background poll loop: resends the freshest last known
    // fix, at most every three minutes, when LocationPolicy says one is due.
    private void heartbeat() {
        // Runs on the worker thread after each RUN poll. For example, with a last send at 100_000
        // ms and now at 250_000 ms, the gap is 150 s, under 180 s, so nothing is sent.
        LocationPolicy.Mode mode = standby ? LocationPolicy.Mode.OFF : wantMode;
        if (mode == LocationPolicy.Mode.OFF || token.isEmpty() || !hasLocationPermission()) return;
        long now = SystemClock.elapsedRealtime();
        if (lastLocationSent != 0 && (now - lastLocationSent) < LocationPolicy.HEARTBEAT_MS) return;
        Location loc = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            // Keeps the newer of the GPS and network last-known fixes, compared by
            // elapsedRealtimeNanos.
            for (String provider : providers) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (loc == null
                        || last.getElapsedRealtimeNanos() > loc.getElapsedRealtimeNanos())) {
                    loc = last;
                }
            }
        } catch (Exception e) {
            return;
        }
        // Nanoseconds are divided down to milliseconds: a fix 5_000_000_000 ns old gives 5000 ms.
        // -1 only marks a missing fix, which returns anyway.
        long fixAgeMs = loc == null ? -1
                : (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        if (loc == null
                || !LocationPolicy.heartbeatDue(mode, true, lastLocationSent, now, fixAgeMs)) {
            return;
        }
        send(loc, now);
    }

    // Moving / immediate path only.
    @Override
    public void onLocationChanged(Location location) {
        long now = SystemClock.elapsedRealtime();
        // Throttled by the mode actually registered (locMode), and shares lastLocationSent with
        // the heartbeat, so one path's send delays the other.
        if (!LocationPolicy.shouldSend(locMode, !token.isEmpty(), lastLocationSent, now)) return;
        send(location, now);
    }

    private void send(Location location, long now) {
        // Written before the thread starts, so either path sees the new time at once.
        lastLocationSent = now;
        final String url = base + "/api/d/" + token + "/location";
        final double lat = location.getLatitude(), lng = location.getLongitude();
        // A new thread per send keeps network IO off both the main thread and the poll thread.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                c.setRequestProperty("Content-Type", "application/json");
                // Locale.US forces a dot decimal separator and Western digits on any device
                // locale; six decimals are kept.
                String body = String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}", lat, lng);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the request. The body is ignored, and
                // failures are dropped without retry.
                c.getResponseCode();
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Empty LocationListener callbacks: provider changes only take effect at the next registration
     * in applyLocation.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    /**
     * Started-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
