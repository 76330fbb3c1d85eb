/*
 * Builds a shape outline as a list of line and arc operations in local coordinates. Alongside it
 * runs a shadow list, which reuses those operations and adds zero-radius arcs wherever the outward
 * direction turns. reset starts a piece; lineTo and addArc extend it while tracking the end point
 * and the current shadow angle. applyToPath replays the outline under a matrix. The shadow list is
 * only collected here; nothing in this class draws it.
 */
package shape.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a path in local space, so it can be replayed under any matrix, and the shadow layers
 * along it. Angles are in degrees, clockwise from the x-axis as on screen; a shadow angle is the
 * direction the shadow faces.
 */
public final class ShapePath {

    /** A line from (v0, v1) to (v2, v3), or an arc in the oval v0 to v3 from angle v4 over v5. */
    public static final class Operation {
        public final boolean arc;
        /**
         * Lines hold 4 values and arcs hold 6. applyToPath reads only a line's end point, because
         * the path's current point already marks its start.
         */
        public final float[] v;

        Operation(boolean arc, float... v) {
            this.arc = arc;
            this.v = v;
        }
    }

    public float startX, startY, endX, endY;
    /** Shadow angle the finished path should end with; applyShadowAngle turns to it. */
    public float shadowAngle;
    /**
     * The angle the shadow faces at the current end point; each addShadow leaves it at the angle
     * its operation ends with.
     */
    private float currentShadowAngle;
    public final List<Operation> operations = new ArrayList<>();
    public final List<Operation> shadowOperations = new ArrayList<>();
    /**
     * Scratch objects reused by every applyToPath call instead of allocating one per operation.
     */
    private final Matrix inverse = new Matrix();
    private final RectF oval = new RectF();
    private final float[] point = new float[2];

    public ShapePath() {
        // Starts at the origin with the shadow facing 270, straight up on screen, and no turn
        // pending.
        reset(0f, 270f, 0f);
    }

    /** Empties the path to start at (0, startY) with a shadow facing shadowStartAngle. */
    public void reset(float startY, float shadowStartAngle, float shadowSweep) {
        startX = endX = 0f;
        this.startY = endY = startY;
        currentShadowAngle = shadowStartAngle;
        // Example: start 180 with sweep 90 aims to end facing 270; start 300 with sweep 90 wraps
        // to 30.
        shadowAngle = (shadowStartAngle + shadowSweep) % 360f;
        operations.clear();
        shadowOperations.clear();
    }

    public void lineTo(float x, float y) {
        Operation line = new Operation(false, endX, endY, x, y);
        operations.add(line);
        // The shadow faces left of the direction of travel, which is outwards on a clockwise path.
        float angle = (float) ((Math.toDegrees(Math.atan2(y - endY, x - endX)) + 630.0) % 360.0);
        // Adding 630 is adding 270 plus a full turn: it subtracts 90 while keeping the operand
        // positive for %. Example: travelling right from (0, 0) to (10, 0) gives atan2 0, so the
        // shadow faces 270, upwards. Travelling left gives 180 + 630 = 810, so 90, downwards.
        addShadow(line, angle, angle);
        endX = x;
        endY = y;
    }

    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweep) {
        Operation arc = new Operation(true, left, top, right, bottom, startAngle, sweep);
        operations.add(arc);
        float end = startAngle + sweep;
        // A counter-clockwise arc is concave, so its shadow faces the centre.
        float flip = sweep < 0 ? 180f : 0f;
        // Example: a clockwise arc from 180 over 90 passes 180 and 270. The same arc with sweep
        // -90 passes 0 and 270, facing its centre.
        addShadow(arc, (startAngle + flip) % 360f, (end + flip) % 360f);
        // The end point is read off the oval at angle end. Example: oval (0, 0, 20, 20) from 180
        // over 90 ends at 270, giving (10, 0) up to float error in the cosine.
        endX = (left + right) / 2 + (right - left) / 2 * (float) Math.cos(Math.toRadians(end));
        endY = (top + bottom) / 2 + (bottom - top) / 2 * (float) Math.sin(Math.toRadians(end));
    }

    /**
     * Turning to the operation's start angle first lets a sharp outward joint get its filler arc
     * before the operation itself.
     */
    private void addShadow(Operation operation, float startAngle, float endAngle) {
        applyShadowAngle(startAngle);
        shadowOperations.add(operation);
        currentShadowAngle = endAngle;
    }

    /**
     * Turns the shadow to angle with a zero-radius shadow arc at the end point. A turn of more
     * than 180 degrees is a concave joint, which needs no shadow, so it is skipped.
     */
    public void applyShadowAngle(float angle) {
        float sweep = (angle - currentShadowAngle + 360f) % 360f;
        // Example: from 270 to 0 the sweep is 90, so a joint arc is added. From 0 to 270 the sweep
        // is 270, so nothing is added and currentShadowAngle stays at 0.
        if (sweep == 0f || sweep > 180f) return;
        shadowOperations.add(new Operation(true, endX, endY, endX, endY, currentShadowAngle, sweep));
        currentShadowAngle = angle;
    }

    /** Appends the operations to path, each mapped by transform, from path's current point. */
    public void applyToPath(Matrix transform, Path path) {
        for (Operation op : operations) {
            float[] v = op.v;
            if (op.arc) {
                // An arc is drawn in local space, between undoing and redoing the transform.
                transform.invert(inverse);
                // Path.arcTo only takes an axis-aligned oval, so the path is brought back to local
                // space, the local oval is appended, and the transform is reapplied. This needs an
                // invertible transform.
                path.transform(inverse);
                oval.set(v[0], v[1], v[2], v[3]);
                // forceMoveTo false joins the arc's start to the current point with a straight
                // line instead of starting a new contour.
                path.arcTo(oval, v[4], v[5], false);
                path.transform(transform);
            } else {
                point[0] = v[2];
                point[1] = v[3];
                // Only the end point is mapped; the start is the path's current point, which is
                // already in transformed space.
                transform.mapPoints(point);
                path.lineTo(point[0], point[1]);
            }
        }
    }
}
