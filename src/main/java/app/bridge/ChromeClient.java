/*
 * Bridges the WebView's file chooser and location prompts to the activity. Each handler stores the
 * WebView's callback in a MainActivity field, then starts an activity-result launcher; the page is
 * answered later through that stored callback. Only one request of each kind can be pending,
 * because a new request overwrites the stored callback.
 */
package app.bridge;

import android.Manifest;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import tz.co.kiwelu.water.MainActivity;

/**
 * Opens the file chooser and asks for location on the page's behalf; ActivityCallback kinds 1 and
 * 2 answer the page when the results come back.
 */
public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Returning true tells the WebView the app now owns callback and must call it once, with
        // null on cancel. Otherwise the page cannot open the chooser again.
        activity.fileChooserCallback = callback;
        activity.fileChooserLauncher.launch(params.createIntent());
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The origin is kept because answering the callback has to name the site being granted or
        // denied.
        activity.geolocationOrigin = origin;
        activity.geolocationCallback = callback;
        activity.permissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
    }
}
