/*
 * raise casts failure to Throwable and throws it through a generic method whose type parameter is
 * inferred as RuntimeException, so callers need no throws clause. The cast to T is erased at run
 * time, so the original object is thrown unchanged.
 */
package support;

/** Rethrows a failure carried as an Object, checked or not, without wrapping it. */
public final class Failures {
    private Failures() {}

    /** Throws failure, which must be a Throwable. */
    public static void raise(Object failure) {
        // A non-Throwable fails here with ClassCastException. A null passes the cast, and throwing
        // it raises NullPointerException.
        Failures.<RuntimeException>sneakyThrow((Throwable) failure);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable failure) throws T {
        throw (T) failure;
    }
}
