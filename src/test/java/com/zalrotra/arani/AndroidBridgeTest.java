/*
 * Drives the object MainActivity registers as its AndroidBridge JavaScript interface, calling its
 * methods directly in the way page script would. Each test checks the effects through Robolectric
 * shadows: stored preferences, started services and activities, the wake alarm, job 601101, posted
 * notifications and the JavaScript evaluated back into the WebView. launch() builds a fresh
 * activity before each test and takes the bridge from the WebView's shadow. lastScript() runs the
 * main looper before it reads the page's reply. Account chooser rows are reached by walking the
 * latest dialog's view tree.
 */
package com.zalrotra.arani;

import static com.zalrotra.arani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    /**
     * The Robolectric application; its shadow grants or denies permissions and records the
     * services and activities started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void launch() throws Exception {
        // The store is started before the activity is built so that the polls these bridge calls
        // set off have a server to answer them.
        startStore();
        // Granted before setup so that the tests can post and observe notifications without first
        // answering a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // This is the same instance the activity registered on its WebView, so calling it runs
        // exactly the code the page reaches.
        bridge = (MainActivity.AndroidBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge");
    }

    private String lastScript() {
        // Work the bridge queues on the main looper runs only once the looper is idled, so idling
        // first makes the latest evaluated script visible. The result is null while nothing has
        // been evaluated, which is why the photo test checks for null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private ViewGroup accountRows() {
        // Child 2 of the dialog root holds a container whose first child is the list of rows: row
        // 0 is the first device account and row 1 is the entry that opens the system chooser.
        return (ViewGroup) ((ViewGroup) dialogRoot(ShadowDialog.getLatestDialog()).getChildAt(2)).getChildAt(0);
    }

    @Test
    public void isNativeApkAndDeviceId() {
        assertTrue(bridge.isNativeApk());
        // launch() already stored a deviceId, so the bridge must return that one unchanged instead
        // of creating another.
        assertEquals(prefs().getString("deviceId", null), bridge.getDeviceId());
        // With the stored id removed, the bridge has to create a new one, and it must both carry
        // the apk_ prefix and be written back to prefs.
        prefs().edit().remove("deviceId").commit();
        String made = bridge.getDeviceId();
        assertTrue(made.startsWith("apk_"));
        assertEquals(made, prefs().getString("deviceId", null));
    }

    @Test
    public void syncUserStoresNonEmptyFieldsRestartsBackgroundWorkAndPolls() throws Exception {
        // A stored email must survive a sync whose email is blank (" "), which shows that only
        // non-empty fields overwrite prefs.
        prefs().edit().putString("email", "kept@example.com").commit();
        bridge.syncUser("{\"userId\":\"u10\",\"email\":\" \",\"role\":\"customer\",\"deviceId\":\"dev_sync\"}");
        assertEquals("u10", prefs().getString("userId", ""));
        assertEquals("kept@example.com", prefs().getString("email", ""));
        assertEquals("dev_sync", prefs().getString("deviceId", ""));
        // A sync also restarts background work: the service is started, an alarm is armed and job
        // 601101 is pending again.
        assertTrue(serviceStarted());
        assertNotNull(nextAlarm());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));
        // The poll that follows the sync, made with deviceId dev_sync, must lead to the sync_10
        // notification.
        awaitNotification("sync_10");

        prefs().edit().putString("cookies", "sid=1").commit();
        // A clear request empties userId, email and cookies but sets role to customer rather than
        // to an empty string.
        bridge.syncUser("{\"clear\":true}");
        assertEquals("", prefs().getString("userId", null));
        assertEquals("", prefs().getString("email", null));
        assertEquals("customer", prefs().getString("role", null));
        assertEquals("", prefs().getString("cookies", null));
    }

    @Test
    public void backgroundSyncOffStopsEverythingAndOnStartsItAgain() {
        // Creating the service posts its foreground notification 9001, which is what turning sync
        // off must remove.
        Robolectric.buildService(OrderNotificationService.class).create();
        assertNotNull(shadowOf(notificationManager()).getNotification(9001));
        bridge.setBackgroundSyncEnabled(true);
        assertNotNull(nextAlarm());

        // Turning sync off has to undo every part: the service is stopped, notification 9001 is
        // cancelled, and the alarm and the job are dropped.
        bridge.setBackgroundSyncEnabled(false);
        assertEquals(OrderNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notificationManager()).getNotification(9001));
        assertNull(nextAlarm());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));

        // Cleared so that the started-service check below sees only the start caused by turning
        // sync back on.
        shadowOf(app).clearStartedServices();
        bridge.setBackgroundSyncEnabled(true);
        assertTrue(serviceStarted());
        assertNotNull(nextAlarm());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));
    }

    @Test
    public void showNotificationInAllThreeFormsDerivesTheAlarmFromActionOrTitle() {
        // The five-argument form takes the alarm flag directly: false gives the high channel and
        // keeps the given path as the tap target, and true gives the admin channel.
        bridge.showNotification("ord_12", "Order packed", "Ready soon", "/orders/12", false);
        assertEquals(OrderNotificationService.CHANNEL_HIGH_ID, posted("Order packed").getChannelId());
        assertEquals("/orders/12", targetUrl(posted("Order packed")));
        bridge.showNotification("ord_12a", "Order alarm", "Loud", "/orders/12", true);
        assertEquals(OrderNotificationService.CHANNEL_ADMIN_ID, posted("Order alarm").getChannelId());

        // The four-argument form has no flag, so the channel comes from the title or the path. An
        // /admin path leads to the admin channel, and so does a title like New Order #12c on a
        // plain path. Delivered on a plain path stays on the high channel.
        bridge.showNotification("ord_12b", "Order #12b", "Update", "/admin/orders/12");
        assertEquals(OrderNotificationService.CHANNEL_ADMIN_ID, posted("Order #12b").getChannelId());
        bridge.showNotification("ord_12c", "New Order #12c", "Update", "/orders/12");
        assertEquals(OrderNotificationService.CHANNEL_ADMIN_ID, posted("New Order #12c").getChannelId());
        bridge.showNotification("ord_12d", "Delivered", "Update", "/orders/12");
        assertEquals(OrderNotificationService.CHANNEL_HIGH_ID, posted("Delivered").getChannelId());

        // Without an id every call posts, under a "live_" id.
        bridge.showNotification("Order received", "From the page", "/orders/13");
        // The id-less form gets no deduplication: after everything is cancelled, the same title
        // and text post again, and Order received lands on the admin channel.
        notificationManager().cancelAll();
        bridge.showNotification("Order received", "From the page", "/orders/13");
        assertEquals(OrderNotificationService.CHANNEL_ADMIN_ID, posted("Order received").getChannelId());
    }

    @Test
    public void openWhatsAppCleansTheNumberAndEncodesTheMessage() {
        // The number loses its space and gains the 91 prefix, so 98765 43210 becomes 919876543210.
        // The text is percent-encoded with %20 for spaces, so Hi & bye becomes Hi%20%26%20bye.
        bridge.openWhatsApp("98765 43210", "Hi & bye");
        Intent wa = nextStarted();
        // The intent is pinned to the WhatsApp package rather than left to the system chooser.
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=919876543210&text=Hi%20%26%20bye", wa.getDataString());
    }

    @Test
    public void openExternalUrlAndPollNow() throws Exception {
        // The URI is handed to the system unchanged as the intent data.
        bridge.openExternalUrl("tel:+911234");
        assertEquals("tel:+911234", nextStarted().getDataString());
        // pollNow polls at once with the stored deviceId; for dev_pollnow the test expects now_14
        // to be posted.
        prefs().edit().putString("deviceId", "dev_pollnow").commit();
        bridge.pollNow();
        awaitNotification("now_14");
    }

    @Test
    public void takePhotoHandsThePageAJpegOfAtMost1280Pixels() throws Exception {
        // takePhoto asks for a permission first; the camera intent is started only after the grant
        // below.
        bridge.takePhoto();
        answerPermissionRequest(activity, true);
        Intent camera = nextStartedForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 2560x1600 JPEG to the output URI the capture intent carries, as a camera app
        // would, then delivers RESULT_OK with no data.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(2560, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        String prefix = "window.__onNativePhotoCaptured('data:image/jpeg;base64,";
        // The scaling and encoding finish away from the test thread, so the test polls up to 100
        // times at 50 ms each, about 5 s in all, for the callback script.
        for (int i = 0; i < 100 && (lastScript() == null || !lastScript().contains(prefix)); i++) Thread.sleep(50);
        String script = lastScript();
        // The base64 payload runs from just after the data URL prefix up to the next single quote.
        int start = script.indexOf(prefix) + prefix.length();
        byte[] jpeg = Base64.decode(script.substring(start, script.indexOf('\'', start)), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 2560x1600 scaled so that its longer side is 1280 keeps the 16:10 ratio, which gives
        // 1280x800.
        assertEquals(1280, sent.getWidth());
        assertEquals(800, sent.getHeight());
    }

    @Test
    public void startGoogleSignInOpensChromeThenAnyBrowserElseReportsNoBrowser() {
        // With every intent resolvable, sign-in opens the store's /api/auth/google/start URL
        // pinned to the Chrome package.
        bridge.startGoogleSignIn();
        Intent chrome = nextStarted();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(MainActivity.BASE_URL + "/api/auth/google/start", chrome.getDataString());

        // No browser, and the app's own site links unverified.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes starts fail for intents nothing resolves, and clearing
        // MainActivity's intent filter stops the app from catching its own site link. Together
        // they leave no browser at all.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, MainActivity.class));
        bridge.startGoogleSignIn();
        // With no browser, the failure is reported by sending the page to /?auth_error=no_browser.
        assertEquals("window.location.href = '/?auth_error=no_browser';", lastScript());

        // Once a generic https viewer is installed, the retry falls back to an intent that names
        // no package.
        installViewer("com.example.browser", "https");
        bridge.startGoogleSignIn();
        assertNull(nextStarted().getPackage());
    }

    /**
     * Parses a callback of the form __onNativeAndroidGoogleAccount('email', 'message.signature'),
     * where both halves of the token are URL-safe base64. The message must read
     * email:digits:deviceId. The signature must equal HMAC-SHA256 of the message's UTF-8 bytes,
     * keyed with the UTF-8 bytes of MainActivity.NATIVE_AUTH_SECRET.
     */
    private static void assertSignedToken(String email, String deviceId, String script) throws Exception {
        Matcher m = Pattern.compile("__onNativeAndroidGoogleAccount\\('([^']*)', '([^.']*)\\.([^']*)'\\)").matcher(script);
        assertTrue(script, m.find());
        assertEquals(email, m.group(1));
        String message = new String(Base64.decode(m.group(2), Base64.URL_SAFE), StandardCharsets.UTF_8);
        // The middle field only has to be a run of digits, so its value is not pinned by the test.
        assertTrue(message, message.matches(Pattern.quote(email) + ":\\d+:" + Pattern.quote(deviceId)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MainActivity.NATIVE_AUTH_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertArrayEquals(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.decode(m.group(3), Base64.URL_SAFE));
    }

    @Test
    public void pickNativeGoogleAccountHandsThePageTheEmailAndASignedToken() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("Asha@Gmail.com", "com.google"));
        String deviceId = prefs().getString("deviceId", "");
        bridge.pickNativeGoogleAccount();
        // The bridge asks for GET_ACCOUNTS before it lists device accounts; granting it leads to
        // the in-app chooser dialog.
        answerPermissionRequest(activity, true);

        Dialog chooser = ShadowDialog.getLatestDialog();
        // Tapping the first row picks that account, dismisses the chooser and sends the signed
        // token to the page.
        accountRows().getChildAt(0).performClick();
        assertFalse(chooser.isShowing());
        assertSignedToken("asha@gmail.com", deviceId, lastScript());

        // "Use another account" opens the system chooser; its answer goes to the page the same way.
        bridge.pickNativeGoogleAccount();
        accountRows().getChildAt(1).performClick();
        // The system chooser's intent is kept so that its component can be compared at the end of
        // the test.
        Intent system = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@gmail.com"));
        assertSignedToken("other@gmail.com", deviceId, lastScript());

        // Refused, the permission is not asked again: the system chooser, which needs none, opens.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        bridge.pickNativeGoogleAccount();
        answerPermissionRequest(activity, false);
        // Comparing components shows that the refused path opens the same system chooser activity
        // as the second row did.
        assertEquals(system.getComponent(), nextStartedForResult(activity).getComponent());
    }
}
