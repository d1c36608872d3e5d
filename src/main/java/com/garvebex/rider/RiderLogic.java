/*
 * Holds stateless helpers for the rider service, each depending only on its arguments. They map a
 * status response to RUN, STANDBY or STOP and pick foreground service types by SDK level and
 * background location permission. They also choose a notification channel per ring tone and build
 * the ring title and text from total and new order counts.
 */
package com.garvebex.rider;

final class RiderLogic {
    private RiderLogic() {}

    enum Decision { STOP, STANDBY, RUN }

    /** أنواع خدمة المقدمة: نوع الاستخدام الخاص على أندرويد ١٤+،
     *  ونوع الموقع على أندرويد ١٠+ عند توفر إذن الموقع. */
    static int[] foregroundTypes(int sdkInt, boolean hasBackgroundLocation) {
        // SDK 29 is Android 10 and 34 is Android 14. Example: SDK 33 without background location
        // gives an empty array, while SDK 34 without it still gives special use.
        if (sdkInt < android.os.Build.VERSION_CODES.Q) {
            return new int[0]; // لا أنواع على ما قبل أندرويد ١٠
        }
        if (sdkInt < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return hasBackgroundLocation
                ? new int[] {android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION}
                : new int[0];
        }
        return hasBackgroundLocation
            ? new int[] {
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE }
            : new int[] {
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE };
    }

    static String ordersChannel(String tone) {
        // قناة خاصة لكل نغمة صالحة غير الافتراضية، وإلا القناة v1.
        if (RiderInput.validTone(tone) && !RiderInput.DEFAULT_TONE.equals(tone)) {
            return "rider_orders_" + tone;
        }
        return "rider_orders_v1";
    }

    /** التوقف عند سحب الصلاحية (403/404)، أو عند 200 والمندوب غير نشط وبلا طلبات نشطة. */
    static boolean shouldStop(int responseCode, boolean active, int activeOrders) {
        boolean revoked = responseCode == 403 || responseCode == 404;
        // Any other code, such as 500 or 401, never stops, so failed or unexpected responses keep
        // the service running.
        boolean offShift = responseCode == 200 && !active && activeOrders == 0;
        return revoked || offShift;
    }

    static final long POLL_MS = 10_000L;
    static final long WAKE_MS = 30_000L;
    static final long RECHECK_MS = 15 * 60_000L;

    /** عند التوقف: انتظار (STANDBY) فقط إذا كان الرد 200 والحالة «restaurant»، وإلا STOP. */
    static Decision decide(int responseCode, boolean active, String approvalStatus, int activeOrders) {
        // Example: 200, inactive, zero orders and status restaurant give STANDBY. The same with
        // 403 gives STOP, and 200 with one active order gives RUN.
        if (!shouldStop(responseCode, active, activeOrders)) return Decision.RUN;
        return (responseCode == 200 && "restaurant".equals(approvalStatus))
            ? Decision.STANDBY : Decision.STOP;
    }

    /**
     * نص إشعار الرنة:
     * - عنوانان مختلفان لجاهز/جديد حسب readyCount
     * - صيغة المفرد لطلب واحد والجمع لأكثر
     * - readyCount = total - newOrders بعد حصر newOrders بين 0 و total
     */
    static String ringTitle(int total, int newOrders) {
        return readyCount(total, newOrders) > 0
            ? "\uD83D\uDD14 طلب جاهز"
            : "\uD83D\uDD14 طلب توصيل جديد";
    }

    static String ringText(int total, int newOrders) {
        int readyCount = readyCount(total, newOrders);
        // newCount always equals the clamped newOrders. Example: total 3 and new 1 give ready 2
        // and new 1, so the plural ready text gets a "(+1 جديد)" suffix.
        int newCount = total - readyCount;
        if (readyCount == 0) {
            return newCount == 1
                ? "طلب توصيل جديد — اقبله الآن"
                : newCount + " طلبات توصيل جديدة — اقبلها الآن";
        }
        String base = readyCount == 1
            ? "طلب جاهز بانتظار سائق — اقبله الآن"
            : readyCount + " طلبات جاهزة بانتظار سائق — اقبلها الآن";
        return newCount > 0 ? base + " (+" + newCount + " جديد)" : base;
    }

    private static int readyCount(int total, int newOrders) {
        // Clamping keeps the count in range. Example: newOrders 5 with total 3 gives known 3 and
        // ready 0. A negative newOrders gives known 0, and a negative total yields ready 0.
        int known = Math.max(0, Math.min(newOrders, total));
        return Math.max(0, total - known);
    }
}
