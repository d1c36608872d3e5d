/*
 * Hosts the Capacitor bridge with the rider plugin registered. It lets the window show over the
 * lock screen and turn the display on only when the launching or re-delivered intent carries the
 * tadbir_ring extra. Stopping the activity clears both flags again.
 */
package com.garvebex.rider;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // نُسجّل إضافتنا الأصلية قبل super.onCreate
        registerPlugin(TadbirRiderPlugin.class);
        super.onCreate(savedInstanceState);
        // تظهر فوق شاشة القفل فقط إذا فُتحت من الرنة
        showOverLockScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent without the ring extra switches both flags off.
        showOverLockScreen(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // عند الإخفاء نُعيد قفل الشاشة كالمعتاد
        showOverLock(false);
    }

    /** شاشة التطبيق فوق القفل أثناء الرنين فقط */
    private void showOverLockScreen(Intent intent) {
        showOverLock(intent != null && intent.getBooleanExtra(RiderService.EXTRA_RING, false));
    }

    private void showOverLock(boolean on) {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27. On older versions this
        // method changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        }
    }
}
