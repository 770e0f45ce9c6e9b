/*
 * Checked exception that can be created bare or wrapping a cause.
 */
package unnamed;

public final class PlayerException extends Exception {
    public PlayerException() {}

    public PlayerException(Throwable cause) {
        super(cause);
    }
}
