/*
 * Hosts the store's web site in a full-screen WebView and adds native features that pages reach
 * through a JavaScript bridge. onCreate builds a layered layout, configures the WebView and loads
 * a URL derived from the launching intent; onNewIntent does the same for later intents. Every
 * navigation passes through handleUri, which hands phone, mail, WhatsApp, intent: and other
 * non-web links to other apps, while main-frame pages of other sites go to the browser. Camera,
 * file-chooser and account flows start an activity or a permission prompt and finish in
 * onActivityResult or onRequestPermissionsResult, sharing state through fields. Session data is
 * copied into PREFS_NAME preferences, and background polling is kept alive through
 * OrderNotificationService, an alarm and a periodic job.
 */
package com.zalrotra.arani;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Native Android WebView Wrapper.
 * Supports file choosers, a full-screen splash loading screen,
 * custom URL scheme handling (whatsapp/tel/mail),
 * a JavaScript Bridge, and OAuth pop-ups at 100% scale factor.
 */
public class MainActivity extends Activity {

    /**
     * Has no trailing slash. isAppOriginUrl relies on this by appending "/", "?" or "#" itself,
     * and the start URLs, the auth handoff URL and the cookie lookups are all built from it. With
     * a trailing slash, BASE_URL + "/" would end in two slashes, so ordinary store URLs would no
     * longer pass the origin check.
     */
    public static final String BASE_URL = "https://green-basket.example";
    /**
     * Public, so other classes can open the same preference file. The keys written here are
     * deviceId, cookies, userId, email, phone, role and bg_sync_enabled.
     */
    public static final String PREFS_NAME = "jbs_native_prefs";
    /**
     * Compared case-sensitively with the launching URI's scheme in resolveTargetUrl. Only links
     * with exactly this scheme reach resolveAppSchemeUrl.
     */
    private static final String APP_SCHEME = "jayabharathi";
    /**
     * Permission request codes must not collide with each other or with the literal 101 used for
     * the notification prompt, because onRequestPermissionsResult routes purely by these numbers.
     */
    private static final int REQ_CODE_GET_ACCOUNTS = 102;
    private static final int REQ_CODE_CAMERA_PERMISSION = 103;
    /**
     * Activity-result code for the bridge's camera flow. Its photo is downscaled and pushed to the
     * page as a data URL instead of being given to a file input.
     */
    private static final int REQ_CODE_BRIDGE_CAMERA = 204;

    // Pre-shared secret for Native Android authentication signatures
    public static final String NATIVE_AUTH_SECRET = "NATIVE_AUTH_SECRET_PLACEHOLDER";

    /**
     * Created in onCreate, so it is null before then; bridge callbacks and posted scripts check it
     * for that reason.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * The offline screen appears only after a main-frame load error. The splash covers everything
     * until a page finishes, and the Retry button shows it again.
     */
    private LinearLayout offlineOverlay;
    private LinearLayout splashOverlay;
    /**
     * The popup dialog and its WebView are created together in onCreateWindow and released
     * together by closeOAuthPopup. At most one popup is kept at a time.
     */
    private Dialog oauthPopupDialog;
    private WebView oauthPopupWebView;
    /**
     * Kept in a field so a second chooser request can dismiss the first, and so the close button
     * and the account rows can dismiss it.
     */
    private Dialog accountChooserDialog;

    // For WebView file chooser and camera capture support
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The content URI the camera writes to. Both launchCameraOrChooser and
     * launchDirectCameraForBridge overwrite it just before launching, so only one capture can be
     * tracked at a time. The result handlers look up its last path segment under the cache
     * directory.
     */
    private Uri cameraCapturedUri;
    private static final int FILE_CHOOSER_RESULT_CODE = 202;
    private static final int GOOGLE_ACCOUNT_PICKER_CODE = 203;
    /**
     * Remembers whether the pending file input asked for camera-only capture. The choice survives
     * the camera permission prompt and decides the fallback if permission is refused.
     */
    private boolean pendingIsCapture = false;
    /**
     * True only while a camera permission prompt started by takePhoto is pending. Both camera
     * flows use REQ_CODE_CAMERA_PERMISSION, so this flag tells onRequestPermissionsResult which
     * one to resume.
     */
    private boolean isPendingBridgeCamera = false;

    /**
     * Order matters here. Preferences and background setup run first, the views are built and set
     * as content, and setupWebView installs the clients and the bridge. Only then is the start URL
     * loaded, so the first page already has AndroidBridge and sits behind the splash.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs a VM policy built with no detections enabled, replacing the current one. Any
        // exception is ignored so that startup continues.
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        } catch (Exception e) {
            // Ignore policy exceptions
        }

        // 1. Configure Immersive Status Bar (Premium Green)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bar colours need API 21; older devices keep the colours from the theme.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#047857"));
            window.setNavigationBarColor(Color.parseColor("#0F172A")); // Dark slate
        }

        // 2. Establish/Retrieve Device ID in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The id is created once and reused on later launches. AndroidBridge.getDeviceId recreates
        // it if the stored value is empty, and syncUser may overwrite it with one sent by the
        // page. Example: a UUID string has groups of 8-4-4-4-12 hex digits, so its first 12
        // characters are eight digits, a hyphen and three digits, giving an id like
        // apk_1b4e28ba-2fa.
        if (!prefs.contains("deviceId")) {
            String deviceId = "apk_" + UUID.randomUUID().toString().substring(0, 12);
            prefs.edit().putString("deviceId", deviceId).apply();
        }

        // 3. Request Notification permissions for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 101 is answered in onRequestPermissionsResult, which restarts the
            // notifier whether the user granted the permission or not.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // 4. Ensure Background Notification Channels & the Periodic Order Job are set up
        OrderNotificationService.createChannels(this);
        // Scheduling on every launch replaces the job that has the same id instead of adding a
        // second one.
        schedulePeriodicJob(this);

        // 5. Build main user interface layout with FrameLayout
        FrameLayout root = new FrameLayout(this);
        // A FrameLayout draws its children in the order they are added. The splash, added last,
        // covers the WebView, the progress bar and the offline screen until it is hidden.
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);

        // WebView
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(webView);

        // Top thin progress bar (visible while a page loads)
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Example: at a density of 2.75, the 4 dp height becomes Math.round(4 * 2.75) = 11 pixels.
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(4));
        pbParams.gravity = Gravity.TOP;
        progressBar.setLayoutParams(pbParams);
        // Matches the 0 to 100 range that onProgressChanged reports. The bar stays hidden until a
        // value below 100 arrives.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        // Offline screen
        offlineOverlay = buildOfflineOverlay();
        offlineOverlay.setVisibility(View.GONE);
        root.addView(offlineOverlay);

        // Loading Splash Overlay
        splashOverlay = buildSplashOverlay();
        // No visibility call is made, so the splash starts visible and is the layer the user sees
        // first.
        root.addView(splashOverlay);

        setContentView(root);

        // 5. Setup WebView configurations
        setupWebView();

        // 6. Start with local or default target URL
        Intent incomingIntent = getIntent();
        // resolveTargetUrl never returns null. It falls back to BASE_URL for a missing or foreign
        // target.
        String startUrl = resolveTargetUrl(incomingIntent);
        webView.loadUrl(startUrl);
    }

    /**
     * Builds the full-screen splash shown at launch and again after Retry. onPageFinished fades it
     * out and then restores its alpha. All sizes go through dpToPx, so the layout scales with
     * screen density.
     */
    private LinearLayout buildSplashOverlay() {
        LinearLayout splash = new LinearLayout(this);
        splash.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(Color.parseColor("#064E3B"));
        splash.setPadding(dpToPx(32), dpToPx(32), dpToPx(32), dpToPx(32));

        // 1. App Icon / Shop Logo
        ImageView logoView = new ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(116), dpToPx(116));
        logoParams.bottomMargin = dpToPx(20);
        logoView.setLayoutParams(logoParams);
        logoView.setImageResource(R.mipmap.ic_launcher);
        splash.addView(logoView);

