/*
 * Tests of drawing and side-sheet helpers: the shape path builder, the side-sheet edge geometry,
 * its saved state and settler, and a message handler that rethrows failures. NATIVE graphics mode
 * gives real Path and Region maths, so the outline can be probed point by point. Objects are built
 * directly and configured through their public fields.
 */
package viewhelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Message;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;

import app.message.MessageHandler;
import com.google.android.material.sidesheet.SideSheetBehavior;
import holder.ShapeHolder;
import java.io.IOException;
import java.lang.ref.WeakReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import shape.path.CornerSize;
import shape.path.ShadowState;
import shape.path.ShapeAppearanceModel;
import shape.path.ShapePathProvider;
import sidesheet.SideSheetEdgeDelegate;
import sidesheet.SideSheetSavedState;
import sidesheet.SideSheetSettler;
import treatment.CornerTreatment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewHelpersTest {

    @Test
    public void outlineHasRoundedAndCutCornersAndStoresShadowLayers() {
        // All four corners are rounded with size 10, then the top-left one is switched to a cut.
        ShapeAppearanceModel model = new ShapeAppearanceModel(CornerTreatment.ROUNDED, new CornerSize(10f));
        model.topLeftCorner = CornerTreatment.CUT;
        ShadowState shadows = new ShadowState();
        // Sets bits 0 to 7 before building; the builder must leave the set empty.
        shadows.shadowFlags.set(0, 8);
        Path path = new Path();
        new ShapePathProvider().buildPath(model, 1f, new RectF(0, 0, 100, 60), new ShapeHolder(shadows), path);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 100, 60), bounds);
        Region region = new Region();
        region.setPath(path, new Region(0, 0, 100, 60));
        // With radius 10, the top-right arc centre is (90,10), and (96,4) is about 8.5 from it, so
        // inside. (98,58) is about 11.3 from (90,50), so outside. (4,4) lies on the outer side of
        // the cut's line x+y=10.
        assertTrue(region.contains(50, 30));
        assertTrue(region.contains(96, 4)); // inside the top-right arc
        assertFalse(region.contains(4, 4)); // beyond the top-left cut
        assertFalse(region.contains(98, 58)); // beyond the bottom-right arc

        assertTrue(shadows.shadowFlags.isEmpty());
        for (int i = 0; i < 4; i++) {
            // Every corner records one shadow operation except index 3, which records three, and
            // every edge records one.
            assertEquals(i == 3 ? 3 : 1, shadows.cornerShadows[i].operations.size());
            assertEquals(1, shadows.edgeShadows[i].operations.size());
        }
    }

    @Test
    public void edgeDelegateGeometryPerEdge() {
        SideSheetBehavior behavior = new SideSheetBehavior();
        behavior.parentWidth = 1000;
        behavior.childWidth = 300;
        behavior.innerMargin = 16;
        View sheet = new View(RuntimeEnvironment.getApplication());
        SideSheetEdgeDelegate left = new SideSheetEdgeDelegate(behavior, 0);
        SideSheetEdgeDelegate right = new SideSheetEdgeDelegate(behavior, 1);

        // Left edge: expanded offset is innerMargin 16, and hidden is -(300+16) = -316. At -150
        // the slide offset is (-150+316)/(16+316) = 166/332 = 0.5.
        assertEquals(16, left.getExpandedOffset());
        assertEquals(-316, left.getHiddenOffset());
        assertEquals(0.5f, left.getSlideOffset(-150), 1e-6f);
        assertTrue(left.isMovingOutwards(1f));
        // Right edge: expanded is 1000-300-16 = 684 and hidden is the parent width, 1000.
        assertEquals(684, right.getExpandedOffset());
        assertEquals(1000, right.getHiddenOffset());
        assertFalse(right.isMovingOutwards(1f));
        // A sheet released with its left at 900 counts as near the inner edge; one at 800 does
        // not.
        sheet.layout(900, 0, 1200, 100);
        assertTrue(right.isReleasedNearInnerEdge(sheet));
        sheet.layout(800, 0, 1100, 100);
        assertFalse(right.isReleasedNearInnerEdge(sheet));

        behavior.innerMargin = 0;
        // With margin 0, expanded is 700, so a left of 850 gives (1000-850)/(1000-700) = 0.5.
        assertEquals(0.5f, right.getSlideOffset(850), 1e-6f);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(0, 0);
        // A left of 700 gives a margin of 1000-700 = 300. A left of 1100, past the parent width,
        // leaves the margin at 300.
        right.updateSiblingMargins(params, 700, 0);
        assertEquals(300, params.rightMargin);
        right.updateSiblingMargins(params, 1100, 0);
        assertEquals(300, params.rightMargin);
    }

    @Test
    public void savedStateSurvivesParcel() {
        SideSheetBehavior behavior = new SideSheetBehavior();
        behavior.state = 3;
        Parcel parcel = Parcel.obtain();
        // The saved state keeps the behaviour's state, and EMPTY_STATE must come back as the same
        // super-state instance.
        new SideSheetSavedState(AbsSavedState.EMPTY_STATE, behavior).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SideSheetSavedState restored = SideSheetSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(3, restored.savedState);
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
    }

    @Test
    public void settlerSetsStateAndRefusesTransientStates() {
        SideSheetBehavior behavior = new SideSheetBehavior();
        View sheet = new View(RuntimeEnvironment.getApplication());
        // State 3 is applied without a view reference; 5 is applied once viewRef holds the sheet.
        assertTrue(new SideSheetSettler(behavior, 3).perform(sheet));
        assertEquals(3, behavior.state);
        behavior.viewRef = new WeakReference<>(sheet);
        assertTrue(new SideSheetSettler(behavior, 5).perform(sheet));
        assertEquals(5, behavior.state);
        // States 1 and 2 are refused with an IllegalArgumentException naming the state, and the
        // earlier state 5 stays.
        for (int state = 1; state <= 2; state++) {
            try {
                new SideSheetSettler(behavior, state).perform(sheet);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("STATE_" + (state == 1 ? "DRAGGING" : "SETTLING") + " should not be set externally.", e.getMessage());
            }
        }
        assertEquals(5, behavior.state);
    }

    @Test
    public void messageHandlerRethrowsFailuresOfCodesZeroAndOne() {
        MessageHandler handler = new MessageHandler();
        Exception[] failures = {new IOException("checked"), new IllegalStateException("unchecked")};
        // what 0 carries a checked IOException and what 1 an unchecked exception, and both must be
        // rethrown as the very same object. what 2 is not handled, so the call returns false.
        for (int what = 0; what < 2; what++) {
            try {
                handler.handleMessage(Message.obtain(null, what, failures[what]));
                fail();
            } catch (Exception e) {
                assertSame(failures[what], e);
            }
        }
        assertFalse(handler.handleMessage(Message.obtain(null, 2, failures[0])));
    }
}
