package unnamed;

public final class CollectionUtil {
    /** A hash table capacity that holds n entries at the default load factor without resizing. */
    public static int capacityFor(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < 1073741824 ? (int) (n / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }
}
