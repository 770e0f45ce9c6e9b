/*
 * Gives the WebView a WebChromeClient that keeps the activity but overrides nothing, so default
 * chrome behaviour applies.
 */
package unnamed;

import android.webkit.WebChromeClient;

import com.alletec.player.MainActivity;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }
}
