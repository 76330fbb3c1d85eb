/*
 * getCornerSize ignores bounds and always returns size, so the corner does not scale with the
 * shape.
 */
package shape.path;

import android.graphics.RectF;

/** Absolute corner size: the same for any bounds. */
public final class CornerSize {
    public final float size;

    public CornerSize(float size) {
        this.size = size;
    }

    public float getCornerSize(RectF bounds) {
        return size;
    }
}
