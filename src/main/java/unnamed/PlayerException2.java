/*
 * PlaybackException subtype that only forwards a message, a cause and an error code to its
 * superclass.
 */
package unnamed;

import androidx.media3.common.PlaybackException;

public final class PlayerException2 extends PlaybackException {
    
    public PlayerException2(String message, Exception cause, int code) {
        super(message, cause, code);
    }
}
