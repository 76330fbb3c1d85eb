/*
 * Resolves the base URL on every call, so a changed system property takes effect on the next call.
 */
package text;

/**
 * Holds the portal base URL. The system property portal.base.url points runs and tests at another
 * portal, such as the stand-in in stubs/portal.
 */
public final class Strings {

    public static final String PORTAL_BASE = "https://app.portal.example/";

    private Strings() {
    }

    /** The portal base URL without its trailing end characters, e.g. https://app.portal.example. */
    public static String trimmedBase(char end) {
        String base = System.getProperty("portal.base.url", PORTAL_BASE);
        int length = base.length();
        // Example: a base ending in two slashes, with end '/', loses both of them.
        while (length > 0 && base.charAt(length - 1) == end) {
            length--;
        }
        return base.substring(0, length);
    }
}
