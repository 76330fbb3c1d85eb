/*
 * Every answer is computed fresh from the behaviour's public fields childWidth, parentWidth,
 * innerMargin, parentInnerEdge and hideFriction, so results follow its latest layout and nothing
 * is cached. Positions are x-coordinates in the parent; the parameters named top also take an x
 * position, which is compared against parentWidth. The hidden, expanded, minimum and maximum
 * positions together bound the sheet's travel.
 */
package sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

import sheet.SheetEdgeDelegate;

/**
 * Edge-specific geometry for a side sheet: every method branches on edge, so 0 selects the
 * left-edge rules and any other value the right-edge rules.
 */
public final class SideSheetEdgeDelegate extends SheetEdgeDelegate {
    /** 0 for a sheet on the left edge, any other value for the right edge. */
    public final int edge;
    public final SideSheetBehavior sheetBehavior;

    public SideSheetEdgeDelegate(SideSheetBehavior sideSheetBehavior, int edge) {
        this.edge = edge;
        this.sheetBehavior = sideSheetBehavior;
    }

    @Override
    public int getMinViewLeft() {
        // On the left edge the sheet may travel left to minus sheetBehavior.childWidth; on the right
        // edge it may not pass left of the expanded position.
        switch (edge) {
            case 0:
                return -sheetBehavior.childWidth;
            default:
                return getExpandedOffset();
        }
    }

    @Override
    public int getOuterEdge(View view) {
        // The inner margin is added beyond the sheet's inner side. Example, right edge: a left of
        // 684 with innerMargin 16 gives 668.
        switch (edge) {
            case 0:
                return view.getRight() + sheetBehavior.innerMargin;
            default:
                return view.getLeft() - sheetBehavior.innerMargin;
        }
    }

    @Override
    public int getParentEdge(CoordinatorLayout parent) {
        switch (edge) {
            case 0:
                return parent.getLeft();
            default:
                return parent.getRight();
        }
    }

    @Override
    public int getSheetEdge() {
        // Reversed relative to edge: a left sheet (0) gives 1 and a right sheet gives 0.
        switch (edge) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Positive xvel points right, so a left sheet counts as moving outwards only for xvel > 0 and
     * a right sheet only for xvel < 0; zero is never outwards.
     */
    @Override
    public boolean isMovingOutwards(float xvel) {
        switch (edge) {
            case 0:
                return (xvel > 0);
            default:
                return (xvel < 0);
        }
    }

    /**
     * Midpoint test against the expanded position. Example, right edge: expanded 684, parentWidth
     * 1000 gives a threshold of 842, so a left of 900 counts as near the inner edge.
     */
    @Override
    public boolean isReleasedNearInnerEdge(View view) {
        switch (edge) {
            case 0:
                // Example, left edge: expanded 0 and hidden -300 give a threshold of 150 by
                // integer division, so a right of 100 counts as near.
                return view.getRight() < (getExpandedOffset() - getHiddenOffset()) / 2;
            default:
                return view.getLeft() > (getExpandedOffset() + sheetBehavior.parentWidth) / 2;
        }
    }

    @Override
    public boolean isSwipeSignificant(float xvel, float yvel) {
        // A swipe counts when it is mostly horizontal and faster than 500
        switch (edge) {
            // Both branches apply the same rule, so the result does not depend on edge. Example:
            // xvel -600 with yvel 200 is significant; xvel 600 with yvel 600 is not, because the
            // comparison is strict.
            case 0:
            	if (Math.abs(xvel) > Math.abs(yvel)) {
                    if (Math.abs(xvel) > 500) return true;
                }
                return false;
            default:
            	if (Math.abs(xvel) > Math.abs(yvel)) {
                    if (Math.abs(xvel) > 500) return true;
                }
                return false;
        }
    }

    @Override
    public boolean shouldHide(View child, float velocity) {
        switch (edge) {
            case 0:
                // Projects the edge position by velocity times sheetBehavior.hideFriction and
                // compares its absolute value with 0.5.
                return (Math.abs(child.getLeft() + velocity * sheetBehavior.hideFriction) > 0.5f);
            default:
                return (Math.abs(child.getRight() + velocity * sheetBehavior.hideFriction) > 0.5f);
        }
    }

    @Override
    public int getMargin(ViewGroup.MarginLayoutParams params) {
        switch (edge) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }

    /**
     * Float division, so equal expanded and start positions give Infinity or NaN, not an
     * exception. Example, right edge: parentWidth 1000, expanded 700, top 850 gives
     * (1000 - 850) / 300 = 0.5.
     */
    @Override
    public float getSlideOffset(int top) {
        switch (edge) {
            case 0: {
                float hiddenOffset = getHiddenOffset();
                // Example, left edge: childWidth 300, innerMargin 0 and parentInnerEdge 0 give
                // hidden -300 and expanded 0, so top -150 gives 150 / 300 = 0.5.
                return (top - hiddenOffset) / (getExpandedOffset() - hiddenOffset);
            }
            default: {
                float startPosition = sheetBehavior.parentWidth;
                return (startPosition - top) / (startPosition - getExpandedOffset());
            }
        }
    }

    /**
     * Nothing changes while top exceeds sheetBehavior.parentWidth. Example, right edge: parentWidth
     * 1000, top 700 sets rightMargin to 300.
     */
    @Override
    public void updateSiblingMargins(ViewGroup.MarginLayoutParams params, int top, int left) {
        switch (edge) {
            case 0:
                if (top > sheetBehavior.parentWidth) return;
                // The left sheet copies left directly, whereas the right sheet derives its margin
                // from top.
                params.leftMargin = left;
                break;
            default:
                if (top > sheetBehavior.parentWidth) return;
                params.rightMargin = sheetBehavior.parentWidth - top;
                break;
        }
    }

    @Override
    public int getMaxViewLeft() {
        // Example, right edge: parentWidth 1000 lets the left side reach 1000, the same value as
        // getHiddenOffset, so the sheet can slide fully off.
        switch (edge) {
            case 0:
                return sheetBehavior.innerMargin;
            default:
                return sheetBehavior.parentWidth;
        }
    }

    /** Position of the sheet when it is fully shown. */
    @Override
    public int getExpandedOffset() {
        switch (edge) {
            case 0:
                // Clamped at 0 so the expanded position never lies left of the parent. Example,
                // right edge: parentWidth 1000, childWidth 300 and innerMargin 16 give 684; a
                // parentWidth of 200 would give -116, which is clamped to 0.
                return Math.max(0, sheetBehavior.parentInnerEdge + sheetBehavior.innerMargin);
            default:
                return Math.max(0, sheetBehavior.parentWidth - sheetBehavior.childWidth - sheetBehavior.innerMargin);
        }
    }

    /** Position of the sheet when it is moved fully off screen. */
    @Override
    public int getHiddenOffset() {
        switch (edge) {
            case 0:
                // Uses childWidth plus innerMargin so the left sheet rests fully past the left edge.
                return -sheetBehavior.childWidth - sheetBehavior.innerMargin;
            default:
                // The right sheet hides with its left side at parentWidth, the parent's far end,
                // so no margin is added here.
                return sheetBehavior.parentWidth;
        }
    }

}
