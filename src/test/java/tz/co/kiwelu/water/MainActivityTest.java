/*
 * Robolectric tests of the main activity itself: startup (notification channel, permission
 * request, home load and visible views), open_path handling, URL normalisation, page and error
 * callbacks, link routing, retry and pull-to-refresh, back navigation, and cookie flushing. The
 * CookieManager shadow hands out one shared store that counts flushes. Tests compare that count
 * before and after a single action. WebResourceRequest values come from a dynamic proxy.
 */
package tz.co.kiwelu.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.CountingCookieManager.class)
public class MainActivityTest {

    static final String HOME = "https://app.portal.example/";

    /** Stands in for the WebView's cookie store and counts its flushes. */
    @Implements(CookieManager.class)
    public static class CountingCookieManager {
        /**
         * Never reset, so tests read it before an action and compare the difference.
         */
        static int flushes;
        /**
         * A single instance returned by every getInstance call, so flushes from any caller are
         * counted.
         */
        static final CookieManager MANAGER = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return MANAGER;
        }
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // getUrl returns the parsed URL and every other call answers mainFrame, so only getUrl and
        // boolean getters such as isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** The README's start command runs this test: it prints what the started app shows. */
    @Test
    public void startShowsLayoutAsksPermissionsAndLoadsHome() {
        MainActivity activity = start(null);
        // The update channel must exist after start with high importance, vibration and a sound.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("kiwelu_updates");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertNotNull(channel.getSound());
        // Startup asks for camera and notifications together, in that order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        // The splash stays up until a page finishes, and the offline view starts hidden.
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        assertEquals(View.GONE, activity.offlineLayout.getVisibility());
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (int id : new int[]{R.id.swipe_refresh, R.id.web_view, R.id.progress, R.id.error_view}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: "
                    + (activity.findViewById(id).getVisibility() == View.VISIBLE));
        }
    }

    @Test
    public void openPathLoadsPortalPagesOnLaunchAndNewIntent() {
        // A relative open_path is resolved against HOME. An absolute URL on another portal host is
        // kept, and one on any other host falls back to HOME.
        MainActivity activity = start(new Intent().putExtra("open_path", "/customers/5"));
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(HOME + "customers/5", web.getLastLoadedUrl());
        activity.onNewIntent(new Intent().putExtra("open_path", "https://shop.portal.example/a"));
        assertEquals("https://shop.portal.example/a", web.getLastLoadedUrl());
        activity.onNewIntent(new Intent().putExtra("open_path", "https://other.example/a"));
        assertEquals(HOME, web.getLastLoadedUrl());
        // A path without a leading slash is also taken relative to HOME. A blank path loads
        // nothing, so the last URL stays HOME plus customers.
        activity.onNewIntent(new Intent().putExtra("open_path", "customers"));
        activity.onNewIntent(new Intent().putExtra("open_path", "  "));
        assertEquals(HOME + "customers", web.getLastLoadedUrl());
    }

    @Test
    public void normalizeUrlSendsUnsafeAbsoluteUrlsHome() {
        // All four are sent home: plain http, user info before the host, a backslash that puts
        // another host after @, and a host that merely ends in the portal name without a dot
        // boundary.
        for (String url : new String[]{"http://app.portal.example/a", "https://u@app.portal.example/a",
                "https://app.portal.example\\@other.example/", "https://notportal.example/"}) {
            // The input URL serves as the assertion message, so a failure names it.
            assertEquals(url, HOME, MainActivity.normalizeUrl(url));
        }
    }

    @Test
    public void pageFinishedHidesViewsAndOnlyMainFrameErrorsShowOffline() {
        MainActivity activity = start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Refreshing is set so the test can see onPageFinished clear it, and the flush count is
        // sampled just before the call.
        activity.swipeRefresh.setRefreshing(true);
        int flushes = CountingCookieManager.flushes;
        client.onPageFinished(activity.webView, HOME);
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertEquals(View.GONE, activity.splashLayout.getVisibility());
        assertEquals(View.GONE, activity.offlineLayout.getVisibility());
        assertEquals(flushes + 1, CountingCookieManager.flushes);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        };
        // A subresource failure (mainFrame false) leaves the page alone; only a main-frame error
        // shows the offline view.
        client.onReceivedError(activity.webView, request(HOME + "logo.png", false), error);
        assertEquals(View.GONE, activity.offlineLayout.getVisibility());
        client.onReceivedError(activity.webView, request(HOME, true), error);
        assertEquals(View.VISIBLE, activity.offlineLayout.getVisibility());
    }

    @Test
    public void portalLinksStayOthersOpenOutsideOrToast() {
        MainActivity activity = start(null);
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false keeps portal links inside the WebView. true means the app handled the link itself
        // by starting a viewer activity for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "customers", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/x", true)));
        assertEquals("https://maps.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), startActivity throws when nothing can handle the Intent, so
        // the market link takes the failure path and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details", true)));
        assertEquals("Haiwezi kufungua kiungo hiki", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retryAndPullToRefreshReloadAndBackWalksHistoryThenCloses() throws Exception {
        MainActivity activity = start(null);
        ShadowWebView web = shadowOf(activity.webView);
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(1, web.getReloadInvocations());
        // SwipeRefreshLayout gives no public way to fire its listener, so the private field is
        // read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        assertEquals(2, web.getReloadInvocations());
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(HOME + "customers");
        // With two history entries the first back press goes back in the WebView. The second finds
        // no history left and finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseFlushesCookies() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A single pause must flush cookies exactly once.
        int flushes = CountingCookieManager.flushes;
        controller.pause();
        assertEquals(flushes + 1, CountingCookieManager.flushes);
    }
}
