/*
 * Mirrors the portal's customer list into the phone's contacts, or deletes that copy. sync fetches
 * the list with the WebView's cookies and indexes the account's raw contacts by source id, along
 * with their name, note and phones. From the difference it builds one batch of inserts, row
 * replacements and deletions. run turns any exception into an error code, posts the result to the
 * UI thread only when asked, and always clears activity.running. The kiwelu_contacts preferences
 * record whether contact sync is on and when it last succeeded.
 */
package loader;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import contacts.ContactOperationsBuilder;
import contacts.ContactRecord;
import contacts.ContactSyncResult;

import kotlin.text.StringsKt;

import ops.ContactOps;

import text.Strings;

import tz.co.kiwelu.water.MainActivity;

import ui.UiRunnable;

/**
 * Runs a contacts "sync" or "remove" on the activity's executor. With reportToPage the result is
 * handed to the page; the automatic sync after a page load (false) reports nothing.
 */
public final class ContactsSyncTask implements Runnable {

    // Only the raw contacts of the app's own account are read, changed or deleted.
    static final String ACCOUNT = RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?";
    /**
     * The order matches the selection's placeholders: account type first, then account name.
     */
    static final String[] ACCOUNT_ARGS = {"tz.co.kiwelu.water.contacts", "Aqua Depot"};

    public final String action;
    public final MainActivity activity;
    public final boolean reportToPage;

    public ContactsSyncTask(String action, MainActivity activity, boolean reportToPage) {
        this.action = action;
        this.activity = activity;
        this.reportToPage = reportToPage;
    }

    @Override
    public void run() {
        try {
            ContactSyncResult result;
            try {
                // Any action other than exactly "remove", null included, runs a sync.
                result = "remove".equals(action) ? remove() : sync();
            } catch (IOException e) {
                result = failed("network");
            } catch (JSONException e) {
                result = failed("server");
            } catch (SecurityException e) {
                // Denied contacts access lands here. SecurityException is a RuntimeException, so
                // this catch must stay above the general one.
                result = failed("permission");
            } catch (Exception e) {
                // Anything else, such as a failed batch write, reports a contacts error.
                result = failed("contacts");
            }
            if (reportToPage) {
                activity.runOnUiThread(new UiRunnable(activity, 11, result));
            }
        } finally {
            // Clearing the flag in finally means it is cleared even when an Error escapes or
            // posting the result throws.
            activity.running.set(false);
        }
    }

    private ContactSyncResult failed(String error) {
        // Every count is zero on failure.
        return new ContactSyncResult(false, action, error, 0, 0, 0, 0, 0);
    }

