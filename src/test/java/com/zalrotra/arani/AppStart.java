/*
 * Runs the app from launch to background as a printed walkthrough and makes no assertions. The
 * -Dopen system property picks the launch intent, and the sync goes through the registered bridge
 * object. The activity is then paused and stopped, and every service it asked to start is run by
 * hand. Finally the WebView's last URL, all visible screen text and each notification's title,
 * channel and tap target are printed to standard out.
 */
package com.zalrotra.arani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import storeserver.StoreServer;

/**
 * The start (README): runs the stand-in store server with its sample data, launches MainActivity as
 * the launcher does (-Dopen= gives a URI or a target_url), plays the store page's sync of its signed-in
 * sample user, leaves the app, runs the main looper a few seconds and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StoreServer store = StoreServer.start("stubs/store-data.tsv");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = TestSupport.launcherIntent();
        // A value containing :// becomes the data of an ACTION_VIEW intent, as a link would
        // arrive. Any other non-empty value becomes a target_url extra, as a notification tap
        // sends it.
        String open = System.getProperty("open", "");
        if (open.contains("://")) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(open));
        else if (!open.isEmpty()) launch.putExtra("target_url", open);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The sync passes only email and role, so the user's remaining fields stay as they were.
        WebView webView = TestSupport.webView(controller.get());
        ((MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge"))
                .syncUser("{\"email\":\"asha@example.com\",\"role\":\"customer\"}");
        // Pausing and stopping puts the app in the background before its services run.
        controller.pause().stop();
        // Android runs the services the app started.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric only records startService calls, so each recorded intent is replayed
            // into a new service instance through create and startCommand.
            Robolectric.buildService(OrderNotificationService.class, service).create().startCommand(0, 1);
        }
        // Thirty rounds of 100 ms of looper time plus 100 ms of real sleep give both main-thread
        // tasks and background threads about three seconds to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        printTexts(controller.get().getWindow().getDecorView());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The tap target is read from the intent saved inside the notification's
            // PendingIntent.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | channel "
                    + n.getChannelId() + " | target_url " + tap.getStringExtra("target_url"));
        }
        store.stop();
    }

    private static void printTexts(View view) {
        // Walks the tree depth first; a view that is not VISIBLE is skipped together with
        // everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("Screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
