package com.zalrotra.arani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.BindException;
import java.util.Arrays;

import storeserver.StoreServer;

/** Test plumbing: the stand-in store server, the app's preferences, its alarm and its notifications. */
final class TestSupport {
    private static StoreServer store;

    static synchronized void startStore() throws Exception {
        if (store != null) return;
        try {
            store = StoreServer.start("src/test/resources/store-test-data.tsv");
        } catch (BindException startedByAnotherSandbox) {
            // The same data is already served.
        }
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** MainActivity's root: the WebView, the progress bar, the offline screen and the splash. */
    static ViewGroup frame(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity a) {
        return (WebView) frame(a).getChildAt(0);
    }

    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The next activity started, past the system's permission dialogs. */
    static Intent nextStarted() {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && PERMISSION_REQUEST.equals(i.getAction()));
        return i;
    }

    static Intent nextStartedForResult(Activity a) {
        Intent i;
        do i = shadowOf(a).getNextStartedActivityForResult().intent; while (PERMISSION_REQUEST.equals(i.getAction()));
        return i;
    }

    /** Whether the next service the app started is OrderNotificationService. */
    static boolean serviceStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(OrderNotificationService.class.getName());
    }

    /** The view a dialog was given with setContentView. */
    static ViewGroup dialogRoot(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Installs an app whose activity views links of this scheme. */
    static void installViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, "Viewer");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    static Notification posted(String title) {
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** Waits up to 5 s, running the main looper, until a notification with this title is posted. */
    static Notification awaitNotification(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = posted(title);
            if (n != null) return n;
            Thread.sleep(50);
        }
        throw new AssertionError("Not posted: " + title);
    }

    /** Answers the activity's last permission request the way the system's dialog does. */
    static void answerPermissionRequest(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    static String targetUrl(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("target_url");
    }
}
