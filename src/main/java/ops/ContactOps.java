/*
 * Static helpers that fill ContentProviderOperation builders with the columns of name, phone and
 * note data rows, and tag contacts URIs as sync-adapter writes. withName and withNote leave the
 * target URI and raw contact id to the caller. newPhoneInsert fixes the URI but still leaves the
 * raw contact id to the caller.
 */
package ops;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

// Pieces of the contacts provider operations the sync writes.
public final class ContactOps {

    /** Marks the write as coming from the sync adapter, so deletes are final and nothing is marked dirty. */
    public static Uri prepareUri(Uri uri) {
        // Appends the parameter to whatever query the URI already has, so calling this twice adds
        // it twice.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    public static ContentProviderOperation.Builder withName(ContentProviderOperation.Builder builder, String name) {
        return builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name);
    }

    /** A mobile phone row; the caller adds its raw_contact_id. */
    public static ContentProviderOperation.Builder newPhoneInsert(String number) {
        // Every phone is typed as mobile, whatever kind of number the server sent.
        return ContentProviderOperation.newInsert(prepareUri(Data.CONTENT_URI)).withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE);
    }

    public static ContentProviderOperation.Builder withNote(ContentProviderOperation.Builder builder, String note) {
        // Sets only the MIME type and note text; the builder's URI decides whether this is an
        // insert or something else.
        return builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note);
    }
}
