/*
 * Pairs a Handler with a Dispatcher host and holds a mutable ready flag that starts false.
 */
package unnamed;

import android.os.Handler;

public final class HandlerBinding {
    public final Handler handler;
    public final Dispatcher host;
    public boolean ready;

    public HandlerBinding(Handler handler, Dispatcher host) {
        this.handler = handler;
        this.host = host;
    }
}
