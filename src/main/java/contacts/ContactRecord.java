/*
 * Mutable holder for one contact under a fixed id. Its text fields start as empty strings rather
 * than null, and extras keeps insertion order.
 */
package contacts;

import java.util.LinkedHashMap;

public final class ContactRecord {
    public final long id;
    public String displayName;
    public String note;
    public long version;
    public long syncedAt;
    public final LinkedHashMap<String, String> extras;

    public ContactRecord(long id) {
        this.id = id;
        this.displayName = "";
        this.note = "";
        this.extras = new LinkedHashMap<>();
    }
}
