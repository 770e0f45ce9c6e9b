/*
 * Turns a system Back gesture into a full key press for the page. It sends keydown and then keyup
 * through the activity, so page handlers see the usual pair.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.alletec.player.MainActivity;

/**
 * API 33+: Back reaches the page as key 27 (keydown and keyup).
 */
public final class BackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.sendKeyEvent(27, "keydown", false);
        activity.sendKeyEvent(27, "keyup", false);
    }
}
