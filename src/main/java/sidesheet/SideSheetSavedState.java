/*
 * Parcelable saved state for a side sheet behavior that stores one int after the parent state. The
 * parcel constructor reads, and writeToParcel writes, in the same order: superclass state first,
 * then the int. The two must stay in step.
 */
package sidesheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

import savedstate.SavedStateCreator;

/**
 * Saved state that adds the single int behavior.state after the superclass state.
 */
public final class SideSheetSavedState extends androidx.customview.view.AbsSavedState {

    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new SavedStateCreator(7);
    public final int savedState;

    public SideSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Read only after the superclass has consumed its part of the parcel, mirroring
        // writeToParcel.
        savedState = parcel.readInt();
    }

    public SideSheetSavedState(AbsSavedState source, SideSheetBehavior behavior) {
        super(source);
        savedState = behavior.state;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(savedState);
    }
}
