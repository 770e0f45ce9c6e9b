package unnamed;

/**
 * Adds no state; it only forwards message, cause and code.
 */
public final class PlayerException2 extends PlayerException {
    
    public PlayerException2(String message, Exception cause, int code) {
        super(message, cause, code);
    }
}
