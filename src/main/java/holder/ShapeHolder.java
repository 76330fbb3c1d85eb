/*
 * The owner is typed Object, so code reading it must cast it back.
 */
package holder;

/** Passes the owner of a shape, such as its shape.path.ShadowState, to the code that builds it. */
public final class ShapeHolder {
    public final Object owner;

    public ShapeHolder(Object owner) {
        this.owner = owner;
    }
}
