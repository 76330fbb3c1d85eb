package treatment;

import shape.path.ShapePath;

/** Shape of a corner: a quarter-circle arc or a straight 45-degree cut. */
public final class EdgeTreatment {
    public static final EdgeTreatment ROUNDED = new EdgeTreatment(false);
    public static final EdgeTreatment CUT = new EdgeTreatment(true);

    public final boolean cut;

    private EdgeTreatment(boolean cut) {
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
            path.lineTo(s, 0f);
        } else {
            path.addArc(0f, 0f, 2 * s, 2 * s, 180f, 90f);
        }
    }
}
