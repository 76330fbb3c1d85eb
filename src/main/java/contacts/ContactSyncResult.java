/*
 * Immutable outcome of a contact sync: a success flag, an action label, an error text and four
 * counts. equals, hashCode and toString all cover the same seven fields in the same order, so
 * results built from equal values compare and print alike. The defaults mask only matters at
 * construction.
 */
package contacts;

import kotlin.jvm.internal.Intrinsics;

public final class ContactSyncResult {

    public final boolean ok;
    public final String action;
    public final String error;
    public final int total;
    public final int added;
    public final int updated;
    public final int removed;

    /**
     * Bits of defaults: 4 replaces error with "", and 8, 16, 32 and 64 zero total, added, updated
     * and removed. Example: defaults = 12 gives error "" and total 0. ok and action are always taken
     * as given.
     */
    public ContactSyncResult(boolean ok, String action, String error, int total, int added, int updated, int removed, int defaults) {
        // The error parameter itself is overwritten before assignment, so a masked error never
        // reaches the field.
        if ((defaults & 4) != 0) {
            error = "";
        }
        this.error = error;
        this.ok = ok;
        this.action = action;
        this.total = (defaults & 8) != 0 ? 0 : total;
        this.added = (defaults & 16) != 0 ? 0 : added;
        this.updated = (defaults & 32) != 0 ? 0 : updated;
        this.removed = (defaults & 64) != 0 ? 0 : removed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ContactSyncResult)) return false;
        ContactSyncResult result = (ContactSyncResult) other;
        return ok == result.ok && Intrinsics.areEqual(action, result.action) && Intrinsics.areEqual(error, result.error) && total == result.total && added == result.added && updated == result.updated && removed == result.removed;
    }

    @Override
    public final int hashCode() {
        // Starts from 1231 or 1237 for the flag, as Boolean.hashCode does, then folds in each
        // field with a multiplier of 31 in the same order that equals compares them.
        return ((((((((((ok ? 1231 : 1237) * 31) + action.hashCode()) * 31) + error.hashCode()) * 31) + total) * 31) + added) * 31 + updated) * 31 + removed;
    }

    @Override
    public final String toString() {
        // The text begins with "Result(" rather than the class name.
        return "Result(ok=" + ok + ", action=" + action + ", error=" + error + ", total=" + total + ", added=" + added + ", updated=" + updated + ", removed=" + removed + ")";
    }
}
