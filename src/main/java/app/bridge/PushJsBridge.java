/*
 * Page callback for push registration. A true result posts ActivityTask kind 2 to the UI thread to
 * mark the token registered; false does nothing.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import tz.co.kiwelu.water.MainActivity;

public final class PushJsBridge {

    public final MainActivity activity;

    public PushJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void onRegistered(boolean ok) {
        if (ok) {
            activity.runOnUiThread(new ActivityTask(activity, 2));
        }
    }

}
