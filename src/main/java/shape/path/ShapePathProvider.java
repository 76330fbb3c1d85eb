/*
 * Builds a closed outline path for a rectangle whose corners and edges come from a shape
 * appearance model, and can also record per-corner and per-edge shadow data into a holder's owner.
 * A first pass turns each corner treatment into a local path and places it at its rectangle corner
 * with a translate-and-rotate matrix. A second pass walks the corners clockwise, joining each
 * placed corner to the next with a straight edge spanning the gap between them. All scratch paths,
 * matrices and arrays are fields reused across calls, so one instance must not build two paths at
 * once.
 */
package shape.path;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import holder.ShapeHolder;

import treatment.CornerTreatment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Objects;

public final class ShapePathProvider {

    /**
     * One local-space corner path per corner index, refilled by every buildPath call and read
     * again by intersectsCorner.
     */
    public final ShapePath[] corners;
    /**
     * Place each local corner at its rectangle corner; edgeTransforms[i] places the edge that
     * leaves corner i.
     */
    public final Matrix[] cornerTransforms;
    public final Matrix[] edgeTransforms;
    public final PointF cornerPoint;
    public final Path overlappedEdgePath;
    public final Path rectPath;
    public final ShapePath edgeShape;
    /**
     * Scratch pair for mapping one point; tmpEdgePoints holds the second point when two must be
     * compared.
     */
    public final float[] tmpPoints;
    public final float[] tmpEdgePoints;
    public final Path edgePath;
    public final Path cornerPath;
    public final boolean clipEnabled;

    public ShapePathProvider() {
        this.corners = new ShapePath[4];
        this.cornerTransforms = new Matrix[4];
        this.edgeTransforms = new Matrix[4];
        this.cornerPoint = new PointF();
        this.overlappedEdgePath = new Path();
        this.rectPath = new Path();
        this.edgeShape = new ShapePath();
        this.tmpPoints = new float[2];
        this.tmpEdgePoints = new float[2];
        this.edgePath = new Path();
        this.cornerPath = new Path();
        this.clipEnabled = true;

        for(int i = 0; i < this.corners.length; ++i) {
            this.corners[i] = new ShapePath();
            this.cornerTransforms[i] = new Matrix();
            this.edgeTransforms[i] = new Matrix();
        }

    }

