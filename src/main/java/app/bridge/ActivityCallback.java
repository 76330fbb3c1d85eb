/*
 * Receives activity results for the host activity and routes them by the kind fixed at
 * construction. Kind 0 takes a contacts permission grant map and either starts a contact sync or
 * posts a permission failure. Kind 1 hands a file-chooser result to the WebView's pending upload
 * callback. Any other kind answers a pending WebView geolocation prompt from a location grant map.
 * The same object also serves as the pull-to-refresh listener.
 */
package app.bridge;

import ui.UiRunnable;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import contacts.ContactSyncResult;

import kotlin.jvm.internal.Intrinsics;

import tz.co.kiwelu.water.MainActivity;

// Results the host activity waits on: contacts permission grants, file-chooser results
// and location permission grants.
public final class ActivityCallback implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Selects the branch in onActivityResult; every value other than 0 and 1 takes the location
     * branch.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        Uri[] uris = null;
        MainActivity mainActivity = activity;
        switch (kind) {
            case 0:
                // An empty grant map counts as success and starts the sync. Otherwise one false
                // value is enough to report failure, and the sync starts only when every entry is
                // true.
                Map grants = (Map) obj;
                Intrinsics.checkNotNullParameter(grants, "grants");
                Collection collection = grants.values();
                if (collection.isEmpty()) {
                    mainActivity.launchTask("sync", true);
                    return;
                }
                Iterator<Object> it = collection.iterator();
                while (it.hasNext()) {
                    if (!((Boolean) it.next()).booleanValue()) {
                        // The failure goes to a UiRunnable of kind 11 posted to the UI thread, in
                        // place of starting the sync.
                        ContactSyncResult failure = new ContactSyncResult(false, "sync", "permission", 0, 0, 0, 0, 120);
                        mainActivity.runOnUiThread(new UiRunnable(mainActivity, 11, failure));
                        return;
                    }
                }
                mainActivity.launchTask("sync", true);
                return;
            case 1:
                ActivityResult chooserResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(chooserResult, "result");
                ValueCallback<Uri[]> valueCallback = mainActivity.fileChooserCallback;
                // The pending callback is cleared before it is answered, so each chooser request
                // is answered at most once. With no pending callback, the result is dropped.
                mainActivity.fileChooserCallback = null;
                if (valueCallback != null) {
                    int resultCode = chooserResult.getResultCode();
                    // A cancel or a missing intent still answers the page, with null.
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = chooserResult.getData();
                        if (intent != null) {
                            uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                        }
                    }
                    valueCallback.onReceiveValue(uris);
                    return;
                }
                return;
            default:
                Map locationGrants = (Map) obj;
                Intrinsics.checkNotNullParameter(locationGrants, "grants");
                GeolocationPermissions.Callback callback = mainActivity.geolocationCallback;
                if (callback != null) {
                    // Only fine location decides the answer, and the final false asks the WebView
                    // not to retain the decision. The callback and origin are cleared afterwards,
                    // so a later grant with no prompt waiting does nothing.
                    boolean fineGranted = Intrinsics.areEqual(locationGrants.get(Manifest.permission.ACCESS_FINE_LOCATION), Boolean.TRUE);
                    callback.invoke(mainActivity.geolocationOrigin, fineGranted, false);
                    mainActivity.geolocationCallback = null;
                    mainActivity.geolocationOrigin = null;
                    return;
                }
                return;
        }
    }

    /** Pull-to-refresh reloads the page. */
    @Override
    public void onRefresh() {
        activity.webView.reload();
    }

}
