package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.alletec.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageFromAssetsWithBothInterfaces() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        String url = "https://appassets.androidplatform.net/assets/www/index.html";
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("XLNative") instanceof NativeBridge);
        assertTrue(web.getJavascriptInterface("XLStoreNative") instanceof StoreManager);
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(activity.webView, request(url));
        assertNotNull(page);
        assertTrue(read(page.getData()).contains("XLAndroid"));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String key(int code, String type, boolean repeat) {
        return "window.XLAndroid&&XLAndroid.key(" + code + ",'" + type + "'," + repeat + ")";
    }

    @Test
    public void keysReachThePageAsItsCodes() throws Exception {
        // What the manifest's enableOnBackInvokedCallback gives on a device; Robolectric's parser skips it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        MainActivity[] out = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(out);
        MainActivity activity = out[0];
        // A confirm key is 13; its auto-repeat is swallowed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 23)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, 0, 23, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(1, 23)));
        // A mapped key keeps its repeat flag on keydown.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, 0, 85, 2)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(1, 85)));
        // Locked confirm keys, unmapped keys and Back (API 33+) go to the system.
        Harness.bridge(web).setKeyLock(true);
        activity.dispatchKeyEvent(new KeyEvent(0, 66));
        activity.dispatchKeyEvent(new KeyEvent(0, 29));
        activity.dispatchKeyEvent(new KeyEvent(0, 4));
        Harness.waitUntil(() -> web.scripts.size() >= 4);
        assertEquals(Arrays.asList(key(13, "keydown", false), key(13, "keyup", false), key(10252, "keydown", true),
                key(10252, "keyup", false)), web.scripts);
        // Back reaches the page through the back callback.
        OnBackInvokedCallback back = ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView()
                .getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback();
        back.onBackInvoked();
        Harness.waitUntil(() -> web.scripts.size() == 6);
        assertEquals(Arrays.asList(key(27, "keydown", false), key(27, "keyup", false)), web.scripts.subList(4, 6));
    }
}
