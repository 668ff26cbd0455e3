/*
 * Keeps order alerts arriving while the app is in the background. A foreground service runs a
 * main-thread loop that, every five seconds, hands a network poll to one worker thread and moves a
 * wakeup alarm twelve seconds ahead. The static helpers are shared with the boot receiver and the
 * job service. pollServerOnce fetches pending notifications using saved identity fields and
 * session cookies. postHeadsUpNotification shows each notification once, either on a loud admin
 * channel or on a silent customer channel. The service, the poll and the alarm helper all check
 * the bg_sync_enabled preference first, so turning it off stops polling, alarms and the persistent
 * notification.
 */
package com.zalrotra.arani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background order notification service.
 * 
 * - Runs as a foreground service with a persistent notification.
 * - Polls the store notifications API every 5 seconds and re-arms a wakeup alarm.
 * - Admin order alerts use the alarm channel and play the alarm sound;
 *   customer updates are silent visual banners.
 * - Shows the launcher icon as the large icon.
 */
public class OrderNotificationService extends Service {
    
    /**
     * Created on the main looper in onCreate, and pollRunnable reposts itself through it.
     */
    private Handler handler;
    /**
     * There is one worker thread, so polls queued by the loop and by onStartCommand run one after
     * another and never overlap within this service. onDestroy shuts it down.
     */
    private ExecutorService executor;
    /**
     * Set before the first post and cleared in onDestroy, so a pollRunnable that is already queued
     * exits without polling.
     */
    private boolean isRunning = false;
    