        // 2. App Name
        TextView nameView = new TextView(this);
        nameView.setText("Green Basket Store");
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(26f);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        splash.addView(nameView);

        // 3. Tagline / Shop location
        TextView taglineView = new TextView(this);
        taglineView.setText("Green Basket Store • Sample Town (000000)");
        taglineView.setTextColor(Color.parseColor("#6EE7B7"));
        taglineView.setTextSize(15f);
        taglineView.setTypeface(Typeface.DEFAULT_BOLD);
        taglineView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.topMargin = dpToPx(6);
        tagParams.bottomMargin = dpToPx(24);
        taglineView.setLayoutParams(tagParams);
        splash.addView(taglineView);

        // 4. Premium Indeterminate Spinner
        ProgressBar spinner = new ProgressBar(this);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));
        splash.addView(spinner);

        // 5. Bottom Floating Tagline
        TextView footerView = new TextView(this);
        footerView.setText("⚡ 30-Minute Express Doorstep Grocery Delivery");
        footerView.setTextColor(Color.parseColor("#D1FAE5"));
        footerView.setTextSize(12f);
        footerView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footParams.topMargin = dpToPx(28);
        footerView.setLayoutParams(footParams);
        splash.addView(footerView);

        return splash;
    }

    /**
     * Builds the screen shown when the main frame fails to load. Its click listeners read
     * offlineOverlay, splashOverlay and webView when clicked, not when built; onCreate assigns
     * these fields before any click can happen.
     */
    private LinearLayout buildOfflineOverlay() {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.parseColor("#F8FAFC"));
        overlay.setPadding(dpToPx(32), dpToPx(32), dpToPx(32), dpToPx(32));

        // 1. Graphic (Simple logo representation)
        ImageView warnImg = new ImageView(this);
        LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(dpToPx(88), dpToPx(88));
        warnParams.bottomMargin = dpToPx(16);
        warnImg.setLayoutParams(warnParams);
        warnImg.setImageResource(R.mipmap.ic_launcher);
        overlay.addView(warnImg);

        // 2. Title
        TextView title = new TextView(this);
        title.setText("No Internet Connection");
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setTextSize(20f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        overlay.addView(title);

        // 3. Message text
        TextView msg = new TextView(this);
        msg.setText("இணைய இணைப்பு இல்லை. தயவுசெய்து உங்கள் மொபைல் டேட்டா அல்லது Wi-Fi இணைப்பைச் சரிபார்க்கவும்.\n\nNo. 1, Sample Street, Sample Town - 000000");
        msg.setTextColor(Color.parseColor("#475569"));
        msg.setTextSize(13f);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = dpToPx(10);
        msgParams.bottomMargin = dpToPx(24);
        msg.setLayoutParams(msgParams);
        overlay.addView(msg);

        // 4. Reload button
        Button retryBtn = new Button(this);
        retryBtn.setText("🔄 Retry Connection (மீண்டும் முயற்சிக்கவும்)");
        retryBtn.setBackgroundColor(Color.parseColor("#059669"));
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the offline screen and showing the splash before reloading means the user
                // sees the splash until onPageFinished fades it out. If the load fails again,
                // onReceivedError shows the offline screen once more.
                offlineOverlay.setVisibility(View.GONE);
                splashOverlay.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });
        overlay.addView(retryBtn);

        // 5. Call Store Direct button
        Button callBtn = new Button(this);
        callBtn.setText("📞 Call Store Direct: +91 9000000000");
        callBtn.setBackgroundColor(Color.parseColor("#0F172A"));
        callBtn.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callParams.topMargin = dpToPx(12);
        callBtn.setLayoutParams(callParams);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Where no app handles tel: links, the exception is swallowed and the tap does
                // nothing.
                try {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+919000000000"));
                    startActivity(in);
                } catch (Exception ignored) {}
            }
        });
        overlay.addView(callBtn);

        return overlay;
    }

    private String getCleanChromeUserAgent(WebSettings s) {
        String ua = s.getUserAgentString();
        if (ua == null) {
            return "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36";
        }
        // Strip WebView signature tokens so the user agent looks like a standard Chrome browser
        ua = ua.replace("; wv)", ")").replace("; wv", "");
        return ua.replaceAll("Version/\\d+\\.\\d+\\s*", "");
    }

    /**
     * Used for both the main WebView and the OAuth popup, so they share zoom rules and user agent.
     * CookieManager is one instance per process, so a session cookie set in the popup is also
     * visible to the main page.
     */
    private void configureWebViewSettings(WebView wv) {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are enabled per WebView, which is why the view is passed in.
            cm.setAcceptThirdPartyCookies(wv, true);
        }
        
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setAllowFileAccess(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Pins text zoom at 100% so the system font-size setting does not enlarge page text.
        // Together with the disabled zoom controls, pages keep their own scale.
        s.setTextZoom(100); // CRITICAL: Guarantee 100% default scale
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // With these two settings, window.open and target=_blank links call onCreateWindow instead
        // of replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Blocks http subresources on https pages rather than loading them.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(getCleanChromeUserAgent(s));
        
        wv.setHorizontalScrollBarEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void setupWebView() {
        configureWebViewSettings(webView);

        // The bridge is added only to the main WebView, under the name the page and the injected
        // sync script use as window.AndroidBridge. openOtherSiteOutside keeps main-frame pages of
        // other sites out of this view. The popup WebView gets no bridge.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");

        // Chrome Client: Popups, Progress bar, & File Upload Chooser
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values below 100 show the bar at that position, and 100 hides it. A load that
                // jumps straight to 100 never shows the bar.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Returns false to refuse the new window once an external link has been handed on.
            // Otherwise it must give the transport its WebView and send resultMsg before returning
            // true, or the opened window stays blank.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Hand external links (tel, WhatsApp, intents...) from the hit test to the system.
                WebView.HitTestResult result = view.getHitTestResult();
                // For a touched link, getExtra holds its URL. When the value is null or empty, or
                // names no external link, a popup is opened instead.
                String data = (result != null) ? result.getExtra() : null;
                if (data != null && !data.isEmpty()) {
                    Uri uri = Uri.parse(data);
                    if (isExternalUri(uri)) {
                        handleUri(view, uri);
                        return false;
                    }
                }

                // Otherwise open the new window in an OAuth WebView dialog.
                if (oauthPopupDialog != null && oauthPopupDialog.isShowing()) {
                    oauthPopupDialog.dismiss();
                }

                oauthPopupDialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                
                LinearLayout popupRoot = new LinearLayout(MainActivity.this);
                popupRoot.setOrientation(LinearLayout.VERTICAL);
                popupRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Popup Header with Close Button
                LinearLayout header = new LinearLayout(MainActivity.this);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setBackgroundColor(Color.parseColor("#047857"));
                int hPadding = dpToPx(12);
                header.setPadding(hPadding, hPadding, hPadding, hPadding);

                TextView title = new TextView(MainActivity.this);
                title.setText("🔒 Sign in with Google • Green Basket Store");
                title.setTextColor(Color.WHITE);
                title.setTextSize(14f);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                // Zero width with weight 1 makes the title take the header's remaining width,
                // leaving the close button at its natural size on the right.
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                title.setLayoutParams(titleParams);
                header.addView(title);

                Button closeBtn = new Button(MainActivity.this);
                closeBtn.setText("✕ Close");
                closeBtn.setTextColor(Color.WHITE);
                closeBtn.setBackgroundColor(Color.parseColor("#065F46"));
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeOAuthPopup();
                    }
                });
                header.addView(closeBtn);
                popupRoot.addView(header);

                oauthPopupWebView = new WebView(MainActivity.this);
                // Zero height with weight 1 lets the popup WebView fill everything below the
                // header.
                oauthPopupWebView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                
                // The popup gets the same settings as the main view, including multiple-window
                // support, but it has no onCreateWindow handling and no bridge.
                configureWebViewSettings(oauthPopupWebView);

                // Unlike the main client, this one lets web pages of any origin load inside the
                // popup, so a sign-in provider's pages can run there. Only links that handleUri
                // takes leave the popup, and taking one also closes it.
                oauthPopupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        if (request != null && request.getUrl() != null) {
                            Uri uri = request.getUrl();
                            if (handleUri(view, uri)) {
                                closeOAuthPopup();
                                return true;
                            }
                        }
                        return false;
                    }

                    // Older WebView versions call only this String overload; it applies the same
                    // rule as the request-based one.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                        if (urlStr != null) {
                            Uri uri = Uri.parse(urlStr);
                            if (handleUri(view, uri)) {
                                closeOAuthPopup();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // When script in the popup calls window.close(), the dialog closes and its WebView
                // is destroyed.
                oauthPopupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        closeOAuthPopup();
                    }
                });

                popupRoot.addView(oauthPopupWebView);
                oauthPopupDialog.setContentView(popupRoot);
                oauthPopupDialog.show();

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(oauthPopupWebView);
                resultMsg.sendToTarget();

                return true;
            }

            // If the main view reports a closed window, any open popup is torn down the same way.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeOAuthPopup();
            }

            // File input support (gallery / camera)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackParam, FileChooserParams fileChooserParams) {
                // WebView expects each file callback to be answered exactly once. A chooser still
                // pending from an earlier input is answered with null, which counts as cancelled,
                // before the new callback is stored; otherwise the earlier input would keep
                // waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathCallbackParam;

                // Check capture flag from file chooser params
                boolean isCapture = (fileChooserParams != null && fileChooserParams.isCaptureEnabled());
                // Saved for onRequestPermissionsResult, because launchCameraOrChooser cannot run
                // until the camera prompt is answered.
                pendingIsCapture = isCapture;

                // Ensure camera permission is granted first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQ_CODE_CAMERA_PERMISSION);
                        // Returning true keeps ownership of the callback while the prompt is open.
                        // onRequestPermissionsResult later launches a picker or answers the
                        // callback with null.
                        return true;
                    }
                }

                launchCameraOrChooser(isCapture);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // handleUri sees every request first, including sub-frame ones. Only main-frame
                // loads of another site are then sent to the browser, so iframes from other
                // origins still load in the page. Returning false lets the WebView load store URLs
                // itself.
                return handleUri(view, request.getUrl()) || (request.isForMainFrame() && openOtherSiteOutside(request.getUrl()));
            }

            // This overload carries no main-frame flag, so every web URL outside the store's
            // origin is sent out, iframes included.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(view, uri) || openOtherSiteOutside(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // Smoothly fade away the custom splash overlay
                if (splashOverlay.getVisibility() == View.VISIBLE) {
                    splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(260)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                splashOverlay.setVisibility(View.GONE);
                                splashOverlay.setAlpha(1f);
                            }
                        }).start();
                }

                // 1. Flush cookies to disk and store them in Shared Preferences for background polling service
                CookieManager cm = CookieManager.getInstance();
                // Flushed after every page and saved under "cookies" for background polling. A
                // null or empty cookie string leaves the previously saved value in place.
                cm.flush();
                String cookies = cm.getCookie(BASE_URL);
                if (cookies != null && !cookies.isEmpty()) {
                    SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    p.edit().putString("cookies", cookies).apply();
                }

                // 2. Sync the logged-in user to Native SharedPreferences to keep background Service updated
                String syncJS = "(function() {" +
                        "try {" +
                        "  var devId = (window.AndroidBridge && window.AndroidBridge.getDeviceId) ? window.AndroidBridge.getDeviceId() : (localStorage.getItem('jbs_device_id') || '');" +
                        "  if (devId) localStorage.setItem('jbs_device_id', devId);" +
                        "  var isAdminPath = window.location.pathname.indexOf('/admin') === 0;" +
                        "  fetch('/api/auth/me', { cache: 'no-store', credentials: 'include' })" +
                        "    .then(function(r) { return r.json(); })" +
                        "    .then(function(d) {" +
                        "      if (window.AndroidBridge && d && d.authenticated && d.user) {" +
                        "        window.AndroidBridge.syncUser(JSON.stringify({" +
                        "          userId: d.user.id || '', email: d.user.email || '', phone: d.user.phone || '', " +
                        "          role: (isAdminPath || d.isAdmin || d.user.role === 'admin' || d.user.role === 'super_admin') ? 'admin' : 'customer'," +
                        "          deviceId: devId" +
                        "        }));" +
                        "      } else if (window.AndroidBridge && isAdminPath) {" +
                        "        window.AndroidBridge.syncUser(JSON.stringify({ role: 'admin', deviceId: devId }));" +
                        "      }" +
                        "    }).catch(function(){});" +
                        "} catch(e) {}" +
                        "})();";
                // Runs after every main-frame page finish. Each navigation therefore causes one
                // fetch and, when syncUser is called, a service restart and a poll.
                view.evaluateJavascript(syncJS, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed images, scripts or sub-frames are ignored. Only a main-frame failure
                // swaps the splash for the offline screen.
                if (request != null && request.isForMainFrame()) {
                    splashOverlay.setVisibility(View.GONE);
                    offlineOverlay.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called from the close button, from both onCloseWindow handlers and when the popup hands off
     * a link, so it may run more than once. After the first call both fields are null, and later
     * calls only flush cookies.
     */
    private void closeOAuthPopup() {
        try {
            if (oauthPopupWebView != null) {
                // The WebView is destroyed before the dialog is dismissed. Both fields end up
                // null, so the next onCreateWindow starts fresh.
                oauthPopupWebView.destroy();
                oauthPopupWebView = null;
            }
            if (oauthPopupDialog != null && oauthPopupDialog.isShowing()) {
                oauthPopupDialog.dismiss();
            }
            oauthPopupDialog = null;
            // Writes cookies set during a popup sign-in to disk.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    /**
     * Routes by request code, and every branch returns, so one result never reaches two handlers.
     * Results for other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_ACCOUNT_PICKER_CODE) {
            // Cancelling, or getting a blank account name, does nothing, and the page receives no
            // callback.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (email != null && !email.trim().isEmpty()) {
                    handleSelectedGoogleAccount(email.trim());
                }
            }
            return;
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // A result with no pending callback, for example one that was already answered, is
            // dropped.
            if (filePathCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // A result that carries a data Uri counts as a gallery pick. Otherwise the photo
                // is expected at cameraCapturedUri.
                if (data != null && data.getData() != null) {
                    // Gallery selection
                    results = new Uri[]{data.getData()};
                } else if (cameraCapturedUri != null) {
                    // Camera capture succeeded — verify URI is valid
                    File camFile = new File(getCacheDir(), cameraCapturedUri.getLastPathSegment() != null
                            ? cameraCapturedUri.getLastPathSegment() : "");
                    if (camFile.exists() && camFile.length() > 0) {
                        results = new Uri[]{cameraCapturedUri};
                    }
                }
            }
            // The callback is answered once and then cleared, so the next onShowFileChooser does
            // not answer it a second time.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }

        if (requestCode == REQ_CODE_BRIDGE_CAMERA) {
            // On cancel, or when the file is missing or empty, nothing is sent and the page's
            // photo handler is never called.
            if (resultCode == Activity.RESULT_OK && cameraCapturedUri != null) {
                File camFile = new File(getCacheDir(), cameraCapturedUri.getLastPathSegment() != null
                        ? cameraCapturedUri.getLastPathSegment() : "");
                if (camFile.exists() && camFile.length() > 0) {
                    processAndSendCapturedPhoto(camFile);
                }
            }
            return;
        }
    }

    /**
     * Needs filePathCallback to be set by onShowFileChooser. Both modes report under
     * FILE_CHOOSER_RESULT_CODE, and onActivityResult tells a gallery pick from a camera shot by
     * whether data comes back.
     */
    private void launchCameraOrChooser(boolean isCapture) {
        try {
            // The time-based name, camera_capture_<millis>.jpg, gives each capture its own URI, so
            // an earlier photo is not overwritten. The URI goes into the field before launch
            // because onActivityResult needs it.
            String fileName = "camera_capture_" + System.currentTimeMillis() + ".jpg";
            cameraCapturedUri = Uri.parse("content://" + AppFileProvider.AUTHORITY + "/" + fileName);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCapturedUri);
            // The read and write grants let the camera app write to this app's content URI. On API
            // 21+ the URI is also placed in ClipData, since grant flags apply to URIs carried in
            // the intent's data and ClipData.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Grant URI permission to all camera apps so FileProvider URI is writable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.setClipData(android.content.ClipData.newUri(
                        getContentResolver(), "A photo", cameraCapturedUri));
            }

            if (isCapture) {
                // Direct camera-only mode
                startActivityForResult(cameraIntent, FILE_CHOOSER_RESULT_CODE);
            } else {
                // Picker: Gallery + Camera
                Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
                gallery.setType("image/*");
                // The gallery is the chooser's main intent and the camera is added as an initial
                // choice, so one dialog offers both. Whichever the user picks returns under the
                // same request code.
                Intent chooser = Intent.createChooser(gallery, "Select or Take Photo");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                startActivityForResult(chooser, FILE_CHOOSER_RESULT_CODE);
            }
        } catch (Exception e) {
            // If the launch fails, the gallery alone is tried. If that also fails, the callback is
            // answered with null so the page's input is released.
            try {
                launchGalleryPicker();
            } catch (Exception ex) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
    }

    /** The gallery alone, which needs no camera permission. */
    private void launchGalleryPicker() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.setType("image/*");
        // Uses the same request code as the combined chooser, so its result goes through the same
        // branch of onActivityResult.
        startActivityForResult(Intent.createChooser(gallery, "Select Image"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Runs only once camera permission is held, called either from takePhoto or after the prompt.
     * There is no file callback to answer here, so a launch failure only shows a toast.
     */
    private void launchDirectCameraForBridge() {
        try {
            String fileName = "camera_bridge_" + System.currentTimeMillis() + ".jpg";
            cameraCapturedUri = Uri.parse("content://" + AppFileProvider.AUTHORITY + "/" + fileName);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCapturedUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.setClipData(android.content.ClipData.newUri(
                        getContentResolver(), "A photo", cameraCapturedUri));
            }
            startActivityForResult(cameraIntent, REQ_CODE_BRIDGE_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decoding and encoding run on a new thread so that a large photo does not block the UI. Only
     * the final evaluateJavascript is posted back to the UI thread, where WebView calls must run.
     * A failure at any step ends silently without calling the page.
     */
    private void processAndSendCapturedPhoto(final File photoFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the dimensions. The second pass decodes the pixels
                    // with a sample size that brings the longer side toward 1280 px.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);

                    int max = Math.max(opts.outWidth, opts.outHeight);
                    int scale = 1;
                    // Example: a 4000x3000 photo gives 4000 / 1280 = 3.125, rounded to 3.
                    // BitmapFactory rounds sample sizes down to a power of two, so 3 acts as 2 and
                    // the long side decodes at 2000. An 1800 px photo gives 1.41, rounded to 1, so
                    // it is not reduced. If the bounds pass fails, both sizes are -1 and the scale
                    // stays 1.
                    if (max > 1280) scale = Math.round(max / 1280f);

                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = Math.max(1, scale);

                    final Bitmap scaled = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);
                    if (scaled == null) return;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // NO_WRAP keeps the Base64 on one line, and the Base64 alphabet has no quotes
                    // or backslashes. The data can therefore sit inside the single-quoted
                    // JavaScript string without escaping.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    final String base64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                // The photo reaches the page only if it defines
                                // window.__onNativePhotoCaptured; otherwise it is dropped.
                                String js = "if (window.__onNativePhotoCaptured) { window.__onNativePhotoCaptured('data:image/jpeg;base64," + base64 + "'); }";
                                webView.evaluateJavascript(js, null);
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * setIntent makes later getIntent calls return this newer intent. The URL derived from it
     * replaces the current page, including the APP_SCHEME auth links that resolveAppSchemeUrl
     * handles.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String newUrl = resolveTargetUrl(intent);
        if (webView != null && newUrl != null) {
            webView.loadUrl(newUrl);
        }
    }

    /**
     * Sources are checked in this order: the target_url extra, then APP_SCHEME data, then http(s)
     * data, and otherwise BASE_URL. Example: the extra "orders/7" gives BASE_URL + "/orders/7",
     * "/cart" gives BASE_URL + "/cart", and a full URL on another origin gives BASE_URL, so the
     * extra can only point inside the store.
     */
    private String resolveTargetUrl(Intent i) {
        if (i == null) return BASE_URL;

        // 1. Check if a target_url was passed in Intent Extras
        String targetUrl = i.getStringExtra("target_url");
        if (targetUrl != null && !targetUrl.isEmpty()) {
            // The "http" prefix also covers https. A full URL that fails the origin check falls
            // back to the home page instead of being loaded.
            if (targetUrl.startsWith("http")) return isAppOriginUrl(targetUrl) ? targetUrl : BASE_URL;
            return BASE_URL + (targetUrl.startsWith("/") ? targetUrl : "/" + targetUrl);
        }

        // 2. Check if launched via custom App Scheme (such as <scheme>://auth?t=...)
        Uri data = i.getData();
        if (data != null && APP_SCHEME.equals(data.getScheme())) {
            return resolveAppSchemeUrl(data);
        }

        // 3. Check if launched via browser URL (App Links or direct button click)
        if (data != null && data.toString().startsWith("http")) {
            String dataUrl = data.toString();
            return isAppOriginUrl(dataUrl) ? dataUrl : BASE_URL;
        }

        return BASE_URL;
    }

    /**
     * A URL matches only if BASE_URL is followed by the end of the string, "/", "?" or "#".
     * Example: BASE_URL + "/orders" matches, but BASE_URL + ".other.org/x" does not, because a dot
     * follows BASE_URL; a plain startsWith would have accepted it. The comparison is
     * case-sensitive.
     */
    private boolean isAppOriginUrl(String url) {
        return url.equals(BASE_URL)
                || url.startsWith(BASE_URL + "/")
                || url.startsWith(BASE_URL + "?")
                || url.startsWith(BASE_URL + "#");
    }

    /**
     * Only the host "auth" is recognised; any other host goes to the home page. The t value must
     * be 1 to 1024 letters, digits, dots, underscores or hyphens. A missing, empty, overlong or
     * malformed token yields the auth_error=invalid URL. Example: t=ab.C-1_x passes, and
     * Uri.encode leaves all of these characters unchanged.
     */
    private String resolveAppSchemeUrl(Uri uri) {
        String host = uri.getHost();
        if ("auth".equals(host)) {
            String handoffToken = uri.getQueryParameter("t");
            if (handoffToken == null || handoffToken.length() > 1024 || !handoffToken.matches("[A-Za-z0-9._-]+")) {
                return BASE_URL + "/?auth_error=invalid";
            }
            return BASE_URL + "/api/auth/google/app-handoff?t=" + Uri.encode(handoffToken);
        }
        return BASE_URL;
    }

    /**
     * Starts sign-in outside the WebView. The extras follow the Custom Tabs protocol: a session
     * extra, here with a null binder, asks the browser for a custom tab with the given toolbar
     * colour and a visible title. A later APP_SCHEME auth link is turned into the handoff URL by
     * resolveAppSchemeUrl.
     */
    private void openGoogleSignInInBrowser() {
        Uri googleAuthUrl = Uri.parse(BASE_URL + "/api/auth/google/start");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, googleAuthUrl);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        // Customize Chrome Custom Tabs params
        Bundle extras = new Bundle();
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        browserIntent.putExtras(extras);
        browserIntent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Color.parseColor("#047857"));
        browserIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1); // SHOW TITLE

        try {
            browserIntent.setPackage("com.android.chrome");
            startActivity(browserIntent);
        } catch (Exception e) {
            // If Chrome is missing, the package is cleared so any browser can open the URL. With
            // no browser at all, the page is sent to /?auth_error=no_browser.
            try {
                browserIntent.setPackage(null);
                startActivity(browserIntent);
            } catch (Exception ex) {
                if (webView != null) {
                    webView.evaluateJavascript("window.location.href = '/?auth_error=no_browser';", null);
                }
            }
        }
    }

    /**
     * Generates an HMAC-SHA256 cryptographic signature token for native Android authentication.
     */
    public static String generateNativeAuthToken(String email, String deviceId) {
        // The message is "email:ts:deviceId", where email is trimmed and lower-cased and ts is the
        // current time in milliseconds. It is signed with HMAC-SHA256 using the UTF-8 bytes of
        // NATIVE_AUTH_SECRET. The result is base64url(message) + "." + base64url(signature), with
        // no padding or line breaks. The Base64 alphabet has no dot, so the separator is
        // unambiguous. Any exception, including a null email, returns "".
        try {
            long ts = System.currentTimeMillis();
            String msg = email.trim().toLowerCase() + ":" + ts + ":" + deviceId;
            
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(NATIVE_AUTH_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);
            
            byte[] signatureBytes = mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            String sig = android.util.Base64.encodeToString(signatureBytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING).trim();
            
            byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
            String msgB64 = android.util.Base64.encodeToString(msgBytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING).trim();
            
            return msgB64 + "." + sig;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reached from the system chooser result and from the rows of the custom chooser. Only single
     * quotes are escaped, so an apostrophe in the email does not end the JavaScript string early.
     * Posting to the WebView runs the script on the UI thread.
     */
    private void handleSelectedGoogleAccount(final String email) {
        if (email == null || email.trim().isEmpty()) return;
        final String cleanEmail = email.trim().toLowerCase();
        
        SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final String deviceId = p.getString("deviceId", "");

        // Generate native cryptographic authentication token (HMAC-SHA256)
        final String cryptoToken = generateNativeAuthToken(cleanEmail, deviceId);

        // Nothing is sent without a WebView. The page must define
        // window.__onNativeAndroidGoogleAccount to receive the email and token.
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String js = "if (window.__onNativeAndroidGoogleAccount) { window.__onNativeAndroidGoogleAccount('"
                            + cleanEmail.replace("'", "\\'") + "', '" + cryptoToken.replace("'", "\\'") + "'); }";
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    /**
     * On API 23+ without GET_ACCOUNTS, it asks for the permission and returns;
     * onRequestPermissionsResult calls this method again after a grant, or opens the system
     * chooser after a refusal. With the permission, any Google accounts found go to the custom
     * chooser. An empty list or an exception falls through to the system chooser.
     */
    private void launchNativeGooglePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQ_CODE_GET_ACCOUNTS);
            return;
        }
        
        try {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                showCustomAccountChooserDialog(accounts);
                return;
            }
        } catch (Exception ignored) {}
        
        launchSystemAccountChooserIntent();
    }

    /**
     * API 23+ has the seven-argument factory. Older versions take eight arguments, with false for
     * alwaysPromptForAccount. The chosen account returns under GOOGLE_ACCOUNT_PICKER_CODE. If no
     * chooser can start, sign-in moves to the browser.
     */
    private void launchSystemAccountChooserIntent() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"},
                        null, null, null, null
                );
            } else {
                intent = AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"},
                        false, null, null, null, null
                );
            }
            startActivityForResult(intent, GOOGLE_ACCOUNT_PICKER_CODE);
        } catch (Exception e) {
            openGoogleSignInInBrowser();
        }
    }

    /**
     * runOnUiThread runs the body at once when called on the UI thread, as it is here. Any
     * exception while building the dialog falls back to the system chooser.
     */
    private void showCustomAccountChooserDialog(final Account[] accounts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accountChooserDialog != null && accountChooserDialog.isShowing()) {
                        accountChooserDialog.dismiss();
                    }
                    
                    accountChooserDialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                    accountChooserDialog.setCanceledOnTouchOutside(true);
                    
                    int spacing12 = dpToPx(12);
                    int spacing16 = dpToPx(16);
                    int spacing20 = dpToPx(20);
                    
                    LinearLayout mainLayout = new LinearLayout(MainActivity.this);
                    mainLayout.setOrientation(LinearLayout.VERTICAL);
                    mainLayout.setPadding(spacing20, spacing20, spacing20, spacing20);
                    mainLayout.setBackgroundColor(Color.WHITE);
                    
                    // 1. Header Title
                    LinearLayout headerLayout = new LinearLayout(MainActivity.this);
                    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                    
                    TextView titleView = new TextView(MainActivity.this);
                    titleView.setText("Sign in with Google");
                    titleView.setTextSize(18f);
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    titleView.setTextColor(Color.parseColor("#0F172A"));
                    titleView.setLayoutParams(new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    headerLayout.addView(titleView);
                    
                    TextView closeBtn = new TextView(MainActivity.this);
                    closeBtn.setText("✕");
                    closeBtn.setTextSize(18f);
                    closeBtn.setTextColor(Color.parseColor("#64748B"));
                    closeBtn.setPadding(spacing12, spacing12, spacing12, spacing12);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountChooserDialog != null) {
                                accountChooserDialog.dismiss();
                            }
                        }
                    });
                    headerLayout.addView(closeBtn);
                    mainLayout.addView(headerLayout);
                    
                    // 2. Subtitle
                    TextView subtitleView = new TextView(MainActivity.this);
                    subtitleView.setText("Choose an account to continue to Green Basket Store");
                    subtitleView.setTextSize(13f);
                    subtitleView.setTextColor(Color.parseColor("#475569"));
                    subtitleView.setPadding(0, dpToPx(4), 0, spacing16);
                    mainLayout.addView(subtitleView);
                    
                    // 3. Scroll wrapper for account rows
                    ScrollView scrollView = new ScrollView(MainActivity.this);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    
                    LinearLayout listLayout = new LinearLayout(MainActivity.this);
                    listLayout.setOrientation(LinearLayout.VERTICAL);
                    
                    // 4. Iterate Google Accounts
                    for (final Account acc : accounts) {
                        final String email = acc.name;
                        // Names without "@" are skipped, so the list may hold only the "Use
                        // another account" row.
                        if (email == null || !email.contains("@")) continue;
                        
                        LinearLayout accRow = new LinearLayout(MainActivity.this);
                        accRow.setOrientation(LinearLayout.HORIZONTAL);
                        accRow.setGravity(Gravity.CENTER_VERTICAL);
                        accRow.setPadding(spacing12, spacing12, spacing12, spacing12);
                        accRow.setClickable(true);
                        accRow.setFocusable(true);
                        
                        // Row styling
                        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                        bg.setColor(Color.parseColor("#F8FAFC"));
                        bg.setCornerRadius(dpToPx(12));
                        bg.setStroke(dpToPx(1), Color.parseColor("#E2E8F0"));
                        accRow.setBackground(bg);
                        
                        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        rowLp.setMargins(0, 0, 0, dpToPx(8));
                        accRow.setLayoutParams(rowLp);
                        
                        // Circular initials avatar
                        TextView initials = new TextView(MainActivity.this);
                        String letter = email.substring(0, 1).toUpperCase();
                        initials.setText(letter);
                        initials.setTextSize(14f);
                        initials.setTypeface(Typeface.DEFAULT_BOLD);
                        initials.setTextColor(Color.WHITE);
                        initials.setGravity(Gravity.CENTER);
                        
                        int avatarSize = dpToPx(36);
                        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                        avLp.setMargins(0, 0, spacing12, 0);
                        initials.setLayoutParams(avLp);
                        
                        android.graphics.drawable.GradientDrawable circleBg = new android.graphics.drawable.GradientDrawable();
                        circleBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                        circleBg.setColor(Color.parseColor("#059669"));
                        initials.setBackground(circleBg);
                        accRow.addView(initials);
                        
                        // Title & Email text wrapper
                        LinearLayout textLayout = new LinearLayout(MainActivity.this);
                        textLayout.setOrientation(LinearLayout.VERTICAL);
                        
                        TextView emailText = new TextView(MainActivity.this);
                        emailText.setText(email);
                        emailText.setTextSize(14f);
                        emailText.setTypeface(Typeface.DEFAULT_BOLD);
                        emailText.setTextColor(Color.parseColor("#0F172A"));
                        textLayout.addView(emailText);
                        
                        TextView subText = new TextView(MainActivity.this);
                        subText.setText("Google Account");
                        subText.setTextSize(11f);
                        subText.setTextColor(Color.parseColor("#64748B"));
                        textLayout.addView(subText);
                        accRow.addView(textLayout);
                        
                        accRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed before the account is handled, so it is
                                // gone by the time the page receives the email.
                                if (accountChooserDialog != null) accountChooserDialog.dismiss();
                                handleSelectedGoogleAccount(email);
                            }
                        });
                        listLayout.addView(accRow);
                    }
                    
                    // 5. "Use another account" row
                    LinearLayout otherRow = new LinearLayout(MainActivity.this);
                    otherRow.setOrientation(LinearLayout.HORIZONTAL);
                    otherRow.setGravity(Gravity.CENTER_VERTICAL);
                    otherRow.setPadding(spacing12, spacing12, spacing12, spacing12);
                    otherRow.setClickable(true);
                    otherRow.setFocusable(true);
                    
                    android.graphics.drawable.GradientDrawable otherBg = new android.graphics.drawable.GradientDrawable();
                    otherBg.setColor(Color.WHITE);
                    otherBg.setCornerRadius(dpToPx(12));
                    otherBg.setStroke(dpToPx(1), Color.parseColor("#CBD5E1"));
                    otherRow.setBackground(otherBg);
                    
                    TextView plusBtn = new TextView(MainActivity.this);
                    plusBtn.setText("＋");
                    plusBtn.setTextSize(16f);
                    plusBtn.setTypeface(Typeface.DEFAULT_BOLD);
                    plusBtn.setTextColor(Color.parseColor("#059669"));
                    plusBtn.setGravity(Gravity.CENTER);
                    int plusSize = dpToPx(36);
                    LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(plusSize, plusSize);
                    plusLp.setMargins(0, 0, spacing12, 0);
                    plusBtn.setLayoutParams(plusLp);
                    otherRow.addView(plusBtn);
                    
                    TextView useOtherText = new TextView(MainActivity.this);
                    useOtherText.setText("Use another account");
                    useOtherText.setTextSize(13f);
                    useOtherText.setTypeface(Typeface.DEFAULT_BOLD);
                    useOtherText.setTextColor(Color.parseColor("#059669"));
                    otherRow.addView(useOtherText);
                    
                    otherRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountChooserDialog != null) {
                                accountChooserDialog.dismiss();
                            }
                            // Opens the system's own account list, which needs no GET_ACCOUNTS
                            // permission.
                            launchSystemAccountChooserIntent();
                        }
                    });
                    listLayout.addView(otherRow);
                    
                    scrollView.addView(listLayout);
                    mainLayout.addView(scrollView);
                    
                    // 6. Helper Disclaimer
                    TextView disclaimerText = new TextView(MainActivity.this);
                    disclaimerText.setText("To continue, Google will share your email address with Green Basket Store in accordance with our Privacy Policy.");
                    disclaimerText.setTextSize(10f);
                    disclaimerText.setTextColor(Color.parseColor("#94A3B8"));
                    disclaimerText.setPadding(0, spacing16, 0, 0);
                    mainLayout.addView(disclaimerText);
                    
                    accountChooserDialog.setContentView(mainLayout);
                    
                    // Customize Window to slide up from bottom
                    Window window = accountChooserDialog.getWindow();
                    if (window != null) {
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        // Full width, wrapped height and bottom gravity place the dialog as a
                        // sheet along the bottom edge.
                        window.setGravity(Gravity.BOTTOM);
                        
                        android.graphics.drawable.GradientDrawable dialogBg = new android.graphics.drawable.GradientDrawable();
                        dialogBg.setColor(Color.WHITE);
                        // The array holds x,y radius pairs for the top-left, top-right,
                        // bottom-right and bottom-left corners. The first four values round the
                        // two top corners by 24 dp, and the zeros keep the bottom corners square.
                        dialogBg.setCornerRadii(new float[]{
                                dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24),
                                0f, 0f, 0f, 0f
                        });
                        window.setBackgroundDrawable(dialogBg);
                    }
                    
                    accountChooserDialog.show();
                } catch (Exception e) {
                    launchSystemAccountChooserIntent();
                }
            }
        });
    }

    /**
     * Used only by onCreateWindow, to tell a tapped link that should leave the app from a window
     * that should open as a popup. It covers the cases that the first three branches of handleUri
     * take. Example: a link on host wa.me matches by host and mailto: matches by scheme; an
     * ordinary https link to another site does not, and opens in the popup.
     */
    private boolean isExternalUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String urlStr = uri.toString().toLowerCase();
        
        // Return true if it's tel, sms, mailto, whatsapp, upi, intent, or WhatsApp domains
        return "tel".equalsIgnoreCase(scheme) ||
               "sms".equalsIgnoreCase(scheme) ||
               "mailto".equalsIgnoreCase(scheme) ||
               "whatsapp".equalsIgnoreCase(scheme) ||
               "upi".equalsIgnoreCase(scheme) ||
               "intent".equalsIgnoreCase(scheme) ||
               urlStr.startsWith("whatsapp:") ||
               urlStr.startsWith("intent:") ||
               urlStr.startsWith("tel:") ||
               (host != null && (host.equalsIgnoreCase("wa.me") || host.equalsIgnoreCase("whatsapp.com") || host.toLowerCase().endsWith(".whatsapp.com")));
    }

    /**
     * Returns true when it has taken the link, so the caller stops the WebView load. It returns
     * false only for null, http, https and scheme-less URIs, and leaves those to the caller.
     * WhatsApp hosts are checked before the web case, so https links on those hosts go to the app
     * and never load in the page.
     */
    private boolean handleUri(WebView view, Uri uri) {
        if (uri == null) return false;
        String urlStr = uri.toString();
        String scheme = uri.getScheme();
        String host = uri.getHost();

        // 1. Handle WhatsApp custom schemes or wa.me links
        if ("whatsapp".equalsIgnoreCase(scheme) ||
            (host != null && (host.equalsIgnoreCase("wa.me") || host.equalsIgnoreCase("whatsapp.com") || host.toLowerCase().endsWith(".whatsapp.com")))) {
            // Tries WhatsApp, then WhatsApp Business, then any app for the URI, then the Play
            // Store page for WhatsApp. It returns true even if every attempt fails, so the link
            // never loads in the WebView.
            try {
                // Open the URI in the WhatsApp app
                Intent waIntent = new Intent(Intent.ACTION_VIEW, uri);
                waIntent.setPackage("com.whatsapp"); // Explicitly target standard WhatsApp
                waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(waIntent);
                return true;
            } catch (Exception e) {
                try {
                    Intent waIntent = new Intent(Intent.ACTION_VIEW, uri);
                    waIntent.setPackage("com.whatsapp.w4b"); // Try WhatsApp Business
                    waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(waIntent);
                    return true;
                } catch (Exception e2) {
                    try {
                        // Fallback: launch generic VIEW intent to let any chat app handle it
                        Intent waFallback = new Intent(Intent.ACTION_VIEW, uri);
                        waFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(waFallback);
                        return true;
                    } catch (Exception e3) {
                        try {
                            // Final Fallback: open Google Play Store listing for WhatsApp
                            Intent store = new Intent(Intent.ACTION_VIEW, 
                                Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                            store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(store);
                        } catch (Exception ignored) {}
                        return true;
                    }
                }
            }
        }

        // 2. Handle Android Intent URL Scheme (intent://...)
        if ("intent".equalsIgnoreCase(scheme) || urlStr.startsWith("intent://")) {
            try {
                // parseUri reads the action, package, extras and data encoded in the intent: URL.
                // A malformed URL throws, the exception is ignored, and the method still returns
                // true.
                Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // As a browser does: only apps that take links from the web, never a chosen component
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // If no app can handle it, check browser_fallback_url, routed as any other link
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                            Uri fallback = Uri.parse(fallbackUrl);
                            if (!handleUri(view, fallback) && !(view == webView && openOtherSiteOutside(fallback))) {
                                view.loadUrl(fallbackUrl);
                            }
                            return true;
                        }
                        // Otherwise try launching matching package from Play Store
                        String pkg = intent.getPackage();
                        if (pkg != null) {
                            try {
                                // With no handling app and no fallback, the intent's package opens
                                // through the market scheme. Without a package, nothing happens.
                                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(store);
                            } catch (Exception ignored2) {}
                        }
                    }
                }
            } catch (Exception ignored) {}
            return true;
        }

        // 3. Handle System Intentions: Phone, SMS, Mail, UPI
        if ("tel".equalsIgnoreCase(scheme) ||
            "sms".equalsIgnoreCase(scheme) ||
            "mailto".equalsIgnoreCase(scheme) ||
            "upi".equalsIgnoreCase(scheme)) {
            // viewInSystem swallows failures. A tel: link on a device without a dialer is still
            // reported as handled and simply does nothing.
            viewInSystem(uri);
            return true;
        }

        // 4. Hand all other non-web schemes to the system instead of loading them in the WebView
        if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            // Example: geo: or market: links are handed to the system here instead of being loaded
            // in the page.
            viewInSystem(uri);
            return true;
        }

        // Standard internal server navigation
        return false;
    }

    /** Opens a page of another site in the browser, so that only the store's own pages get the bridge. */
    private boolean openOtherSiteOutside(Uri uri) {
        // Example: an https link to another domain opens in whatever app views it, and the WebView
        // load is cancelled. A store URL returns false and loads normally.
        if (isAppOriginUrl(uri.toString())) return false;
        viewInSystem(uri);
        return true;
    }

    /** Hands the link to whichever app views it; nothing happens when none does. */
    private void viewInSystem(Uri uri) {
        // NEW_TASK starts the target in its own task.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Only the first result is read, because each request here asks for one permission. An empty
     * result array, as after an interrupted prompt, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CODE_GET_ACCOUNTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchNativeGooglePicker();
            } else {
                // The system chooser needs no permission, so a refusal is not asked again
                launchSystemAccountChooserIntent();
            }
        } else if (requestCode == REQ_CODE_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The bridge flag is checked first because both camera flows share this request
                // code. It is cleared before the launch, so a later file-input prompt is not
                // mistaken for a bridge one.
                if (isPendingBridgeCamera) {
                    isPendingBridgeCamera = false;
                    launchDirectCameraForBridge();
                } else if (filePathCallback != null) {
                    launchCameraOrChooser(pendingIsCapture);
                }
            } else {
                isPendingBridgeCamera = false;
                Toast.makeText(this, "Camera permission needed to take photos", Toast.LENGTH_SHORT).show();
                // After a refusal, a file input that did not demand capture still gets the
                // gallery, which needs no camera permission. A camera-only input is answered with
                // null.
                if (filePathCallback != null && !pendingIsCapture) {
                    launchGalleryPicker();
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == 101) {
            // Restart background notifier & fetch status
            OrderNotificationService.createChannels(this);
            startBackgroundNotificationService(this);
            OrderNotificationService.scheduleNextAlarmWakeup(this, 3000L);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OrderNotificationService.pollServerOnce(MainActivity.this);
                }
            }).start();
        }
    }

    /**
     * onPause and onStop run the same step. Running it in onPause also covers a pause that is
     * never followed by a stop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // When leaving the activity, sync cookies & keep background notifications running
        flushCookiesAndEnsureBackgroundService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flushCookiesAndEnsureBackgroundService();
    }

    /**
     * Copies cookies as onPageFinished does, catching Throwable so a cookie failure cannot stop
     * the service from starting. It then starts the service and schedules an alarm 4 seconds out.
     */
    private void flushCookiesAndEnsureBackgroundService() {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.flush();
            String cookies = cm.getCookie(BASE_URL);
            if (cookies != null && !cookies.isEmpty()) {
                SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                p.edit().putString("cookies", cookies).apply();
            }
        } catch (Throwable ignored) {}

        // Launch foreground poller service and schedule alarms to keep receiving notifications
        startBackgroundNotificationService(this);
        OrderNotificationService.scheduleNextAlarmWakeup(this, 4000L);
    }

    /**
     * Starts the notification service, as a foreground service on Android 8+ (Oreo).
     */
    public static void startBackgroundNotificationService(Context ctx) {
        // On API 26+ a service started from the background must go through startForegroundService,
        // and the service must then call startForeground promptly. If the first start throws, one
        // plain startService is tried, and its failure is ignored.
        try {
            Intent serviceIntent = new Intent(ctx, OrderNotificationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
        } catch (Throwable ignored) {
            try {
                // Try standard service as emergency fallback
                ctx.startService(new Intent(ctx, OrderNotificationService.class));
            } catch (Throwable e2) {
                // Ignore
            }
        }
    }

    /**
     * Registers a periodic polling JobScheduler job (runs every 15 minutes).
     */
    public static void schedulePeriodicJob(Context ctx) {
        // The job id must stay equal to the id that setBackgroundSyncEnabled cancels. 15 * 60 *
        // 1000 = 900000 ms, the platform's minimum period. A persisted job needs the
        // boot-completed permission, and a failure to schedule is ignored.
        try {
            JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            ComponentName comp = new ComponentName(ctx, OrderPollJobService.class);
            JobInfo job = new JobInfo.Builder(601101, comp)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(15 * 60 * 1000L) // minimum 15 minutes (Android enforces this)
                    .build();
            scheduler.schedule(job);
        } catch (Exception ignored) {}
    }

    /**
     * Example: 36 dp at a density of 2.625 is 94.5, rounded to 95 px; 12 dp at 1.5 is exactly 18
     * px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back first steps through the WebView history. On the first page, the default handling
        // runs and leaves the activity.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bridge object to communicate background sync and polling instructions.
     */
    public class AndroidBridge {
        /**
         * Holds the activity passed in setupWebView. As an inner class, the bridge also calls
         * MainActivity's methods and fields directly. WebView calls JavascriptInterface methods on
         * a background thread, so methods that touch views or start activities post to
         * runOnUiThread, while preference and service calls run directly.
         */
        private final Context context;

        public AndroidBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public boolean isNativeApk() {
            // Returns a constant true, so a page can check for this wrapper by calling it.
            return true;
        }

        @JavascriptInterface
        public String getDeviceId() {
            // Returns the stored id, creating one the same way onCreate does if it is empty.
            SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = p.getString("deviceId", "");
            if (id == null || id.isEmpty()) {
                id = "apk_" + UUID.randomUUID().toString().substring(0, 12);
                p.edit().putString("deviceId", id).apply();
            }
            return id;
        }

        /**
         * Called by the web page to turn background sync ON or OFF.
         */
        @JavascriptInterface
        public void setBackgroundSyncEnabled(boolean enabled) {
            // The flag is saved first in both cases. Turning sync off stops the service, removes
            // its foreground notification, cancels the alarm through alarmPollIntent, and cancels
            // the periodic job by the same id schedulePeriodicJob uses. Turning it on restarts all
            // three.
            SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            p.edit().putBoolean("bg_sync_enabled", enabled).apply();
            if (!enabled) {
                try {
                    // Stop foreground service
                    Intent stopIntent = new Intent(context, OrderNotificationService.class);
                    context.stopService(stopIntent);

                    // Clear the standing notification in the notification tray
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.cancel(OrderNotificationService.FOREGROUND_SERVICE_ID);
                    }

                    // Cancel pending AlarmManager polling wakeup
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        am.cancel(OrderNotificationService.alarmPollIntent(context));
                    }

                    // Cancel periodic job scheduler job
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null) {
                        jobScheduler.cancel(601101);
                    }
                } catch (Throwable ignored) {}
            } else {
                // Restart all background polling workers
                MainActivity.startBackgroundNotificationService(context);
                OrderNotificationService.scheduleNextAlarmWakeup(context, 4000L);
                MainActivity.schedulePeriodicJob(context);
            }
        }

        @JavascriptInterface
        public void pollNow() {
            // Each call starts a new thread, so the page's JavaScript thread is not blocked by the
            // network poll.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OrderNotificationService.pollServerOnce(context);
                }
            }).start();
        }

        /**
         * Opens Google OAuth in the native browser (Chrome Custom Tabs).
         */
        @JavascriptInterface
        public void startGoogleSignIn() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because it starts an activity or, as a fallback, calls
                    // evaluateJavascript.
                    openGoogleSignInInBrowser();
                }
            });
        }

        /**
         * Shows a native Google account chooser and passes the chosen email
         * with an HMAC-signed token back to the page.
         */
        @JavascriptInterface
        public void pickNativeGoogleAccount() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The chosen email and signed token reach the page later through
                    // window.__onNativeAndroidGoogleAccount, not as a return value.
                    launchNativeGooglePicker();
                }
            });
        }

        /**
         * Web uses this to keep Native Android session fields updated.
         */
        @JavascriptInterface
        public void syncUser(String json) {
            // If the JSON fails to parse or any step throws, the whole update is dropped,
            // including the service restart and the poll.
            try {
                JSONObject obj = new JSONObject(json);
                SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = p.edit();
                
                // Handle clearing on logout
                if (obj.optBoolean("clear", false)) {
                    edit.putString("userId", "");
                    edit.putString("email", "");
                    edit.putString("phone", "");
                    edit.putString("role", "customer");
                    edit.putString("cookies", ""); // Clear cookies on logout
                } else {
                    String uid = obj.optString("userId", "").trim();
                    String email = obj.optString("email", "").trim();
                    String phone = obj.optString("phone", "").trim();
                    String role = obj.optString("role", "").trim();
                    String devId = obj.optString("deviceId", "").trim();
                    
                    // Only non-empty values overwrite the stored ones. Example:
                    // {"role":"admin","deviceId":"apk_x"} updates role and deviceId and keeps the
                    // stored userId, email and phone.
                    if (!uid.isEmpty()) edit.putString("userId", uid);
                    if (!email.isEmpty()) edit.putString("email", email);
                    if (!phone.isEmpty()) edit.putString("phone", phone);
                    if (!role.isEmpty()) edit.putString("role", role);
                    if (!devId.isEmpty()) edit.putString("deviceId", devId);
                    
                    // Always capture and sync updated session cookies to native storage
                    try {
                        CookieManager cm = CookieManager.getInstance();
                        cm.flush();
                        String cookies = cm.getCookie(BASE_URL);
                        if (cookies != null && !cookies.isEmpty()) {
                            edit.putString("cookies", cookies);
                        }
                    } catch (Throwable ignored) {}
                }
                edit.apply();
                
                // Re-activate background services & jobs on successful sync
                MainActivity.startBackgroundNotificationService(context);
                OrderNotificationService.scheduleNextAlarmWakeup(context, 4000L);
                MainActivity.schedulePeriodicJob(context);
                
                pollNow(); // Trigger polling direct check
            } catch (Exception ignored) {}
        }

        /**
         * Called by the web page to display an instant local native notification.
         */
        @JavascriptInterface
        public void showNotification(String orderId, String title, String msg, String action, boolean headsUp) {
            // A null or empty order id becomes "live_" plus the current milliseconds, and a null
            // action becomes "/". Title and message pass through unchanged.
            String actualOid = (orderId == null || orderId.isEmpty()) ? "live_" + System.currentTimeMillis() : orderId;
            String actualAction = (action == null) ? "/" : action;
            OrderNotificationService.postHeadsUpNotification(context, actualOid, title, msg, actualAction, headsUp);
        }

        /**
         * Overload without the heads-up flag; derives it from the action and title.
         */
        @JavascriptInterface
        public void showNotification(String orderId, String title, String msg, String action) {
            // Example: action "/admin/orders/9" is heads-up, and title "New Order placed" is
            // heads-up because the lower-cased title contains "new order". Title "Delivered" with
            // action "/orders/9" is not. The third literal is matched case-sensitively against the
            // original title.
            boolean isHeadsUp = (action != null && action.contains("/admin")) || 
                    (title != null && (
                        title.toLowerCase().contains("new order") || 
                        title.toLowerCase().contains("order received") || 
                        title.contains("ஆர்டர்")
                    ));
            showNotification(orderId, title, msg, action, isHeadsUp);
        }

        /**
         * Overload without an order id.
         */
        @JavascriptInterface
        public void showNotification(String title, String msg, String action) {
            // Generates the order id, then lets the four-argument overload decide heads-up from
            // the title and action. JavaScript selects among these overloads by argument count.
            showNotification("live_" + System.currentTimeMillis(), title, msg, action);
        }

        /**
         * Opens standard Android WhatsApp (or WhatsApp Business) with a custom number and message payload.
         */
        @JavascriptInterface
        public void openWhatsApp(final String phone, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Non-digits are removed. Example: "12345 67890" becomes "1234567890", which
                    // has ten digits and so gets "91" in front. An eleven-digit value is left as
                    // it is. A null phone falls back to the built-in store number.
                    String cleanPhone = (phone != null) ? phone.replaceAll("[^0-9]", "") : "919000000000";
                    // Handle 10-digit local phone numbers by adding Indian country code
                    if (cleanPhone.length() == 10) {
                        cleanPhone = "91" + cleanPhone;
                    }
                    String text = (msg != null) ? msg : "";
                    // The host api.whatsapp.com ends in ".whatsapp.com", so handleUri takes its
                    // WhatsApp branch. The message is URL-encoded, and an empty message leaves out
                    // the text parameter.
                    Uri waUri = Uri.parse("https://api.whatsapp.com/send?phone=" + cleanPhone + (text.isEmpty() ? "" : "&text=" + Uri.encode(text)));
                    handleUri(webView, waUri); // Delegates to the WhatsApp/Intent routing logic
                }
            });
        }

        /**
         * Opens the standard Android camera app and sends the photo back to the page.
         */
        @JavascriptInterface
        public void takePhoto() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without camera permission, it sets the bridge flag and asks;
                    // onRequestPermissionsResult then launches the camera. The photo reaches the
                    // page through processAndSendCapturedPhoto.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        isPendingBridgeCamera = true;
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQ_CODE_CAMERA_PERMISSION);
                    } else {
                        launchDirectCameraForBridge();
                    }
                }
            });
        }

        /**
         * Passes a URL to the app's external link handling (WhatsApp, intents, tel, etc.).
         */
        @JavascriptInterface
        public void openExternalUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result of handleUri is unused, so http and https URLs do nothing here.
                    // Only non-web schemes and WhatsApp hosts open something.
                    if (url != null && !url.isEmpty()) {
                        handleUri(webView, Uri.parse(url));
                    }
                }
            });
        }
    }
}
