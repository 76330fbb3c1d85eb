/*
 * Command that moves a side sheet behavior to a requested state when performed, and always reports
 * it as handled. It rejects the dragging and settling states. It then applies the state through a
 * DispatchRunnable bound to the behavior, or calls setStateInternal directly when no live sheet
 * view is referenced.
 */
package sidesheet;

import accessibility.ViewCommand;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

import tasks.DispatchRunnable;

public final class SideSheetSettler implements ViewCommand {

    public final int state;
    public final SideSheetBehavior behavior;

    public SideSheetSettler(SideSheetBehavior sideSheetBehavior, int state) {
        this.behavior = sideSheetBehavior;
        this.state = state;
    }

    @Override
    public boolean perform(View view) {
        int expectedState = this.state;
        // 1 is the dragging state, 2 the settling state
        if (expectedState == 1 || expectedState == 2) {
            throw new IllegalArgumentException("STATE_" + (expectedState == 1 ? "DRAGGING" : "SETTLING") + " should not be set externally.");
        }

        // The view passed to perform is not used. The sheet comes from behavior.viewRef, which may
        // be unset or already cleared.
        Reference reference = behavior.viewRef;
        if (reference != null && reference.get() != null) {
            View sheet = (View) behavior.viewRef.get();
            DispatchRunnable startSettlingRunnable = new DispatchRunnable(behavior, expectedState, 1);
            ViewParent viewParent = sheet.getParent();
            // When the parent still has a layout pending and the sheet is attached, the change is
            // posted so it runs after that layout pass. Otherwise it runs immediately on this
            // call.
            if (viewParent != null && viewParent.isLayoutRequested() && sheet.isAttachedToWindow()) {
                sheet.post(startSettlingRunnable);
            } else {
                startSettlingRunnable.run();
            }
        } else {
            // No sheet view is referenced, so the state goes straight to behavior.setStateInternal.
            behavior.setStateInternal(expectedState);
        }
        // Returns true even when the state change was only posted and has not run yet.
        return true;
    }
}