    public final void buildPath(ShapeAppearanceModel model, float interpolation, RectF bounds, ShapeHolder holder, Path path) {
        // The caller's path is rewound, so its previous contents are discarded. rectPath holds the
        // bounds for the difference step below.
        path.rewind();
        this.overlappedEdgePath.rewind();
        this.rectPath.rewind();
        this.rectPath.addRect(bounds, Path.Direction.CW);

        int index;
        // Corners in order: top-right, bottom-right, bottom-left, top-left.
        for(index = 0; index < 4; ++index) {
            CornerSize cornerSize;
            switch (index) {
                case 1:
                    cornerSize = model.bottomRightCornerSize;
                    break;
                case 2:
                    cornerSize = model.bottomLeftCornerSize;
                    break;
                case 3:
                    cornerSize = model.topLeftCornerSize;
                    break;
                default:
                    cornerSize = model.topRightCornerSize;
            }

            CornerTreatment treatment;
            switch (index) {
                case 1:
                    treatment = model.bottomRightCorner;
                    break;
                case 2:
                    treatment = model.bottomLeftCorner;
                    break;
                case 3:
                    treatment = model.topLeftCorner;
                    break;
                default:
                    treatment = model.topRightCorner;
            }

            // The corner size is resolved against the current bounds, and interpolation is passed
            // to the treatment unchanged.
            treatment.getCornerPath(this.corners[index], interpolation, cornerSize.getCornerSize(bounds));
            // Rotation in degrees per index: top-right 90, bottom-right 180, bottom-left 270,
            // top-left 0. With y pointing down, a 90 degree turn maps local +x to +y, so the edge
            // after the top-right corner runs down the right side, and the top-left edge, at 0
            // degrees, runs right along the top.
            float angle = (float) ((index + 1) % 4 * 90);
            this.cornerTransforms[index].reset();
            PointF point = this.cornerPoint;
            if(index != 1) {
                if(index != 2) {
                    if(index != 3) {
                        point.set(bounds.right, bounds.top);
                    } else {
                        point.set(bounds.left, bounds.top);
                    }
                } else {
                    point.set(bounds.left, bounds.bottom);
                }
            } else {
                point.set(bounds.right, bounds.bottom);
            }

            // Translate followed by preRotate means local points are rotated first and then moved
            // to the corner point.
            this.cornerTransforms[index].setTranslate(point.x, point.y);
            this.cornerTransforms[index].preRotate(angle);
            float[] points = this.tmpPoints;
            points[0] = this.corners[index].endX;
            points[1] = this.corners[index].endY;
            this.cornerTransforms[index].mapPoints(points);
            this.edgeTransforms[index].reset();
            // The edge transform starts where this corner path ends and has the same rotation, so
            // the following edge runs along local x from there.
            this.edgeTransforms[index].setTranslate(this.tmpPoints[0], this.tmpPoints[1]);
            this.edgeTransforms[index].preRotate(angle);
        }

        // This second pass needs every corner transform from the first loop, because edge i ends at
        // the start of corner i + 1.
        for(index = 0; index < 4; ++index) {
            float[] points = this.tmpPoints;
            ShapePath corner = this.corners[index];
            points[0] = corner.startX;
            points[1] = corner.startY;
            this.cornerTransforms[index].mapPoints(points);
            // Only the first corner starts a subpath. Each later corner start is joined by a
            // straight line from the end of the previous edge.
            if (index == 0) {
                path.moveTo(this.tmpPoints[0], this.tmpPoints[1]);
            } else {
                path.lineTo(this.tmpPoints[0], this.tmpPoints[1]);
            }

            this.corners[index].applyToPath(this.cornerTransforms[index], path);
            // holder.owner must be a ShadowState. Its flag bit for this corner is cleared, and a
            // ShadowLayerPath is stored from copies of the matrix and of the shadow operation
            // list, so reusing these fields on the next build leaves the stored list and matrix
            // unchanged.
            if (holder != null) {
                corner = this.corners[index];
                Matrix matrix = this.cornerTransforms[index];
                ShadowState shadowState = (ShadowState) holder.owner;
                BitSet flags = shadowState.shadowFlags;
                flags.set(index, false);
                corner.applyShadowAngle(corner.shadowAngle);
                Matrix matrixCopy = new Matrix(matrix);
                ArrayList operations = new ArrayList<>(corner.shadowOperations);
                shadowState.cornerShadows[index] = new ShadowLayerPath(operations, matrixCopy);
            }

            int nextIndex = (index + 1) % 4;
            points = this.tmpPoints;
            corner = this.corners[index];
            points[0] = corner.endX;
            points[1] = corner.endY;
            this.cornerTransforms[index].mapPoints(points);
            float[] nextPoints = this.tmpEdgePoints;
            ShapePath nextCorner = this.corners[nextIndex];
            nextPoints[0] = nextCorner.startX;
            nextPoints[1] = nextCorner.startY;
            this.cornerTransforms[nextIndex].mapPoints(nextPoints);
            // The length is the straight gap from this corner's mapped end to the next corner's
            // mapped start, less 0.001 and never below zero. With zero-size corners on bounds 0,0
            // to 100,50, edge 0 runs from (100,0) to (100,50), giving 49.999.
            float edgeLength = Math.max((float)Math.hypot(this.tmpPoints[0] - this.tmpEdgePoints[0], this.tmpPoints[1] - this.tmpEdgePoints[1]) - 0.001F, 0.0F);
            // Each edge is built in local space as a straight line along x from the origin, then
            // placed by the edge transform.
            this.edgeShape.reset(0.0F, 270.0F, 0.0F);
            Object edgeTreatment;
            switch (index) {
                case 1:
                    edgeTreatment = model.bottomEdge;
                    break;
                case 2:
                    edgeTreatment = model.leftEdge;
                    break;
                case 3:
                    edgeTreatment = model.topEdge;
                    break;
                default:
                    edgeTreatment = model.rightEdge;
            }

            // The model must supply every edge treatment; a null one throws NullPointerException.
            Objects.requireNonNull(edgeTreatment);
            this.edgeShape.lineTo(edgeLength, 0.0F);
            this.edgePath.reset();
            this.edgeShape.applyToPath(this.edgeTransforms[index], this.edgePath);
            // An edge that overlaps either neighbouring corner goes into overlappedEdgePath, which
            // is unioned in at the end. Other edges are appended straight to the outline.
            if (this.clipEnabled && (this.intersectsCorner(this.edgePath, index) || this.intersectsCorner(this.edgePath, nextIndex))) {
                this.edgePath.op(this.edgePath, this.rectPath, Path.Op.DIFFERENCE);
                points = this.tmpPoints;
                ShapePath edge = this.edgeShape;
                points[0] = edge.startX;
                points[1] = edge.startY;
                this.edgeTransforms[index].mapPoints(points);
                // The overlapping edge becomes its own subpath starting at its mapped start point,
                // and it joins the outline through the union at the end.
                this.overlappedEdgePath.moveTo(this.tmpPoints[0], this.tmpPoints[1]);
                this.edgeShape.applyToPath(this.edgeTransforms[index], this.overlappedEdgePath);
            } else {
                this.edgeShape.applyToPath(this.edgeTransforms[index], path);
            }

            if (holder != null) {
                Matrix matrix = this.edgeTransforms[index];
                ShadowState shadowState = (ShadowState) holder.owner;
                // Edge shadows use flag bits 4 to 7, after the four corner bits, and are stored
                // from copies just as corner shadows are.
                shadowState.shadowFlags.set(index + 4, false);
                this.edgeShape.applyShadowAngle(this.edgeShape.shadowAngle);
                Matrix matrixCopy = new Matrix(matrix);
                ArrayList operations = new ArrayList<>(this.edgeShape.shadowOperations);
                shadowState.edgeShadows[index] = new ShadowLayerPath(operations, matrixCopy);
            }
        }

        // Closing draws from the end of the last edge back to the first corner's start.
        path.close();
        this.overlappedEdgePath.close();
        // The union runs only when some edge went into overlappedEdgePath.
        if (!this.overlappedEdgePath.isEmpty()) {
            path.op(this.overlappedEdgePath, Path.Op.UNION);
        }

    }

    /**
     * Tests whether an edge overlaps the given corner as placed by its transform. The edge path is
     * replaced by the intersection, and the result is true when that intersection's bounds have
     * positive width and height.
     */
    public final boolean intersectsCorner(Path edge, int index) {
        this.cornerPath.reset();
        this.corners[index].applyToPath(this.cornerTransforms[index], this.cornerPath);
        RectF pathBounds = new RectF();
        edge.computeBounds(pathBounds, true);
        this.cornerPath.computeBounds(pathBounds, true);
        edge.op(this.cornerPath, Path.Op.INTERSECT);
        edge.computeBounds(pathBounds, true);
        return !pathBounds.isEmpty() || pathBounds.width() > 1.0F && pathBounds.height() > 1.0F;
    }

}
