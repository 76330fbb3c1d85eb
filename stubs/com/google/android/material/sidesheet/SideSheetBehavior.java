/*
 * Public fields; setStateInternal only stores state, unlike Material's, which notifies callbacks.
 */
package com.google.android.material.sidesheet;

import java.lang.ref.Reference;

/**
 * Stand-in for Material's SideSheetBehavior with the members the app's sidesheet package reads,
 * which the published Material class keeps private.
 */
public class SideSheetBehavior {
    public int state;
    public float hideFriction;
    public int childWidth, parentWidth, parentInnerEdge, innerMargin;
    /** The sheet view. */
    public Reference viewRef;

    public void setStateInternal(int state) {
        this.state = state;
    }
}
