/*
 * ROUNDED and CUT are the only instances, since the constructor is private. A treatment writes
 * only the local top-left corner into a ShapePath.
 */
package treatment;

import shape.path.ShapePath;

/** Shape of a corner: a quarter-circle arc or a straight 45-degree cut. */
public final class CornerTreatment {
    public static final CornerTreatment ROUNDED = new CornerTreatment(false);
    public static final CornerTreatment CUT = new CornerTreatment(true);

    public final boolean cut;

    private CornerTreatment(boolean cut) {
        this.cut = cut;
    }

    /**
     * Writes the top-left corner of size times interpolation into path, in local space, from
     * (0, size) clockwise to (size, 0).
     */
    public void getCornerPath(ShapePath path, float interpolation, float size) {
        float s = size * interpolation;
        path.reset(s, 180f, 90f);
        if (cut) {
            // Example, size 10 and interpolation 1: the line runs from (0, 10) to (10, 0) and its
            // shadow faces 225. A 45-degree joint arc at (0, 10), turning from 180, comes before
            // it.
            path.lineTo(s, 0f);
        } else {
            path.addArc(0f, 0f, 2 * s, 2 * s, 180f, 90f);
        }
    }
}
