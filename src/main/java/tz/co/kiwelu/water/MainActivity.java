/*
 * Shows the portal site in a single WebView and connects it to the device. onCreate asks for
 * missing camera and notification permissions and configures the WebView. It exposes push, print
 * and contacts bridges to page scripts, replaces window.print on portal origins, and attaches the
 * page, chrome and download handlers along with retry, pull-to-refresh and back handling before
 * loading the start page. Paths arriving under open_path, in the launch intent or a later one,
 * pass through normalizeUrl first. Contact sync runs as ContactsSyncTask on one worker thread,
 * gated by running.
 */
package tz.co.kiwelu.water;

import loader.ContactsSyncTask;

import com.google.android.gms.tasks.TaskExecutors;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import text.Strings;

import app.bridge.ActivityCallback;
import app.bridge.DownloadClient;
import app.bridge.ContactsJsBridge;
import app.bridge.PrintJsBridge;
import app.bridge.ActivityLambda;
import app.bridge.AppWebViewClient;
import app.bridge.ChromeClient;
import app.bridge.PushJsBridge;

public final class MainActivity extends ComponentActivity {

    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public View splashLayout;
    public View offlineLayout;

    public ValueCallback<Uri[]> fileChooserCallback;
    public String geolocationOrigin;
    public GeolocationPermissions.Callback geolocationCallback;
    /**
     * With a single thread, queued tasks run one at a time and in order; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * While running is true, launchTask drops further calls, so at most one ContactsSyncTask is
     * queued on the single-thread executor.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public static String normalizeUrl(String rawUrl) {
        if (rawUrl.startsWith("http")) {
            return isPortalUrl(rawUrl) ? rawUrl : "https://app.portal.example/";
        }
        // Drop leading slashes before joining the path to the base URL
        int start = 0;
        while (start < rawUrl.length() && rawUrl.charAt(start) == '/') {
            start++;
        }
        return Strings.trimmedBase('/') + "/" + rawUrl.substring(start);

    }

    /**
     * Accepts only https URLs with no user info whose host is portal.example or one of its
     * subdomains. Lowercasing with Locale.ROOT keeps the comparison independent of the device
     * language. Because the endsWith check includes the dot, a.portal.example passes while
     * myportal.example does not.
     */
    private static boolean isPortalUrl(String url) {
        // A backslash is refused outright, since browsers may treat it as a slash and read a
        // different host than Uri.parse does.
        if (url.indexOf('\\') >= 0) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("portal.example") || host.endsWith(".portal.example");
    }
    // Activity result launchers
    public final ActivityResultLauncher contactsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityCallback(this, 0)
    );

    /**
     * The launchers are created as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED; launching them later is allowed.
     */
    public final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityCallback(this, 1)
    );

    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityCallback(this, 2)
    );



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        splashLayout = findViewById(R.id.progress);
        offlineLayout = findViewById(R.id.error_view);

        // Request needed runtime permissions
        List<String> perms = new ArrayList<>();
        // Only permissions not yet granted are collected, so no request is made when everything is
        // already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions are not asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!perms.isEmpty()) {
            permissionLauncher.launch(perms.toArray(new String[0]));
        }

        // ── WebView settings ──────────────────────────────────────────────
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page may not load any http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The default agent string is kept and a marker is appended, so the server can tell
        // requests that come from this app.
        webSettings.setUserAgentString(
                webSettings.getUserAgentString() + " PortalApp/1.3");

        // Allow cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are off by default in WebView, so they are enabled for this view
        // here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // ── JS Bridges ────────────────────────────────────────────────────
        webView.addJavascriptInterface(new PushJsBridge(this), "AndroidPush");
        webView.addJavascriptInterface(new PrintJsBridge(this), "AndroidPrint");
        webView.addJavascriptInterface(new ContactsJsBridge(this), "AndroidContacts");

        // Override window.print() so that it calls AndroidPrint.print(title)
        // on the allowed origins.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The __portalPrint flag keeps the shim from replacing print twice in one document,
            // and the shim does nothing if the AndroidPrint bridge is absent. Where the WebView
            // lacks document-start scripts, window.print keeps its default behaviour.
            String printShim =
                    "if (window.AndroidPrint && !window.__portalPrint) { "
                    + "window.__portalPrint = true; "
                    + "window.print = function () { "
                    + "AndroidPrint.print(document.title || ''); }; }";
            // These rules match the bare portal.example origin and every https subdomain; the
            // script runs only in frames whose origin matches, before the page's own scripts.
            String[] originRules = {"https://portal.example", "https://*.portal.example"};
            // mapCapacity sizes the set to hold both entries without rehashing, and the set keeps
            // the rules in insertion order.
            LinkedHashSet<String> ruleSet = new LinkedHashSet<>(MapsKt.mapCapacity(originRules.length));
            for (int i = 0; i < originRules.length; i++) {
                ruleSet.add(originRules[i]);
            }
            WebViewCompat.addDocumentStartJavaScript(webView, printShim, ruleSet);
        }

        // ── WebViewClient ─────────────────────────────────────────────────
        webView.setWebViewClient(new AppWebViewClient(this));

        // ── WebChromeClient ───────────────────────────────────────────────
        webView.setWebChromeClient(new ChromeClient(this));

        // ── Downloads ─────────────────────────────────────────────────────
        webView.setDownloadListener(new DownloadClient(this));

        // ── Error retry button ────────────────────────────────────────────
        findViewById(R.id.btn_retry).setOnClickListener(view -> webView.reload());

        // ── Pull-to-refresh ───────────────────────────────────────────────
        swipeRefresh.setOnRefreshListener(
                new ActivityCallback(this, 3));



        // System-back handling
        OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
        ActivityLambda onBack = new ActivityLambda(this, 0);
        // Bound to this activity's lifecycle and enabled from the start, so it intercepts system
        // back whenever the activity is at least started.
        OnBackPressedDispatcherKt.addCallback(backDispatcher, this, true, onBack);

        // ── Load initial URL ──────────────────────────────────────────────
        if (savedInstanceState == null) {
            // Open a path passed in the launch intent, if any
            String openPath = getIntent().getStringExtra("open_path");
            // A null or blank open_path falls back to the default start page. A load happens here
            // only on a fresh start; when savedInstanceState is present, this code starts none.
            String startUrl = (openPath != null && !StringsKt.isBlank(openPath))
                    ? normalizeUrl(openPath)
                    : "https://app.portal.example/";
            webView.loadUrl(startUrl);
        }
    }


    @Override
    public final void onStart() {
        // This runs on every start, so the token is requested again each time the activity becomes
        // visible.
        super.onStart();

        // The token is stored by a listener on the main thread.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, new ActivityLambda(this, 1)::invoke);
    }


    public final void launchTask(String action, boolean reportToPage) {
        // compareAndSet checks and sets in one atomic step, so of two concurrent callers only one
        // gets through. launchTask never clears running itself; until it is set back to false,
        // every further call returns at once without queuing anything.
        if (!running.compareAndSet(false, true)) return;
        ContactsSyncTask task = new ContactsSyncTask(action, this, reportToPage);
        executor.execute(task);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent. Without an open_path,
        // the current page stays as it is.
        setIntent(intent);
        String openPath = intent.getStringExtra("open_path");
        if (openPath != null && !StringsKt.isBlank(openPath)) {
            webView.loadUrl(normalizeUrl(openPath));
        }
    }
    @Override
    public final void onPause() {
        super.onPause();
        // Writes cookies held in memory to storage, so the session survives if the process is
        // killed while in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A running sync finishes; then the worker thread ends and lets go of this activity.
        executor.shutdown();
    }

}
