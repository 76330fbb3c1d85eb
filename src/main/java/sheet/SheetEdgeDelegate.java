/*
 * An abstract set of edge-dependent answers a sheet behaviour needs: where the sheet rests
 * expanded and hidden, how far it may travel, and how a release or fling is judged. A subclass
 * supplies the rules for its edge, so callers need not branch on the edge themselves.
 */
package sheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** Geometry of a sheet that depends on the screen edge it is attached to. */
public abstract class SheetEdgeDelegate {
    public abstract int getMinViewLeft();

    public abstract int getOuterEdge(View view);

    public abstract int getParentEdge(CoordinatorLayout parent);

    public abstract int getSheetEdge();

    public abstract boolean isMovingOutwards(float xvel);

    public abstract boolean isReleasedNearInnerEdge(View view);

    public abstract boolean isSwipeSignificant(float xvel, float yvel);

    public abstract boolean shouldHide(View child, float velocity);

    public abstract int getMargin(ViewGroup.MarginLayoutParams params);

    public abstract float getSlideOffset(int top);

    public abstract void updateSiblingMargins(ViewGroup.MarginLayoutParams params, int top, int left);

    public abstract int getMaxViewLeft();

    public abstract int getExpandedOffset();

    public abstract int getHiddenOffset();
}
