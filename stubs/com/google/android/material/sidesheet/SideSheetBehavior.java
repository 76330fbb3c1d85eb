package com.google.android.material.sidesheet;

import java.lang.ref.Reference;

/**
 * Stand-in for Material's SideSheetBehavior under the shrunk member names the app's sidesheet
 * package reads; the served Material class has none of these members.
 */
public class SideSheetBehavior {
    /** State. */
    public int h;
    /** Hide friction. */
    public float k;
    /** Child width, parent width, parent inner edge, inner margin. */
    public int l, m, n, o;
    /** The sheet view. */
    public Reference p;

    /** Sets the state. */
    public void r(int state) {
        h = state;
    }
}
