/*
 * Drives the main WebView's page lifecycle and link handling for the host activity. Each page
 * start and finish re-injects a print shim when document-start scripts are unsupported. A finished
 * page also hides the splash and offline views, flushes cookies, sends the stored push token to
 * the site until it is marked registered, and may start a background contact sync. A failed
 * main-frame load shows the offline view instead. Links outside the site's hosts go to another
 * app.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import text.Strings;

import tz.co.kiwelu.water.MainActivity;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageFinished(webView, url);
        // The shim points window.print at the AndroidPrint bridge, and its guard flag turns a
        // second run on the same page into a no-op, so running it here and in onPageStarted is
        // harmless.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            webView.evaluateJavascript("if (window.AndroidPrint && !window.__kiweluPrint) { window.__kiweluPrint = true; window.print = function () { AndroidPrint.print(document.title || ''); }; }", null);
        }
        // Each view field is checked in turn, and a missing one throws an uninitialised-property
        // exception, so the push registration and contact sync below run only once all three views
        // exist.
        SwipeRefreshLayout swipeRefresh = this.activity.swipeRefresh;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            View splashLayout = this.activity.splashLayout;
            if (splashLayout != null) {
                splashLayout.setVisibility(View.GONE);
                View offlineLayout = this.activity.offlineLayout;
                if (offlineLayout != null) {
                    offlineLayout.setVisibility(View.GONE);
                    CookieManager.getInstance().flush();
                    // Registration is attempted on every finished page until the flag is set,
                    // which happens after the page reports success through onRegistered. With no
                    // stored token, nothing is sent.
                    if (!this.activity.getSharedPreferences("kiwelu_push", Context.MODE_PRIVATE).getBoolean("fcm_token_registered", false)) {
                        String token = this.activity.getSharedPreferences("kiwelu_push", Context.MODE_PRIVATE).getString("fcm_token", null);
                        if (token != null) {
                            // Backslashes are escaped before quotes so that the backslash added in
                            // front of each quote is not doubled. For example, a token x"y becomes
                            // x\"y, whereas escaping quotes first would yield x\\"y and end the
                            // JavaScript literal early.
                            String safe = token.replace("\\", "\\\\").replace("\"", "\\\"");
                            // The endpoint is the base from Strings.trimmedBase('/') plus the
                            // register path. The request is same-origin with cookies, and it
                            // reports back through AndroidPush.onRegistered, passing true only
                            // when the JSON reply has a truthy success.
                            String registerUrl = Strings.trimmedBase('/') + "/api/register-device.php";
                            String script = "\n            fetch(\"" + registerUrl
                                    + "\", {\n                method: \"POST\",\n                credentials: \"same-origin\",\n                headers: {\"Content-Type\": \"application/json\"},\n                body: JSON.stringify({fcm_token: \""
                                    + safe
                                    + "\", platform: \"android\"})\n            }).then(function(r){ return r.json(); })\n              .then(function(d){ AndroidPush.onRegistered(!!(d && d.success)); })\n              .catch(function(){ AndroidPush.onRegistered(false); });\n        ";
                            // Drop blank first and last lines and the common indentation of the script.
                            List<String> lines = Arrays.asList(script.split("\r\n|\n|\r", -1));
                            // Stays -1 until a non-blank line is seen, and becomes 0 if every line
                            // is blank. Here the first line is empty and the last holds only
                            // spaces; both are skipped. The smallest indent among the rest is 12,
                            // so each kept line loses 12 leading characters.
                            int minIndent = -1;
                            for (String line : lines) {
                                if (StringsKt.isBlank(line)) {
                                    continue;
                                }
                                int indent = 0;
                                while (indent < line.length()
                                        && (Character.isWhitespace(line.charAt(indent)) || Character.isSpaceChar(line.charAt(indent)))) {
                                    indent++;
                                }
                                if (minIndent == -1 || indent < minIndent) {
                                    minIndent = indent;
                                }
                            }
                            if (minIndent == -1) {
                                minIndent = 0;
                            }
                            int lastIndex = lines.size() - 1;
                            StringBuilder builder = new StringBuilder(script.length());
                            int appended = 0;
                            for (int index = 0; index < lines.size(); index++) {
                                String line = lines.get(index);
                                // Only a blank first or last line is dropped; blank lines inside
                                // are kept. Cutting at most a line's own length keeps substring in
                                // range.
                                if ((index == 0 || index == lastIndex) && StringsKt.isBlank(line)) {
                                    continue;
                                }
                                if (++appended > 1) {
                                    builder.append("\n");
                                }
                                builder.append(line.substring(Math.min(minIndent, line.length())));
                            }
                            String trimmedScript = builder.toString();
                            WebView pageView = this.activity.webView;
                            if (pageView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                            pageView.evaluateJavascript(trimmedScript, null);
                        }
                    }
                    // An automatic sync needs contact sync enabled in the contacts preferences,
                    // more than 43,200,000 ms (12 hours) since last_sync, and both contact
                    // permissions. A missing last_sync reads as 0, so it counts as overdue. This
                    // passes false, where the user-started syncs pass true.
                    if (this.activity.getSharedPreferences("kiwelu_contacts", Context.MODE_PRIVATE).getBoolean("enabled", false) && System.currentTimeMillis() - this.activity.getSharedPreferences("kiwelu_contacts", Context.MODE_PRIVATE).getLong("last_sync", 0) > 43200000 && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        this.activity.launchTask("sync", false);
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("offlineLayout");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("splashLayout");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
        throw null;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageStarted(webView, url, bitmap);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            webView.evaluateJavascript("if (window.AndroidPrint && !window.__kiweluPrint) { window.__kiweluPrint = true; window.print = function () { AndroidPrint.print(document.title || ''); }; }", null);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        super.onReceivedError(webView, request, error);
        // Subresource errors are ignored. Only a failed main-frame load stops the refresh spinner,
        // hides the splash and shows the offline view.
        if (request.isForMainFrame()) {
            SwipeRefreshLayout swipeRefresh = this.activity.swipeRefresh;
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
                View splashLayout = this.activity.splashLayout;
                if (splashLayout != null) {
                    splashLayout.setVisibility(View.GONE);
                    View offlineLayout = this.activity.offlineLayout;
                    if (offlineLayout != null) {
                        offlineLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("offlineLayout");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("splashLayout");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri uri = request.getUrl();
        String hostName = uri.getHost();
        // A URL without a host is compared as an empty host and so is handed to another app.
        if (hostName == null) {
            hostName = "";
        }
        // Only the site's own domain and its subdomains stay inside the WebView.
        if (hostName.equals("portal.example") || hostName.endsWith(".portal.example") || hostName.equals(Uri.parse("https://app.portal.example/").getHost())) {
            return false;
        }
        // Returning true in both outcomes keeps the WebView from loading the link itself. If no
        // app can open it, startActivity throws and a short toast is shown instead.
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception e) {
            Toast.makeText(this.activity, "Haiwezi kufungua kiungo hiki", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

}