    private ContactSyncResult sync() throws Exception {
        String url = Strings.trimmedBase('/') + "/api/contacts.php";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A connect over 15 s or a read stall over 30 s throws SocketTimeoutException, which is an
        // IOException, so run reports it as network.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // The WebView's session cookies make the request as the page's signed-in user.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        JSONObject reply;
        try {
            // Any status outside 200 to 299, such as 401 or 500, reports as a server error. The
            // finally block still disconnects on this early return.
            if (conn.getResponseCode() / 100 != 2) {
                return failed("server");
            }
            reply = new JSONObject(read(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
        // A missing or false success field counts as failure.
        if (!reply.optBoolean("success")) {
            return failed("server");
        }
        // A missing contacts array throws JSONException, which run reports as server.
        JSONArray customers = reply.getJSONArray("contacts");

        // The phone's contacts of the account, by sourceid (the customer id).
        ContentResolver resolver = activity.getContentResolver();
        Map<String, ContactRecord> existing = new HashMap<>();
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, ACCOUNT, ACCOUNT_ARGS, null)) {
            while (c.moveToNext()) {
                // When raw contacts share a source id, only the last one read is kept. A raw
                // contact without a source id is stored under a null key; it matches no customer,
                // so the leftover pass deletes it.
                existing.put(c.getString(1), new ContactRecord(c.getLong(0)));
            }
        }
        for (ContactRecord record : existing.values()) {
            List<String> phones = new ArrayList<>();
            // Rows are ordered by id so phones come back in insertion order. The joined comparison
            // is order-sensitive, so numbers reordered on the portal count as a change.
            try (Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1}, Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(record.id)}, Data._ID)) {
                while (c.moveToNext()) {
                    String kind = c.getString(0);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(kind)) record.displayName = c.getString(1);
                    else if (Note.CONTENT_ITEM_TYPE.equals(kind)) record.note = c.getString(1);
                    else if (Phone.CONTENT_ITEM_TYPE.equals(kind)) phones.add(c.getString(1));
                }
            }
            // Phones are stored in the same newline-joined form that the comparison builds from
            // the server's list.
            record.extras.put("phones", String.join("\n", phones));
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri data = ContactOps.prepareUri(Data.CONTENT_URI);
        int added = 0;
        int updated = 0;
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            // getString throws when id is missing. It turns a numeric id into its string form,
            // which matches the stored source id text.
            String id = customer.getString("id");
            String name = text(customer, "name");
            // A blank note is stored as no note row, so it compares as "".
            String note = StringsKt.isBlank(text(customer, "note")) ? "" : text(customer, "note");
            List<String> phones = new ArrayList<>();
            JSONArray list = customer.optJSONArray("phones");
            // A missing or null phones field gives an empty list.
            for (int j = 0; list != null && j < list.length(); j++) {
                phones.add(list.getString(j));
            }
            // Removing each matched entry leaves existing holding only contacts absent from the
            // portal. An id listed twice is added as new the second time, because the first
            // occurrence already removed it.
            ContactRecord record = existing.remove(id);
            if (record == null) {
                // ops.size() is the index that the builder's first operation will take in the
                // batch.
                ops.addAll((List<ContentProviderOperation>) new ContactOperationsBuilder(id, name, note, phones).invoke(ops.size()));
                added++;
            } else if (!name.equals(record.displayName) || !note.equals(record.note) || !String.join("\n", phones).equals(record.extras.get("phones"))) {
                // A changed contact keeps its raw contact; its rows are replaced.
                ops.add(ContentProviderOperation.newDelete(data).withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(record.id)}).build());
                // The inserts follow the delete in the same batch, so the rows end up as the name,
                // then each phone in server order, then the note if there is one. Unchanged
                // contacts add no operations.
                ops.add(ContactOps.withName(ContentProviderOperation.newInsert(data), name).withValue(Data.RAW_CONTACT_ID, record.id).build());
                for (String phone : phones) {
                    ops.add(ContactOps.newPhoneInsert(phone).withValue(Data.RAW_CONTACT_ID, record.id).build());
                }
                // An empty note writes no note row, matching how a blank note was normalised
                // above.
                if (!note.isEmpty()) {
                    ops.add(ContactOps.withNote(ContentProviderOperation.newInsert(data), note).withValue(Data.RAW_CONTACT_ID, record.id).build());
                }
                updated++;
            }
        }
        // What is left is gone from the portal.
        for (ContactRecord gone : existing.values()) {
            // Deleting the raw contact through the sync-adapter URI removes it outright, together
            // with its data rows.
            ops.add(ContentProviderOperation.newDelete(ContactOps.prepareUri(RawContacts.CONTENT_URI)).withSelection(RawContacts._ID + "=?", new String[]{String.valueOf(gone.id)}).build());
        }
        if (!ops.isEmpty()) {
            // The batch is skipped when nothing differs. If it throws, the preferences below are
            // not written and run reports contacts.
            resolver.applyBatch("com.android.contacts", ops);
        }
        // apply writes in the background. last_sync is set only by a sync that gets this far.
        activity.getSharedPreferences("kiwelu_contacts", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putLong("last_sync", System.currentTimeMillis()).apply();
        // removed is existing.size(), which by now counts only the leftovers deleted above.
        return new ContactSyncResult(true, action, "", customers.length(), added, updated, existing.size(), 0);
    }

    private ContactSyncResult remove() {
        // Returns the number of raw contacts deleted; the sync-adapter flag removes them outright.
        int removed = activity.getContentResolver().delete(ContactOps.prepareUri(RawContacts.CONTENT_URI), ACCOUNT, ACCOUNT_ARGS);
        // Turns sync off but leaves last_sync as it was.
        activity.getSharedPreferences("kiwelu_contacts", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        return new ContactSyncResult(true, action, "", 0, 0, 0, removed, 0);
    }

    // A missing or null field reads as "" (optString would give "null").
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /**
     * Reads until read returns -1, holding the whole body in memory. It decodes the body as UTF-8
     * whatever charset the server declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
