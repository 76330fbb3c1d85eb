/*
 * The arrays start full of nulls and the BitSet starts clear, so an unbuilt layer reads as null
 * and is not flagged.
 */
package shape.path;

import java.util.BitSet;

/** Shadow layers of the last outline built, one per corner and one per edge. */
public final class ShadowState {
    /** A set bit marks a layer that cannot be drawn as a shadow: corners at 0 to 3, edges at 4 to 7. */
    public final BitSet shadowFlags = new BitSet(8);
    public final ShadowLayerPath[] cornerShadows = new ShadowLayerPath[4];
    public final ShadowLayerPath[] edgeShadows = new ShadowLayerPath[4];
}