    /**
     * The alarm lead of 12 s is 2.4 of these periods, so while the loop runs the alarm stays ahead
     * of it.
     */
    private static final long POLL_INTERVAL_MS = 5000; // Poll every 5 seconds (12 times a minute)
    /**
     * Once a channel is created, the system keeps its importance, sound and vibration, so changing
     * those settings needs a new channel id.
     */
    public static final String CHANNEL_BG_SYNC_ID = "jbs_bg_sync_v4";
    public static final String CHANNEL_HIGH_ID = "jbs_customer_orders_silent_v4";
    public static final String CHANNEL_ADMIN_ID = "jbs_admin_orders_v4";
    /**
     * The persistent notification's id. postHeadsUpNotification steers around it so that an alert
     * never replaces it.
     */
    static final int FOREGROUND_SERVICE_ID = 9001;
    /**
     * A process-wide set of ids already shown. It is synchronized because the worker thread, the
     * boot receiver's thread and the job thread can each post. It is lost when the process dies,
     * which is why ids are also stored in preferences.
     */
    private static final Set<String> RECENT_NOTIFIED_IDS = java.util.Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onCreate() {
        super.onCreate();
        // Respect user configuration pref to stop background alerts completely
        if (!getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bg_sync_enabled", true)) {
            stopSelf();
            return;
        }
        // The channels must exist before the foreground notification is built on the sync channel.
        createChannels(this);
        promoteToForeground();
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        isRunning = true;
        // post, rather than a direct call, runs the first poll after onCreate returns. Later start
        // commands see isRunning already true.
        handler.post(pollRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If bg_sync is toggled off by the user, stop the service and remove its notification
        if (!getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bg_sync_enabled", true)) {
            try {
                stopForeground(true);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(FOREGROUND_SERVICE_ID);
            } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // Calling startForeground again with the same id updates the existing notification rather
        // than adding a second one.
        createChannels(this);
        promoteToForeground();
        // Starts the loop if it is idle; otherwise it queues one immediate poll on the worker, so
        // each start command gives a fresh fetch without starting a second loop.
        if (!isRunning) {
            isRunning = true;
            handler.post(pollRunnable);
        } else if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    pollServerOnce(OrderNotificationService.this);
                }
            });
        }
        // Schedule the next alarm wakeup for Doze resilience
        scheduleNextAlarmWakeup(this, 12000); 
        // START_STICKY asks the system to recreate the service after it is killed; the disabled
        // branch returns START_NOT_STICKY so that a stopped service stays stopped.
        return START_STICKY;
    }

    /**
     * Builds the ongoing notification on the low-importance sync channel and makes the service a
     * foreground service; tapping the notification brings MainActivity to the front.
     */
    private void promoteToForeground() {
        try {
            // Respect pref: do not start persistent notifications if notifications are paused
            if (!getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bg_sync_enabled", true)) return;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code FOREGROUND_SERVICE_ID keeps this PendingIntent apart from the alert
            // PendingIntents, which use each alert's own notify id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, FOREGROUND_SERVICE_ID, notificationIntent, flags);
            
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_BG_SYNC_ID);
            } else {
                builder = new Notification.Builder(this);
                // Before Android 8 there are no channels, so minimum priority stands in for the
                // sync channel's low importance.
                builder.setPriority(Notification.PRIORITY_MIN);
            }
            
            builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Maple Mart • Live Order Alerts Active")
                .setContentText("Listening 24/7 for new orders & delivery status updates")
                .setOngoing(true)
                .setContentIntent(pendingIntent);
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.parseColor("#059669"));
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
            
            Notification notification = builder.build();
            // On Android 10+ pass the data sync foreground service type explicitly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_SERVICE_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_SERVICE_ID, notification);
            }
        } catch (Throwable ignored) {
            // Ignore if the OS rejects foreground promotion
        }
    }

    /**
     * Schedules an alarm broadcast to BootReceiver that wakes the device, even in Doze,
     * so that notifications are polled again.
     */
    public static void scheduleNextAlarmWakeup(Context context, long delayMs) {
        // For example, delayMs 12000 at elapsedRealtime 100000 sets the trigger at 112000.
        // alarmPollIntent returns the same PendingIntent each time, so this replaces any alarm
        // still pending.
        try {
            // Respect user preference to stop background loops immediately
            if (!context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bg_sync_enabled", true)) return;
            
            // pollRunnable re-arms at +12 s every 5 s, so while the loop lives the alarm keeps
            // moving forward. It only fires once the loop stops.
            PendingIntent pi = alarmPollIntent(context);
            android.app.AlarmManager am = (android.app.AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Elapsed realtime keeps counting during sleep and ignores wall-clock changes, so
                // the delay holds across clock adjustments.
                long triggerAt = android.os.SystemClock.elapsedRealtime() + delayMs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setAndAllowWhileIdle can fire during Doze, although the system limits how
                    // often such alarms are delivered.
                    am.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                } else {
                    am.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The alarm's broadcast to BootReceiver. A fixed request code and an identical intent give the
     * same PendingIntent on every call, so each arming replaces the pending alarm instead of adding
     * one, and the same PendingIntent cancels it.
     */
    static PendingIntent alarmPollIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), BootReceiver.class);
        // BootReceiver runs the same steps for any intent, so this action only tells the alarm
        // apart from boot broadcasts.
        intent.setAction("com.zalrotra.arani.ACTION_ALARM_POLL");
        intent.setPackage(context.getPackageName());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The fixed request code 601102 is what makes each call return the same PendingIntent.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 601102, intent, flags);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // When the task is removed from recents, a 1.5 s alarm and the periodic job are set so
            // that polling can resume if the process is then killed.
            scheduleNextAlarmWakeup(getApplicationContext(), 1500);
            MainActivity.schedulePeriodicJob(getApplicationContext());
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag and removing callbacks ends the loop. shutdownNow interrupts any poll
        // in flight. The 3 s alarm then wakes BootReceiver, which starts the service again and
        // polls once.
        isRunning = false;
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        // When service gets destroyed, ensure a wakeup alarm fires again in seconds
        scheduleNextAlarmWakeup(getApplicationContext(), 3000);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the self-reposting chain once onDestroy has cleared the flag.
            if (!isRunning) return;
            // The network call goes to the worker because this runs on the main looper. A slow
            // poll only delays the polls queued behind it.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    pollServerOnce(OrderNotificationService.this);
                }
            });
            // Re-arm the wakeup alarm 12 seconds ahead
            scheduleNextAlarmWakeup(OrderNotificationService.this, 12000);
            // Posting the same runnable again forms the 5 s loop; removeCallbacks in onDestroy
            // breaks it.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /**
     * Blocks on the network, so it runs on a background thread: the service worker, BootReceiver's
     * thread or the job's thread. On any failure it returns quietly and releases the connection
     * and the wake lock.
     */
    public static void pollServerOnce(Context context) {
        // Respect user preference to pause background fetches instantly
        if (!context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("bg_sync_enabled", true)) {
            return;
        }
        android.os.PowerManager.WakeLock wakeLock = null;
        HttpURLConnection conn = null;
        try {
            // Acquire short partial wake lock to keep the CPU alive while making the poll request
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "MapleMart:OrderPollWakeLock");
                // Because the lock is not reference counted, one release frees it. The 10 s
                // timeout frees it even if release never runs.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(10000); // Safe 10 seconds timeout
            }

            android.content.SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
            // deviceId is always sent; the other fields are added only when they are non-empty.
            // For example, with no userId, email or phone saved, the query gains only deviceId and
            // role=customer.
            String deviceId = prefs.getString("deviceId", "");
            String userId = prefs.getString("userId", "");
            String email = prefs.getString("email", "");
            String phone = prefs.getString("phone", "");
            String role = prefs.getString("role", "customer");
            String savedCookies = prefs.getString("cookies", "");
            
            StringBuilder urlBuilder = new StringBuilder("https://maplemart.example/api/notifications?poll=1&channel=native_apk");
            // URLEncoder encodes each value for a query string, so "@" becomes %40 and a space
            // becomes "+".
            urlBuilder.append("&deviceId=").append(java.net.URLEncoder.encode(deviceId, "UTF-8"));
            if (!userId.isEmpty()) urlBuilder.append("&userId=").append(java.net.URLEncoder.encode(userId, "UTF-8"));
            if (!email.isEmpty()) urlBuilder.append("&email=").append(java.net.URLEncoder.encode(email, "UTF-8"));
            if (!phone.isEmpty()) urlBuilder.append("&phone=").append(java.net.URLEncoder.encode(phone, "UTF-8"));
            if (!role.isEmpty()) urlBuilder.append("&role=").append(java.net.URLEncoder.encode(role, "UTF-8"));

            URL url = new URL(urlBuilder.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The limit is 8 s for connecting and 8 s for each wait on a read.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");

            // Attach the WebView session cookies, falling back to the saved ones
            try {
                String cookie = android.webkit.CookieManager.getInstance().getCookie("https://maplemart.example");
                if (cookie == null || cookie.isEmpty()) {
                    cookie = savedCookies;
                }
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
            } catch (Throwable t) {
                // If the cookie store can't be reached, the saved cookies are the only source.
                if (savedCookies != null && !savedCookies.isEmpty()) {
                    conn.setRequestProperty("Cookie", savedCookies);
                }
            }

            // Any status other than 200 skips the body, and the poll ends without showing
            // anything.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without newlines, which does not change how the JSON
                    // parses.
                    sb.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                // A body without success set to true is ignored, even if it lists notifications.
                if (json.optBoolean("success", false)) {
                    // Update preferences with actor info
                    JSONObject actor = json.optJSONObject("actor");
                    if (actor != null) {
                        // Non-empty actor fields overwrite the saved identity, so the next poll's
                        // query carries what the server reported; empty fields leave the stored
                        // values as they are.
                        android.content.SharedPreferences.Editor editor = prefs.edit();
                        String actorUserId = actor.optString("userId", "");
                        String actorEmail = actor.optString("email", "");
                        String actorPhone = actor.optString("phone", "");
                        String actorRole = actor.optString("role", "");
                        if (!actorUserId.isEmpty()) editor.putString("userId", actorUserId);
                        if (!actorEmail.isEmpty()) editor.putString("email", actorEmail);
                        if (!actorPhone.isEmpty()) editor.putString("phone", actorPhone);
                        if (!actorRole.isEmpty()) editor.putString("role", actorRole);
                        editor.apply();
                    }

                    // Extract array of notifications and render!
                    JSONArray notifications = json.optJSONArray("notifications");
                    if (notifications != null && notifications.length() > 0) {
                        for (int i = 0; i < notifications.length(); i++) {
                            JSONObject notif = notifications.getJSONObject(i);
                            // A missing id falls back to one built from the current time, so the
                            // dedup in postHeadsUpNotification cannot recognise that entry from an
                            // earlier poll.
                            String id = notif.optString("id", "notif_" + System.currentTimeMillis());
                            String title = notif.optString("title", "Maple Mart");
                            String body = notif.optString("body", "New order update");
                            String targetUrl = notif.optString("url", "/");
                            String category = notif.optString("category", "");
                            
                            // Determining store alert vs customer updates
                            boolean isAlarm = "NEW_ORDER".equals(category) || 
                                              "HIGH_VALUE_ORDER".equals(category) || 
                                              "ORDER_CANCELLED".equals(category) ||
                                              "admin".equals(notif.optString("target_role", "")) ||
                                              "order_alarm".equals(notif.optString("sound", "")) ||
                                              targetUrl.contains("/admin");

                            // Entries are posted in order. If getJSONObject throws on an entry,
                            // the outer catch skips the rest of the array.
                            postHeadsUpNotification(context, id, title, body, targetUrl, isAlarm);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Poll failures are ignored
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {}
            }
            if (wakeLock != null) {
                try {
                    if (wakeLock.isHeld()) wakeLock.release();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Creates the background sync, customer update and admin alarm notification channels.
     */
    public static void createChannels(Context context) {
        // Channels exist only on Android 8 and later; earlier versions use per-notification
        // priority and defaults instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = 
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            // 1. Persistent Background Sync Service
            NotificationChannel bgSyncChannel = new NotificationChannel(
                CHANNEL_BG_SYNC_ID,
                "24/7 Background Order Sync",
                NotificationManager.IMPORTANCE_LOW
            );
            bgSyncChannel.setDescription("Keeps Maple Mart connected in the background so order alerts arrive instantly");
            bgSyncChannel.setShowBadge(false);
            bgSyncChannel.enableVibration(false);
            bgSyncChannel.setSound(null, null);
            // Creating a channel with an existing id keeps its sound, vibration and importance, so
            // the repeated calls made while posting only refresh names and descriptions.
            notificationManager.createNotificationChannel(bgSyncChannel);

            // 2. Silent Customer Tracking Channel
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            NotificationChannel customerChannel = new NotificationChannel(
                CHANNEL_HIGH_ID,
                "Customer Order Tracking Updates",
                NotificationManager.IMPORTANCE_HIGH
            );
            customerChannel.setDescription("Visual notifications for Order Confirmed, Packed, Out for Delivery & Delivered");
            customerChannel.enableLights(true);
            customerChannel.setLightColor(Color.parseColor("#059669"));
            customerChannel.enableVibration(false);
            customerChannel.setSound(null, null);
            notificationManager.createNotificationChannel(customerChannel);

            // 3. Loud Store Admin Alarm Channel
            Uri soundUri = Uri.parse(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.admin_order_alarm);
            NotificationChannel adminChannel = new NotificationChannel(
                CHANNEL_ADMIN_ID,
                "Store Admin New Order Dispatch Alerts",
                NotificationManager.IMPORTANCE_HIGH
            );
            adminChannel.setDescription("Instant high-priority alarm chime when new customer orders arrive");
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.parseColor("#D97706")); // Store amber
            adminChannel.enableVibration(true);
            // Durations in ms, alternating off and on: start at once, buzz 350, pause 150, buzz
            // 350, pause 150, buzz 500.
            adminChannel.setVibrationPattern(new long[]{0, 350, 150, 350, 150, 500});
            adminChannel.setSound(soundUri, audioAttributes);
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Shows one alert unless its id was shown before. It checks the id in memory first, then in
     * the stored list, and records new ids in both. Admin alarms go to the loud channel and also
     * play the alarm sound; other alerts go to the silent channel.
     */
    public static void postHeadsUpNotification(Context context, String id, String title, String body, String url, boolean isAdminAlarm) {
        try {
            // Null or empty ids and ids starting with live_ skip the dedup, so they are shown on
            // every call.
            if (id != null && !id.isEmpty() && !id.startsWith("live_")) {
                if (RECENT_NOTIFIED_IDS.contains(id)) {
                    return;
                }
                android.content.SharedPreferences prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
                String csv = prefs.getString("notified_ids_csv", "");
                // Ids are stored as |id| pieces so the check matches whole ids; for example, |42|
                // is not found inside |142|.
                if (csv.contains("|" + id + "|")) {
                    // Caches an id found in storage so later checks do not have to read
                    // preferences.
                    RECENT_NOTIFIED_IDS.add(id);
                    return;
                }
                RECENT_NOTIFIED_IDS.add(id);
                // The newest id goes first, and the old list is cut to 2500 characters, so the
                // oldest ids drop off. A cut can leave a partial last entry, which then matches
                // nothing.
                String newCsv = "|" + id + "|" + (csv.length() > 2500 ? csv.substring(0, 2500) : csv);
                prefs.edit().putString("notified_ids_csv", newCsv).apply();
            }

            NotificationManager notificationManager = 
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            // Makes sure the target channel exists even when this runs outside the service, as it
            // does from BootReceiver or the job.
            createChannels(context);

            Intent deepLinkIntent = new Intent(context, MainActivity.class);
            deepLinkIntent.putExtra("target_url", url);
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            
            String uniqueKey = id != null ? id : "jbs_" + System.currentTimeMillis();
            // The hash ties each id to one notification slot and one request code. For example,
            // "abc" hashes to 96354, so posting "abc" again replaces that same notification.
            int notifyId = Math.abs(uniqueKey.hashCode());
            if (notifyId == FOREGROUND_SERVICE_ID) notifyId++;

            // Distinct request codes keep FLAG_UPDATE_CURRENT from overwriting one alert's
            // target_url with another's.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, notifyId, deepLinkIntent, flags
            );

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String targetChannel = isAdminAlarm ? CHANNEL_ADMIN_ID : CHANNEL_HIGH_ID;
                builder = new Notification.Builder(context, targetChannel);
            } else {
                builder = new Notification.Builder(context);
                // Before Android 8, high priority together with sound and vibration defaults gives
                // admin alerts a heads-up, while customer alerts get lights only so they stay
                // silent.
                builder.setPriority(Notification.PRIORITY_HIGH);
                if (isAdminAlarm) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                }
            }

            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.parseColor(isAdminAlarm ? "#D97706" : "#059669"));
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            }

            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notifyId, builder.build());

            if (isAdminAlarm) {
                // Plays the alarm resource directly, on top of any channel sound. create returns
                // null if the resource cannot be prepared, and the player releases itself when
                // playback ends.
                final android.media.MediaPlayer player = android.media.MediaPlayer.create(context, R.raw.admin_order_alarm);
                if (player != null) {
                    player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(android.media.MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                }
            }
        } catch (Throwable ignored) {
            // Notification failures are ignored
        }
    }
}
