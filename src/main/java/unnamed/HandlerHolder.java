/*
 * Mutable holder that pairs a Handler with an EventSink and has no logic of its own.
 */
package unnamed;

import android.os.Handler;

public final class HandlerHolder {
    public Handler handler;
    public EventSink eventSink;
}
