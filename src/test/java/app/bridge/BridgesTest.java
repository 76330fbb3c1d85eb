/*
 * Robolectric tests of the main activity's JavaScript bridges and WebView clients: push token
 * registration, the file chooser, the geolocation prompt, downloads and printing. Each test starts
 * a fully set-up MainActivity and drives its WebViewClient or WebChromeClient directly. It idles
 * the main looper so posted work runs, then checks the last evaluated script, shared preferences
 * or a recording shadow. answerPermissions is public and static because other test classes reuse
 * it to reply to permission requests.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import tz.co.kiwelu.water.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgesTest.RecordingPrintManager.class, BridgesTest.ChooserResults.class})
public class BridgesTest {

    // The page URL the tests load. The register-device fetch is expected to target this origin.
    static final String HOME = "https://app.portal.example/";

    /** Robolectric has no print service: this records the jobs handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so tests can read the last job name without reaching the shadow instance. Each
         * print overwrites it.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            lastJob = name;
            // UiRunnable ignores the returned PrintJob, so null is enough.
            return null;
        }
    }

    /** Robolectric has no WebView provider: this reads a chooser's result as the provider does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResults {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled pick with no Intent, or an Intent without data, yields null, which the
            // chooser callback then passes on as no file.
            return data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    MainActivity activity;
    WebViewClient client;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the startup permission request has already
        // been made when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
        // Idle first so work the activity posted during setup has run before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
        // 0 is PERMISSION_GRANTED, so this grants both startup permissions and settles that
        // request before any test makes its own.
        answerPermissions(activity, 0, 0);
    }

    /** Answers the last permission request the way the system does. */
    public static void answerPermissions(Activity activity, int... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Delivers the result under the internal key the framework uses for permission requests,
        // so the activity's permission handling sees the requested names paired with these grants.
        // Grants must be listed in the order the permissions were requested.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    SharedPreferences push() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one the push code writes.
        return activity.getSharedPreferences("kiwelu_push", 0);
    }

    String lastScript() {
        // Only the newest script is kept, so each check must follow directly after the call that
        // should have evaluated it.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pushTokenIsStoredPostedByThePageAndMarkedRegistered() {
        // After setup the Firebase token is already cached in preferences. The page finishing must
        // then post a register-device fetch that carries it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, push().getString("fcm_token", null));
        client.onPageFinished(activity.webView, HOME);
        assertTrue(lastScript().startsWith("fetch(\"https://app.portal.example/api/register-device.php\""));
        assertTrue(lastScript().contains("fcm_token: \"" + token + "\""));
        // The bridge posts its work to the main thread, hence the idle. A false answer leaves the
        // token unregistered.
        new PushJsBridge(activity).onRegistered(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(push().getBoolean("fcm_token_registered", false));
        new PushJsBridge(activity).onRegistered(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push().getBoolean("fcm_token_registered", false));
        // Once the flag is true, a later page load posts no register-device script.
        client.onPageFinished(activity.webView, HOME);
        assertFalse(lastScript().contains("register-device"));
    }

    @Test
    public void changedTokenIsRegisteredAgainAndEscaped() {
        // After ActivityTask kind 2 runs, ActivityLambda kind 1 is handed a new token containing a
        // quote and a backslash. The default of true in the check below means a missing key fails,
        // so the flag must be written as false.
        new ActivityTask(activity, 2).run();
        new ActivityLambda(activity, 1).invoke("a\"b\\c");
        assertFalse(push().getBoolean("fcm_token_registered", true));
        client.onPageFinished(activity.webView, HOME);
        // The expected page text is fcm_token: "a\"b\\c", meaning the quote and the backslash are
        // escaped as in a JavaScript string literal.
        assertTrue(lastScript().contains("fcm_token: \"a\\\"b\\\\c\""));
    }

    @Test
    public void fileChooserAnswersThePickedFileOrNull() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A one-slot array lets the lambda store whatever the chooser answers.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        // FileChooserParams is abstract, so every getter is implemented. Only createIntent's
        // action is checked on the launched chooser.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }

            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }
        };
        ShadowActivity shadow = shadowOf(activity);
        // Returning true tells the WebView that the client has taken the callback and will answer
        // it.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/7");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answer[0]);
        // A second pick is cancelled with no data. ChooserResults turns that into null, which
        // replaces the Uri stored by the first pick.
        chrome.onShowFileChooser(activity.webView, callback, params);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void geolocationPromptIsAnsweredWithTheFineGrant() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Object[] answer = new Object[2];
        // 0 grants and -1 denies the first requested permission, fine location, while the second
        // is always granted. So allow must follow the fine-location grant alone.
        for (int grant : new int[]{0, -1}) {
            chrome.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> {
                answer[0] = origin;
                answer[1] = allow;
            });
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            answerPermissions(activity, grant, 0);
            assertEquals(HOME, answer[0]);
            assertEquals(grant == 0, answer[1]);
        }
    }

    @Test
    public void downloadIsEnqueuedWithTheSessionCookie() {
        // The cookie is set for HOME, so it applies to the invoice URL under the same origin and
        // must travel as a Cookie header on the download request.
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(HOME + "invoice.pdf", "UA",
                "attachment; filename=\"invoice.pdf\"", "application/pdf", 10);
        // getRequest(0) is the first request enqueued with DownloadManager.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(Uri.parse(HOME + "invoice.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    }

    @Test
    public void printReachesPrintManagerUnderThePageTitle() {
        // onPageStarted injects a script that routes printing to AndroidPrint with the document
        // title, or '' when the page has none.
        client.onPageStarted(activity.webView, HOME, null);
        assertTrue(lastScript().contains("AndroidPrint.print(document.title || '')"));
        new PrintJsBridge(activity).print("Invoice 7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invoice 7", RecordingPrintManager.lastJob);
        // An empty title falls back to the app_name resource, which is the name checked below.
        new PrintJsBridge(activity).print("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aqua Depot", RecordingPrintManager.lastJob);
    }
}
