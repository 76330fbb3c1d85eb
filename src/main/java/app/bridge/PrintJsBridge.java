package app.bridge;

import ui.UiRunnable;

import android.webkit.JavascriptInterface;

import tz.co.kiwelu.water.MainActivity;

// JavaScript bridge that hands print requests to the UI thread.
public final class PrintJsBridge {

    public final MainActivity activity;

    public PrintJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on a WebView background thread. The title can be empty, because the injected hook
     * passes '' when the page has none.
     */
    @JavascriptInterface
    public final void print(String title) {
        activity.runOnUiThread(new UiRunnable(title, 12, activity));
    }

}
