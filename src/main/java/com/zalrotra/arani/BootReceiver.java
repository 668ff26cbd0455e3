package com.zalrotra.arani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives boot and alarm-poll broadcasts. Re-schedules the periodic job, starts the
 * background notification service, re-arms the wakeup alarm and polls the server once.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Steps 1 to 3 run on the main thread before goAsync. An exception in any of them skips the
     * rest, including the poll, and is swallowed.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || context == null) return;
        try {
            // 1. Re-schedule the periodic polling JobService
            MainActivity.schedulePeriodicJob(context);
            
            // 2. Start the background polling foreground service
            MainActivity.startBackgroundNotificationService(context);
            
            // 3. Arm the next alarm wakeup in 12 seconds
            OrderNotificationService.scheduleNextAlarmWakeup(context, 12000);
            
            // 4. Keep broadcast alive in a background thread to fetch immediate notifications without ANR limits.
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            // goAsync keeps the broadcast open until pendingResult.finish(). That call sits in
            // finally, so it runs even when the poll throws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.PowerManager.WakeLock wakeLock = null;
                    try {
                        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "MapleMart:BootReceiverWakeLock");
                            wakeLock.setReferenceCounted(false);
                            // The lock is not reference-counted and times out after 10 seconds, so
                            // it lapses by itself if release is never reached. pollServerOnce also
                            // takes its own lock.
                            wakeLock.acquire(10000);
                        }
                        OrderNotificationService.pollServerOnce(context);
                    } catch (Throwable inner) {
                    } finally {
                        if (wakeLock != null) {
                            try {
                                if (wakeLock.isHeld()) wakeLock.release();
                            } catch (Throwable ignored) {}
                        }
                        try {
                            pendingResult.finish();
                        } catch (Throwable ignored) {}
                    }
                }
            }).start();
        } catch (Throwable ignored) {}
    }
}
