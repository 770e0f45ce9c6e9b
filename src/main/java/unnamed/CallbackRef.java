/*
 * Immutable pairing of a callback target with its kind byte, as held by the shared audio track
 * state.
 */
package unnamed;

/**
 * Holds the object that a callback reaches; kind 23 holds the PlayerController told of track
 * changes.
 */
public final class CallbackRef {
    public final Object target;
    public final byte kind;

    public CallbackRef(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }
}
