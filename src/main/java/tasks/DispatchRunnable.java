/*
 * run calls setStateInternal on the behaviour with the stored state, on whichever thread runs it.
 * kind and state are fixed at construction.
 */
package tasks;

import com.google.android.material.sidesheet.SideSheetBehavior;

/** Deferred sheet action; kind 1, the only one in use, settles the sheet to state. */
public final class DispatchRunnable implements Runnable {
    public final SideSheetBehavior behavior;
    public final int state;
    public final int kind;

    public DispatchRunnable(SideSheetBehavior behavior, int state, int kind) {
        this.behavior = behavior;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        behavior.setStateInternal(state);
    }
}
