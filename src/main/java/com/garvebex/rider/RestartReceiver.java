/*
 * Accepts only the two actions declared here and returns early when RiderStore has no saved rider
 * data. Otherwise a recheck is handed to the running RiderService, and a restart, or a recheck
 * nobody handled, starts the service from saved data.
 */
package com.garvebex.rider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * يُعيد تشغيل خدمة المندوب عند إنذار إعادة التشغيل أو الفحص الدوري.
 * لا يفعل شيئًا إذا لم تكن هناك بيانات محفوظة للمندوب.
 */
public class RestartReceiver extends BroadcastReceiver {

    static final String ACTION_RESTART = "com.garvebex.rider.RESTART";
    static final String ACTION_RECHECK = "com.garvebex.rider.RECHECK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // A null intent yields a null action and is ignored.
        if (!ACTION_RESTART.equals(action) && !ACTION_RECHECK.equals(action)) return;

        if (RiderStore.of(context).load() == null) return; // لا بيانات محفوظة

        // الفحص الدوري يُجرى في الخدمة الجارية إن أمكن، وإلا نُعيد تشغيلها
        if (ACTION_RECHECK.equals(action) && RiderService.recheckNow()) return;

        RiderService.startSaved(context);
    }
}
