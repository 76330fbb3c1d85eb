// Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: the raw_contacts and data tables the sync reads and writes, in an in-memory SQLite db.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Deleting a raw contact deletes its data rows, as the real provider does.
        db.setForeignKeyConstraintsEnabled(true);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, sourceid TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL"
                + " REFERENCES raw_contacts(_id) ON DELETE CASCADE, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    // RawContacts.CONTENT_URI and Data.CONTENT_URI name their tables.
    private static String table(Uri uri) {
        // Query parameters such as caller_is_syncadapter are ignored, and item URIs like
        // raw_contacts/5 throw here, though the real provider accepts them.
        String table = uri.getPath().substring(1);
        if (!table.equals("raw_contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type, where the real provider names one for each table.
        return null;
    }
}
