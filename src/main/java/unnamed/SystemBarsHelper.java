/*
 * Two static window helpers with no shared state: one stops the decor from fitting the system
 * windows, and the other sets how hidden system bars behave on a swipe.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public final class SystemBarsHelper {
    /** API 30 to 34: lets the content draw behind the system bars (the default from API 35). */
    public static void prepareWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars come back on a swipe and hide again by themselves. */
    public static void applyHideBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
