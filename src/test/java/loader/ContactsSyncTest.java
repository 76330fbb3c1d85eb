/*
 * Runs the contacts sync end to end. A local portal server serves the customer list, a contacts
 * provider stores the rows, and ContactsJsBridge starts sync or remove on the activity's executor.
 * Each test calls the bridge, then finish() waits for the worker and idles the main looper so the
 * result script reaches the WebView. setUp must set portal.base.url before the activity is built;
 * tearDown stops the server and the provider and clears the property again.
 */
package loader;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;

import app.bridge.BridgesTest;
import app.bridge.ContactsJsBridge;
import phone.ContactsProviderStub;
import portal.PortalServer;
import tz.co.kiwelu.water.MainActivity;

// AndroidContacts.sync() / remove() as the page calls them, against the portal and provider stand-ins.
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private PortalServer portal;
    private ContentProviderController<ContactsProviderStub> provider;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ContactsJsBridge bridge;

    @Before
    public void setUp() throws Exception {
        portal = new PortalServer();
        // Set before the activity is built so the portal requests go to this local server.
        System.setProperty("portal.base.url", portal.url());
        provider = Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        // Both permissions are granted up front so sync runs without asking. The permission test
        // revokes one of them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = new ContactsJsBridge(activity);
    }

    @After
    public void tearDown() {
        portal.server.stop(0);
        provider.shutdown();
        System.clearProperty("portal.base.url");
    }

    // Lets the task finish and returns the script that reported to the page.
    private String finish() throws Exception {
        // Waiting on an empty task relies on the executor running tasks in order, so any sync
        // queued before it has finished. Idling then runs the result work posted to the main
        // thread.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    // The data rows on the phone, as raw_contact_id:data1.
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Ordering by raw_contact_id and then _id lists each contact's rows in insertion order, so
        // the expected lists compare stably.
        try (Cursor c = activity.getContentResolver().query(Data.CONTENT_URI, new String[]{"raw_contact_id", "data1"}, null, null, "raw_contact_id, _id")) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + ":" + c.getString(1));
            }
        }
        return rows;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("kiwelu_contacts", 0);
    }

    /**
     * Mirrors the JSON that UiRunnable builds, with action and error already quoted. It is matched
     * with contains because the script wraps it in a guard.
     */
    private static String result(boolean ok, String action, String error, int total, int added, int updated, int removed) {
        return "window.onContactsResult({\"ok\":" + ok + ",\"action\":\"" + action + "\",\"error\":\"" + error + "\",\"total\":" + total
                + ",\"added\":" + added + ",\"updated\":" + updated + ",\"removed\":" + removed + "});";
    }

    @Test
    public void syncAddsUpdatesAndRemoves() throws Exception {
        // The portal session cookie must be forwarded on the customers request; portal.cookie
        // records what arrived.
        CookieManager.getInstance().setCookie(portal.url(), "PHPSESSID=abc");
        // Each row is id, name, note and then one or more phones. An empty note adds no data row,
        // so Asha gets 2 rows and Baraka, with a note and two phones, gets 4.
        portal.customers(new String[]{"17", "Asha", "", "0711"}, new String[]{"18", "Baraka", "gate 2", "0722", "0733"});
        bridge.sync();
        // The first sync counts total 2 and added 2, with nothing updated or removed, and turns
        // automatic sync on.
        assertTrue(finish().contains(result(true, "sync", "", 2, 2, 0, 0)));
        assertEquals("PHPSESSID=abc", portal.cookie);
        assertEquals(List.of("1:Asha", "1:0711", "2:Baraka", "2:0722", "2:0733", "2:gate 2"), rows());
        assertTrue(prefs().getBoolean("enabled", false));

        // 17 renamed with a new phone and a note, 18 gone.
        portal.customers(new String[]{"17", "Asha M", "paid", "0744"});
        bridge.sync();
        // Total 1, added 0, updated 1 (17) and removed 1 (18). Contact 17 keeps raw_contact_id 1,
        // but its rows are replaced.
        assertTrue(finish().contains(result(true, "sync", "", 1, 0, 1, 1)));
        assertEquals(List.of("1:Asha M", "1:0744", "1:paid"), rows());
    }

    @Test
    public void removeDeletesOnlyTheAppsContacts() throws Exception {
        ContentValues other = new ContentValues();
        other.put(RawContacts.ACCOUNT_TYPE, "com.google");
        // A raw contact of another account type, which remove must leave alone.
        activity.getContentResolver().insert(RawContacts.CONTENT_URI, other);
        portal.customers(new String[]{"17", "Asha", "", "0711"});
        bridge.sync();
        finish();
        bridge.remove();
        // Only the app's single contact counts as removed.
        assertTrue(finish().contains(result(true, "remove", "", 0, 0, 0, 1)));
        assertEquals(Collections.emptyList(), rows());
        try (Cursor c = activity.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null)) {
            // The other account's raw contact is the only one left, and it has no data rows.
            assertEquals(1, c.getCount());
        }
        // remove also switches automatic sync off. The default of true makes a missing key fail
        // the check.
        assertFalse(prefs().getBoolean("enabled", true));
    }

    @Test
    public void withoutPermissionSyncAsksAndADenialIsReported() throws Exception {
        // Revokes WRITE_CONTACTS and settles the startup request, so the next request seen is the
        // one sync makes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_CONTACTS);
        BridgesTest.answerPermissions(activity, 0, 0);
        bridge.sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(READ_CONTACTS, WRITE_CONTACTS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting READ_CONTACTS but denying WRITE_CONTACTS (-1) is enough to report a permission
        // failure, and the portal is never contacted.
        BridgesTest.answerPermissions(activity, 0, -1);
        assertTrue(finish().contains(result(false, "sync", "permission", 0, 0, 0, 0)));
        assertEquals(0, portal.hits);
    }

    @Test
    public void pageLoadSyncsQuietlyWhenEnabledAndOlderThanTwelveHours() throws Exception {
        portal.customers(new String[]{"17", "Asha", "", "0711"});
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Automatic sync is on but last ran 1 hour ago, under the 12-hour limit, so a page load
        // must not reach the portal.
        prefs().edit().putBoolean("enabled", true).putLong("last_sync", System.currentTimeMillis() - 3600000).commit();
        client.onPageFinished(activity.webView, "https://app.portal.example/");
        finish();
        assertEquals(0, portal.hits);
        // 13 hours ago is past the limit. The sync runs and writes rows but sends no result to the
        // page.
        prefs().edit().putLong("last_sync", System.currentTimeMillis() - 13 * 3600000L).commit();
        client.onPageFinished(activity.webView, "https://app.portal.example/");
        assertFalse(finish().contains("onContactsResult"));
        assertEquals(List.of("1:Asha", "1:0711"), rows());
    }

    @Test
    public void serverAndNetworkFailuresAreReported() throws Exception {
        // An HTTP 500 reports server. With the server stopped the connection fails and network is
        // reported. Neither failure writes the enabled flag.
        portal.status = 500;
        bridge.sync();
        assertTrue(finish().contains(result(false, "sync", "server", 0, 0, 0, 0)));
        portal.server.stop(0);
        bridge.sync();
        assertTrue(finish().contains(result(false, "sync", "network", 0, 0, 0, 0)));
        assertFalse(prefs().contains("enabled"));
    }

    @Test
    public void destroyLetsARunningSyncFinishThenEndsTheWorker() throws Exception {
        portal.customers(new String[]{"17", "Asha", "", "0711"});
        bridge.sync();
        // Destroying the activity shuts the executor down without dropping the queued sync.
        // awaitTermination returns true and the contact is still written.
        controller.pause().stop().destroy();
        assertTrue(activity.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of("1:Asha", "1:0711"), rows());
    }

    @Test
    public void secondCallWhileRunningIsDropped() throws Exception {
        // The latch blocks the worker, so both sync calls arrive while the first is still pending.
        // The second is dropped because running is already set; the portal sees one request, and
        // running is cleared afterwards.
        CountDownLatch gate = new CountDownLatch(1);
        activity.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        bridge.sync();
        bridge.sync();
        gate.countDown();
        finish();
        assertEquals(1, portal.hits);
        assertFalse(activity.running.get());
    }
}
