package unnamed;

public final class KotlinSupport {
    /** Closes the resource after cause was thrown; a failure to close is added to cause. */
    public static void closeFinally(AutoCloseable resource, Throwable cause) {
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
