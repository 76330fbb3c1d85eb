/*
 * Plain mutable data: four corner treatments, four corner sizes and four edge markers. All are
 * public and unchecked, so any of them can be set to null or shared between models.
 */
package shape.path;

import treatment.CornerTreatment;

/** Corner shapes and sizes of an outline; its edges are always straight. */
public final class ShapeAppearanceModel {
    /** Marks a straight edge; the path provider only checks that an edge is set. */
    public static final Object STRAIGHT_EDGE = new Object();

    public CornerSize topRightCornerSize, bottomRightCornerSize, bottomLeftCornerSize, topLeftCornerSize;
    public CornerTreatment topRightCorner, bottomRightCorner, bottomLeftCorner, topLeftCorner;
    public Object rightEdge = STRAIGHT_EDGE, bottomEdge = STRAIGHT_EDGE, leftEdge = STRAIGHT_EDGE, topEdge = STRAIGHT_EDGE;

    /** Gives all four corners the same shape and size; the fields can then be changed one by one. */
    public ShapeAppearanceModel(CornerTreatment corner, CornerSize size) {
        // The chained assignment makes all four corners share the same treatment and size objects.
        topRightCorner = bottomRightCorner = bottomLeftCorner = topLeftCorner = corner;
        topRightCornerSize = bottomRightCornerSize = bottomLeftCornerSize = topLeftCornerSize = size;
    }
}
