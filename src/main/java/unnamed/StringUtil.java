package unnamed;

public final class StringUtil {
    /** The text without leading and trailing spaces and control characters. */
    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }
}
