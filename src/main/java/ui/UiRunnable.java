/*
 * Runs one of two UI-thread jobs chosen by kind, casting first and second to the types that kind
 * needs. Kind 11 turns a ContactSyncResult into a JSON object and passes it to
 * window.onContactsResult in the activity's WebView. Every other kind prints that same WebView
 * through PrintManager under a job name.
 */
package ui;

import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import org.json.JSONObject;

import contacts.ContactSyncResult;

import kotlin.text.StringsKt;

import tz.co.kiwelu.water.MainActivity;
import tz.co.kiwelu.water.R;

/**
 * Work posted to the UI thread. Kind 11 (activity, ContactSyncResult) reports a contacts result to
 * the page through window.onContactsResult; kind 12 (title, activity) prints the WebView.
 */
public final class UiRunnable implements Runnable {

    public final Object first;
    public final int kind;
    public final Object second;

    public UiRunnable(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 11) {
            MainActivity activity = (MainActivity) first;
            ContactSyncResult result = (ContactSyncResult) second;
            // The JSON is assembled by hand. JSONObject.quote escapes and quotes the two strings,
            // while ok and the four counts go in as bare literals, e.g.
            // {"ok":true,"action":"sync","error":"","total":2,"added":2,"updated":0,"removed":0}.
            String json = "{\"ok\":" + result.ok + ",\"action\":" + JSONObject.quote(result.action)
                    + ",\"error\":" + JSONObject.quote(result.error) + ",\"total\":" + result.total
                    + ",\"added\":" + result.added + ",\"updated\":" + result.updated
                    + ",\"removed\":" + result.removed + "}";
            // The && guard turns the call into a no-op on pages that define no onContactsResult.
            // The null callback drops the script's return value.
            activity.webView.evaluateJavascript(
                    "window.onContactsResult && window.onContactsResult(" + json + ");", null);
        } else {
            MainActivity activity = (MainActivity) second;
            String title = (String) first;
            // A page without a title prints under the app's name.
            String jobName = title == null || StringsKt.isBlank(title)
                    ? activity.getString(R.string.app_name) : title;
            WebView webView = activity.webView;
            // The same jobName names both the print job and the document adapter. The empty
            // PrintAttributes sets no media size or colour mode.
            activity.getSystemService(PrintManager.class).print(jobName,
                    webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        }
    }
}
