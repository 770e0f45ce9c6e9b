/*
 * Static wrappers around platform calls added in later API levels. StoreManager, for one, checks
 * for SDK 33 before it calls registerExported.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;

/**
 * Calls of newer platform APIs, kept apart so that older devices never load them.
 */
public final class PipCompat {
    /** Nothing to prepare on this platform; called before the first action is built. */
    public static void init() {
    }

    /**
     * RemoteAction exists from API 26. The icon and title appear on a picture-in-picture button,
     * and the PendingIntent fires when the button is pressed.
     */
    public static RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence description,
            PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    /** API 33+: registers a receiver that the system (picture-in-picture, the installer) may reach. */
    public static void registerExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a registration must state whether it is exported; RECEIVER_EXPORTED lets
        // broadcasts sent from outside the app reach the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
