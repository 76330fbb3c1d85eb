package text;

/** String joining that reuses a builder holding a prefix. */
public final class TextJoin {
    private TextJoin() {}

    public static String join(StringBuilder prefix, String middle, String suffix) {
        return prefix.append(middle).append(suffix).toString();
    }
}
