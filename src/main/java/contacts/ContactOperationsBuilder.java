/*
 * Builds the list of content provider insert operations that create one raw contact with its name,
 * phone numbers and an optional note. The source id, name, note and number list are fixed at
 * construction. invoke receives the index that the raw contact insert will occupy in the full
 * batch. It returns a new list whose first entry is that insert, and every later data row
 * back-references that index.
 */
package contacts;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ops.ContactOps;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class ContactOperationsBuilder extends Lambda implements Function1 {

    public final String sourceId;
    public final String contactName;
    public final String note;
    public final List phoneNumbers;

    public ContactOperationsBuilder(String sourceId, String contactName, String note, List phoneNumbers) {
        super(1);
        this.sourceId = sourceId;
        this.contactName = contactName;
        this.note = note;
        this.phoneNumbers = phoneNumbers;
    }


    /** Builds the inserts for one raw contact; the argument is the back-reference index of its raw contact row. */
    @Override
    public Object invoke(Object obj) {
        int rawIdx = ((Number) obj).intValue();
        // This insert stays first in the list because the data rows resolve raw_contact_id from
        // the result at position rawIdx. If the caller's batch already holds 4 operations when
        // this list is appended, rawIdx must be 4.
        ContentProviderOperation rawContactOp = ContentProviderOperation.newInsert(ContactOps.prepareUri(ContactsContract.RawContacts.CONTENT_URI)).withValue("account_type", "tz.co.kiwelu.water.contacts").withValue("account_name", "Aqua Depot").withValue("sourceid", sourceId).build();
        ContentProviderOperation.Builder nameInsertBuilder = ContentProviderOperation.newInsert(ContactOps.prepareUri(ContactsContract.Data.CONTENT_URI));
        ContentProviderOperation nameInsertOp = ContactOps.withName(nameInsertBuilder, contactName).withValueBackReference("raw_contact_id", rawIdx).build();
        ArrayList operations = new ArrayList(Arrays.asList(rawContactOp, nameInsertOp));

        Iterator<String> iterator = phoneNumbers.iterator();
        while (iterator.hasNext()) {
            String phone = iterator.next();
            // Adds one data row per list entry, in list order, with each entry read as a String.
            // An empty list adds no phone rows.
            operations.add(ContactOps.newPhoneInsert(phone).withValueBackReference("raw_contact_id", rawIdx).build());
        }

        // An empty or whitespace-only note adds no row, so two phones and a blank note give four
        // operations in all.
        if (!StringsKt.isBlank(note)) {
            ContentProviderOperation.Builder noteInsertBuilder = ContentProviderOperation.newInsert(ContactOps.prepareUri(ContactsContract.Data.CONTENT_URI));
            operations.add(ContactOps.withNote(noteInsertBuilder, note).withValueBackReference("raw_contact_id", rawIdx).build());
        }
        return operations;
    }
}
