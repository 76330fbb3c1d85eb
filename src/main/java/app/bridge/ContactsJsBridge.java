/*
 * Exposes sync and remove to page JavaScript. Bridge methods run off the UI thread, so each posts
 * an ActivityTask to it: kind 0 for sync, 1 for remove.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import tz.co.kiwelu.water.MainActivity;

// JavaScript bridge for syncing and removing contacts.
public final class ContactsJsBridge {

    public final MainActivity activity;

    public ContactsJsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void remove() {
        activity.runOnUiThread(new ActivityTask(activity, 1));
    }

    @JavascriptInterface
    public final void sync() {
        activity.runOnUiThread(new ActivityTask(activity, 0));
    }

}
