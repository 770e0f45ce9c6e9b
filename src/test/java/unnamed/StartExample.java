/*
 * A runnable example rather than a check. It starts MainActivity under Robolectric, then prints
 * the URL the page view last loaded and the simple class name of each of the two JavaScript
 * interfaces. It asserts nothing, so it passes as long as the activity starts and both interfaces
 * are registered.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import com.alletec.player.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The README's start command: launches MainActivity under Robolectric and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("MainActivity started, page: " + web.getLastLoadedUrl());
        for (String name : new String[] {"XLNative", "XLStoreNative"}) {
            System.out.println("JavaScript interface " + name + ": "
                    + web.getJavascriptInterface(name).getClass().getSimpleName());
        }
    }
}
