/*
 * Checks the background side of the app against the store: OrderNotificationService polling in the
 * foreground, the periodic OrderPollJobService, and BootReceiver reached by boot or by the alarm
 * the service arms. It also checks what a single poll does with the server's answer. Each test
 * first stores its own deviceId and expects the notifications the store answers for that id. The
 * test then checks the posted notifications and their channels, the values written back to prefs,
 * the alarm aimed at BootReceiver and the pending job 601101. Polls run either through the service
 * or job, through broadcasts, or through a direct call to pollServerOnce(app).
 */
package com.zalrotra.arani;

import static com.zalrotra.arani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test here polls, so the store is started before each one.
     */
    @Before
    public void store() throws Exception {
        startStore();
    }

    /**
     * Asserts that the next alarm fires exactly delayMs after the current elapsed realtime and
     * that its PendingIntent broadcasts to BootReceiver. Exact equality holds because the
     * elapsed-realtime clock seen here moves only when the test advances the looper.
     */
    private static void assertAlarmToBootReceiverIn(long delayMs) {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(SystemClock.elapsedRealtime() + delayMs, alarm.getTriggerAtMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootReceiver.class.getName(), broadcast.getComponent().getClassName());
    }

    @Test
    public void serviceRunsInForegroundPollsEveryFiveSecondsAndRearmsTheAlarm() throws Exception {
        prefs().edit().putString("deviceId", "dev_service").commit();
        ServiceController<OrderNotificationService> controller =
                Robolectric.buildService(OrderNotificationService.class).create().startCommand(0, 1);
        // 9001 is the id the service gives its foreground notification.
        assertEquals(9001, shadowOf(controller.get()).getLastForegroundNotificationId());
        awaitNotification("live_svc");
        // A normal start arms the wake alarm 12000 ms ahead.
        assertAlarmToBootReceiverIn(12000);

        // The notification id is taken as Math.abs of the string id's hashCode. Cancelling it
        // shows whether the next poll posts live_svc again.
        notificationManager().cancel(Math.abs("live_svc".hashCode()));
        // Advancing the looper by 5 s brings the service's next poll due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitNotification("live_svc");

        // Removing the task re-arms the alarm at 1500 ms and keeps the job pending; destroying the
        // service then arms it at 3000 ms.
        controller.get().onTaskRemoved(null);
        assertAlarmToBootReceiverIn(1500);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));
        controller.destroy();
        assertAlarmToBootReceiverIn(3000);
    }

    @Test
    public void onePollStoresTheActorAndPostsEachNotificationWithItsTarget() throws Exception {
        prefs().edit().putString("deviceId", "dev_poll").putString("email", "meena@example.com").commit();
        // The assertions follow the call with no waiting, so the poll's effects must already be in
        // place when it returns.
        OrderNotificationService.pollServerOnce(app);

        // The actor in the poll answer fills in userId m19 and role admin for this device and
        // email.
        assertEquals("m19", prefs().getString("userId", ""));
        assertEquals("admin", prefs().getString("role", ""));
        Notification customer = posted("cust_19");
        assertEquals(OrderNotificationService.CHANNEL_HIGH_ID, customer.getChannelId());
        assertEquals("/orders/19", targetUrl(customer));
        Notification admin = posted("adm_19");
        assertEquals(OrderNotificationService.CHANNEL_ADMIN_ID, admin.getChannelId());
        // The admin notification's tap intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(admin.contentIntent).getSavedIntent().getComponent().getClassName());
        // The admin channel's sound URI ends with the id of the raw admin_order_alarm resource.
        assertTrue(notificationManager().getNotificationChannel(OrderNotificationService.CHANNEL_ADMIN_ID)
                .getSound().toString().endsWith("/" + R.raw.admin_order_alarm));
    }

    @Test
    public void periodicJobStartsTheServiceArmsTheAlarmPollsAndFinishes() throws Exception {
        prefs().edit().putString("deviceId", "dev_job").commit();
        // onStartJob returning true means the job keeps running after the call returns and reports
        // jobFinished later.
        OrderPollJobService job = Robolectric.setupService(OrderPollJobService.class);
        assertTrue(job.onStartJob(null));
        awaitNotification("job_20");
        // Waits up to 100 × 20 ms, about 2 s, for the job to finish after its poll.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(serviceStarted());
        assertAlarmToBootReceiverIn(12000);
    }

    @Test
    public void bootAndAlarmBroadcastsScheduleStartArmAndPoll() throws Exception {
        prefs().edit().putString("deviceId", "dev_boot").commit();
        // A single boot broadcast schedules the job, starts the service, arms the alarm and polls.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitNotification("boot_21");
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));
        assertTrue(serviceStarted());
        assertAlarmToBootReceiverIn(12000);

        // The armed alarm fires: BootReceiver runs again and starts the service once more.
        app.getSystemService(JobScheduler.class).cancelAll();
        // The jobs were cancelled first, so the pending job checked below must have been scheduled
        // again by this run. send() fires the alarm's PendingIntent, and idling the looper
        // delivers the broadcast.
        nextAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceStarted());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));
    }

    @Test
    public void adminAlarmChannelForEachTriggerElseCustomerChannel() {
        prefs().edit().putString("deviceId", "dev_alarm").commit();
        OrderNotificationService.pollServerOnce(app);
        // Each of these ids must land on the admin channel, while c_plain must fall to the high
        // channel.
        for (String id : new String[]{"a_new", "a_high", "a_cancel", "a_role", "a_sound", "a_url"}) {
            assertEquals(id, OrderNotificationService.CHANNEL_ADMIN_ID, posted(id).getChannelId());
        }
        assertEquals(OrderNotificationService.CHANNEL_HIGH_ID, posted("c_plain").getChannelId());
    }

    @Test
    public void postedIdsAreSkippedInMemoryAndFromPrefsButLiveIdsAlwaysPost() {
        // notified_ids_csv holds each id wrapped in pipes, all joined together. d_csv is already
        // recorded, so it must not post.
        prefs().edit().putString("deviceId", "dev_dedup").putString("notified_ids_csv", "|d_csv|").commit();
        OrderNotificationService.pollServerOnce(app);
        assertNotNull(posted("d_mem"));
        assertNotNull(posted("live_d"));
        assertNull(posted("d_csv"));
        // After the poll, d_mem is prepended to the record, and live_d is not added to it.
        assertEquals("|d_mem||d_csv|", prefs().getString("notified_ids_csv", ""));

        // With the saved record gone, the in-memory one still skips both.
        prefs().edit().remove("notified_ids_csv").commit();
        // The cancel lets posted() report only what the second poll posts.
        notificationManager().cancelAll();
        OrderNotificationService.pollServerOnce(app);
        assertNull(posted("d_mem"));
        assertNull(posted("d_csv"));
        assertNotNull(posted("live_d"));
    }

    @Test
    public void actorFieldsOnlyFillIn() {
        prefs().edit().putString("deviceId", "dev_actor").putString("userId", "kept").putString("phone", "9000000099").commit();
        OrderNotificationService.pollServerOnce(app);
        // Matched by phone: the server's user fills every field.
        assertEquals("u_actor", prefs().getString("userId", ""));
        assertEquals("actor@example.com", prefs().getString("email", ""));

        // clear() also drops the stored phone, leaving only deviceId and userId for the unmatched
        // case.
        prefs().edit().clear().putString("deviceId", "dev_actor").putString("userId", "kept").commit();
        OrderNotificationService.pollServerOnce(app);
        // Not matched: the actor has only the caller's role, which clears nothing.
        assertEquals("kept", prefs().getString("userId", ""));
        assertEquals("customer", prefs().getString("role", ""));
    }

    @Test
    public void backgroundSyncOffStopsTheServiceTheAlarmAndThePoll() {
        // With bg_sync_enabled false, the service stops itself on create and answers
        // START_NOT_STICKY. Scheduling arms no alarm, and a poll posts nothing.
        prefs().edit().putBoolean("bg_sync_enabled", false).putString("deviceId", "dev_service").commit();
        ServiceController<OrderNotificationService> controller = Robolectric.buildService(OrderNotificationService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 2));
        OrderNotificationService.scheduleNextAlarmWakeup(app, 12000);
        assertNull(nextAlarm());
        OrderNotificationService.pollServerOnce(app);
        assertEquals(0, shadowOf(notificationManager()).size());
    }
}
