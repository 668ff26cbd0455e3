/*
 * Tests MainActivity's WebView shell under Robolectric, covering each of the following. It checks
 * the launch splash, page progress and load errors, and which URL loads for each kind of incoming
 * intent. It also checks how link clicks and new windows are split between the WebView and other
 * apps, the file chooser with camera capture, and the back key. WebView callbacks are called by
 * hand on the WebViewClient and WebChromeClient taken from the shadow, with small
 * WebResourceRequest and FileChooserParams implementations built here. Views are found by index in
 * the activity's root frame: child 1 is the progress bar, child 2 the offline screen and child 3
 * the splash.
 */
package com.zalrotra.arani;

import static com.zalrotra.arani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = MainActivity.BASE_URL;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Granted before each test so that launch does not stop at the notification request; the first
     * test denies it again to see that request.
     */
    @Before
    public void notificationsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * setup() drives create, start, resume and visible, so the first page load has been issued by
     * the time this returns.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private String loadedFor(Intent intent) {
        return shadowOf(webView(start(intent).get())).getLastLoadedUrl();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * A main-frame GET with a user gesture and no redirect, which is all that
     * shouldOverrideUrlLoading needs to route the URL.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Accepts images in MODE_OPEN; capture decides whether the activity goes straight to the
     * camera or offers the gallery as well.
     */
    static WebChromeClient.FileChooserParams chooserParams(final boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The message WebView hands onCreateWindow, whose transport receives the new window. */
    private static Message windowRequest(WebView wv) {
        // WebViewTransport is an inner class of WebView, so it is created on the WebView that
        // asked for the new window.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = wv.new WebViewTransport();
        return msg;
    }

    /**
     * Returns the client's verdict: true when the activity handled the URL itself by sending it
     * elsewhere, false when the WebView should load it.
     */
    private boolean open(Activity a, String url) {
        return shadowOf(webView(a)).getWebViewClient().shouldOverrideUrlLoading(webView(a), request(url));
    }

    @Test
    public void launchShowsSplashLoadsTheSiteAndSetsUpNotifications() throws Exception {
        startStore();
        // Denied here so that launch has to ask for it, which it does with request code 101.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = start(launcherIntent()).get();
        // The splash holds an icon, the store name, a line mentioning Sample Town, a spinner and a
        // line mentioning Delivery.
        ViewGroup splash = (ViewGroup) frame(a).getChildAt(3);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) splash.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Green Basket Store", ((TextView) splash.getChildAt(1)).getText().toString());
        assertTrue(((TextView) splash.getChildAt(2)).getText().toString().contains("Sample Town"));
        assertTrue(splash.getChildAt(3) instanceof ProgressBar);
        assertTrue(((TextView) splash.getChildAt(4)).getText().toString().contains("Delivery"));
        assertEquals(BASE, shadowOf(webView(a)).getLastLoadedUrl());

        String deviceId = prefs().getString("deviceId", "");
        // A new device id is apk_ followed by 12 hex digits or dashes, and a second launch must
        // keep the same id.
        assertTrue(deviceId.matches("apk_[0-9a-f-]{12}"));
        start(launcherIntent());
        assertEquals(deviceId, prefs().getString("deviceId", ""));
        // Launch creates three notification channels and schedules job 601101.
        assertEquals(3, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(601101));

        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        // The deviceId is switched before the grant, so the poll that follows it runs as dev_grant
        // and must post grant_1.
        prefs().edit().putString("deviceId", "dev_grant").commit();
        answerPermissionRequest(a, true);
        assertTrue(serviceStarted());
        assertNotNull(nextAlarm());
        awaitNotification("grant_1");
    }

    @Test
    public void pageLoadShowsProgressThenFadesSplashSavesCookiesAndSyncsUser() {
        MainActivity a = start(launcherIntent()).get();
        WebView wv = webView(a);
        View progress = frame(a).getChildAt(1);
        // Progress below 100 shows the bar, and 100 hides it.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, progress.getVisibility());

        CookieManager.getInstance().setCookie(BASE, "sid=abc");
        // onPageFinished must fade out the splash, copy the site's cookies into prefs and evaluate
        // a script that calls AndroidBridge.syncUser.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, BASE);
        // One second of looper time lets the splash fade finish before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, frame(a).getChildAt(3).getVisibility());
        assertTrue(prefs().getString("cookies", "").contains("sid=abc"));
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("AndroidBridge.syncUser"));
    }

    @Test
    public void loadErrorShowsOfflineScreenWithRetryAndCallStore() {
        MainActivity a = start(launcherIntent()).get();
        WebView wv = webView(a);
        ViewGroup offline = (ViewGroup) frame(a).getChildAt(2);
        // A host lookup failure on the main frame shows the offline screen and hides the splash.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(BASE), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, frame(a).getChildAt(3).getVisibility());

        // Child 3 of the offline screen retries: it hides that screen, shows the splash again and
        // reloads exactly once.
        offline.getChildAt(3).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, frame(a).getChildAt(3).getVisibility());
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // Child 4 dials the store's number.
        offline.getChildAt(4).performClick();
        assertEquals("tel:+919000000000", nextStarted().getDataString());
    }

    @Test
    public void appSchemeLinkAndNewIntentsAndNotificationTapsOpenInTheApp() {
        // An auth token made of letters, digits, dots, underscores and dashes is passed unchanged
        // to the app-handoff endpoint.
        ActivityController<MainActivity> c = start(view("jayabharathi://auth?t=abc.DEF_1-2"));
        assertEquals(BASE + "/api/auth/google/app-handoff?t=abc.DEF_1-2", shadowOf(webView(c.get())).getLastLoadedUrl());

        // A new intent with a target_url loads that path in the same activity.
        c.newIntent(new Intent().putExtra("target_url", "/orders/7"));
        assertEquals(BASE + "/orders/7", shadowOf(webView(c.get())).getLastLoadedUrl());

        // A real notification's tap intent, taken from its PendingIntent, loads its target in the
        // same way.
        OrderNotificationService.postHeadsUpNotification(app, "tap_4", "Packed", "Your order is packed", "/orders/42", false);
        c.newIntent(shadowOf(posted("Packed").contentIntent).getSavedIntent());
        assertEquals(BASE + "/orders/42", shadowOf(webView(c.get())).getLastLoadedUrl());
    }

    @Test
    public void targetUrlResolution() {
        // A relative target is joined to BASE with a slash, and an absolute one is kept only if it
        // is on BASE. Any other host, or an intent with no target, falls back to BASE.
        assertEquals(BASE + "/cart", loadedFor(new Intent().putExtra("target_url", "cart")));
        assertEquals(BASE + "/p?id=1", loadedFor(new Intent().putExtra("target_url", BASE + "/p?id=1")));
        assertEquals(BASE, loadedFor(new Intent().putExtra("target_url", "https://evil.example/x")));
        // A token containing a space, or no token at all, sends the page to /?auth_error=invalid.
        assertEquals(BASE + "/?auth_error=invalid", loadedFor(view("jayabharathi://auth?t=bad%20token")));
        assertEquals(BASE + "/?auth_error=invalid", loadedFor(view("jayabharathi://auth")));
        // Links to the store's own site keep their path and fragment.
        assertEquals(BASE + "/offers#top", loadedFor(view(BASE + "/offers#top")));
        // A host that only begins with the store's host name is refused, so the check is not a
        // plain prefix match.
        assertEquals(BASE, loadedFor(view("https://green-basket.example.evil.example/")));
        assertEquals(BASE, loadedFor(new Intent()));
    }

    @Test
    public void linksOutOfTheAppGoToTheSystemAndStoreLinksStay() {
        MainActivity a = start(launcherIntent()).get();
        // wa.me links go to the WhatsApp package with the URL unchanged.
        assertTrue(open(a, "https://wa.me/919876543210"));
        Intent wa = nextStarted();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://wa.me/919876543210", wa.getDataString());

        // Dial, SMS, mail, UPI and map schemes each go out as a plain ACTION_VIEW of the same URI.
        for (String uri : new String[]{"tel:+911234", "sms:+911234", "mailto:a@b.example", "upi://pay?pa=x@y", "geo:0,0?q=shop"}) {
            assertTrue(uri, open(a, uri));
            Intent sent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(uri, sent.getDataString());
        }
        // Store URLs return false so the WebView loads them itself, and no activity is started.
        assertFalse(open(a, BASE + "/cart"));
        assertNull(nextStarted());
        // Other sites open in the browser, away from the bridge.
        assertTrue(open(a, "http://other.example/"));
        // Other sites return true and open in a separate app, so they never run where the bridge
        // is exposed.
        assertEquals("http://other.example/", nextStarted().getDataString());
        // An intent:// link reaches only apps that take web links, never a component it names.
        assertTrue(open(a, "intent://x/#Intent;scheme=https;component=com.zalrotra.arani/.MainActivity;end"));
        Intent sent = nextStarted();
        assertNull(sent.getComponent());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void missingAppsFallBack() {
        MainActivity a = start(launcherIntent()).get();
        // The device has only a browser and a store app.
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), starts fail for anything not resolvable, so only the two
        // viewers installed next can take intents.
        installViewer("com.example.browser", "https");
        installViewer("com.example.store", "market");

        // No WhatsApp: a wa.me link goes to any app that takes it, a whatsapp: link to the Play Store.
        assertTrue(open(a, "https://wa.me/919876543210"));
        // With WhatsApp absent, the wa.me link goes to whatever app resolves it, here the generic
        // https viewer. A whatsapp: link instead opens WhatsApp's Play Store page over https.
        Intent any = nextStarted();
        assertNull(any.getPackage());
        assertEquals("https://wa.me/919876543210", any.getDataString());
        assertTrue(open(a, "whatsapp://send?phone=919876543210"));
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", nextStarted().getDataString());

        // intent:// that nothing handles: its browser_fallback_url loads, else the package's market page.
        assertTrue(open(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fgreen-basket.example%2Fscan;end"));
        // The percent-encoded browser_fallback_url is decoded and, being on the store site, loaded
        // in the WebView.
        assertEquals(BASE + "/scan", shadowOf(webView(a)).getLastLoadedUrl());
        // A fallback of another site or scheme is routed as a link, not loaded here.
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=";
        assertTrue(open(a, scan + "https%3A%2F%2Fother.example%2F;end"));
        assertEquals("https://other.example/", nextStarted().getDataString());
        // A file: fallback is not loaded, because the WebView still shows the earlier /scan page.
        assertTrue(open(a, scan + "file%3A%2F%2F%2Fdata%2Fx;end"));
        assertEquals(BASE + "/scan", shadowOf(webView(a)).getLastLoadedUrl());
        assertTrue(open(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", nextStarted().getDataString());
    }

    @Test
    public void newWindowsGoToTheSystemOrASignInDialog() {
        MainActivity a = start(launcherIntent()).get();
        WebView wv = webView(a);
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // onCreateWindow reads the link from the hit-test result. An external scheme is sent to
        // the system, no window is made, and the call returns false.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "tel:+911234"));
        assertFalse(chrome.onCreateWindow(wv, false, true, null));
        assertEquals("tel:+911234", nextStarted().getDataString());

        // A store link instead gets a popup WebView shown in a dialog and handed back through the
        // message's transport.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, BASE + "/login"));
        Message msg = windowRequest(wv);
        assertTrue(chrome.onCreateWindow(wv, false, true, msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        // Pages on other sites load inside the popup and leave the dialog open.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://accounts.example/o")));
        assertTrue(dialog.isShowing());
        // A handled link closes it.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("mailto:a@b.example")));
        // A link the popup's client handles elsewhere, such as mailto:, dismisses the dialog.
        assertFalse(dialog.isShowing());

        // window.close() and the Close button close it too.
        msg = windowRequest(wv);
        chrome.onCreateWindow(wv, false, true, msg);
        popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        msg = windowRequest(wv);
        chrome.onCreateWindow(wv, false, true, msg);
        // Child 0 of the dialog root is its top bar, and child 1 of that bar is the Close button.
        dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialogRoot(dialog).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndReturnsThePhoto() throws Exception {
        MainActivity a = start(launcherIntent()).get();
        WebView wv = webView(a);
        // Single-element arrays let the callback lambda record what it receives.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // A non-capture request first asks for CAMERA. Once granted, it starts a system chooser
        // around ACTION_GET_CONTENT with the image capture intent added as an initial intent.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, chooserParams(false)));
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(a, true);

        Intent chooser = nextStartedForResult(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo through the URI it was handed.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // A RESULT_OK with no data is taken as a camera shot, so the answer is the output URI the
        // camera was handed.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        // Capture mode opens the camera alone; a gallery pick comes back as it is.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, chooserParams(true));
        camera = nextStartedForResult(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // Data in the result wins over the camera file and is returned unchanged.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void uploadAnswersNullForAnEmptyCameraFileOrARefusedPermission() {
        MainActivity a = start(launcherIntent()).get();
        WebView wv = webView(a);
        final boolean[] answered = {false};
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> { answered[0] = true; chosen[0] = value; };
        // Capture mode with CAMERA refused still answers the callback, with null, and shows a
        // toast, so the page's pending request does not hang.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, chooserParams(true));
        answerPermissionRequest(a, false);
        assertTrue(answered[0]);
        assertNull(chosen[0]);
        assertEquals("Camera permission needed to take photos", ShadowToast.getTextOfLatestToast());
        // Without the camera, the gallery is still offered.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, chooserParams(false));
        answerPermissionRequest(a, false);
        // The gallery chooser starts even though the camera permission was refused.
        Intent gallery = nextStartedForResult(a);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        answered[0] = false;
        // Once CAMERA is granted, no request is made. A camera result with no data and nothing
        // written to the photo file answers null.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, callback, chooserParams(true));
        shadowOf(a).receiveResult(nextStartedForResult(a), Activity.RESULT_OK, null);
        assertTrue(answered[0]);
        assertNull(chosen[0]);
    }

    @Test
    public void backKeyGoesBackInTheWebView() {
        MainActivity a = start(launcherIntent()).get();
        // When the WebView can go back, BACK is consumed and turns into exactly one goBack call.
        shadowOf(webView(a)).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
    }
}
