/*
 * Pairs an operation list with its placement matrix. Both are held by reference, so later changes
 * to either show through.
 */
package shape.path;

import android.graphics.Matrix;

import java.util.List;

/** Shadow operations of one corner or edge, in local space, with the matrix that places them. */
public final class ShadowLayerPath {
    public final List<ShapePath.Operation> operations;
    public final Matrix matrix;

    public ShadowLayerPath(List<ShapePath.Operation> operations, Matrix matrix) {
        this.operations = operations;
        this.matrix = matrix;
    }
}
