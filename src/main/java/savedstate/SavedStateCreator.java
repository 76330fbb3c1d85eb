/*
 * Rebuilds SideSheetSavedState objects from a Parcel. Both createFromParcel variants construct the
 * same type whatever kind holds, and newArray sizes arrays of it.
 */
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import sidesheet.SideSheetSavedState;

/** Creator of saved states; kind 7 is the side sheet state, the only one in use. */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SideSheetSavedState> {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SideSheetSavedState createFromParcel(Parcel in, ClassLoader loader) {
        return new SideSheetSavedState(in, loader);
    }

    @Override
    public SideSheetSavedState createFromParcel(Parcel in) {
        // With no class loader supplied, null is passed on, leaving the choice of loader to
        // SideSheetSavedState.
        return new SideSheetSavedState(in, null);
    }

    @Override
    public SideSheetSavedState[] newArray(int size) {
        return new SideSheetSavedState[size];
    }
}
