/*
 * Robolectric tests of the activity as the page sees it. They cover which page loads and from
 * where, how key presses and the back gesture become key scripts for the page, how
 * picture-in-picture actions are labelled and reported, and what destroy releases. Most tests go
 * through Harness.start so that the page's scripts are recorded. The recorded scripts are compared
 * with exact strings built by key().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteAction;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.Rational;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.alletec.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageFromAssetsWithBothInterfaces() throws Exception {
        // setup() takes the activity through create, start and resume, so the page load and the
        // interface registration have already happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        String url = "https://appassets.androidplatform.net/assets/www/index.html";
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("XLNative") instanceof NativeBridge);
        assertTrue(web.getJavascriptInterface("XLStoreNative") instanceof StoreManager);
        // A non-null response shows that the WebView client itself answers the page URL from
        // packaged assets instead of the network.
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(activity.webView, request(url));
        assertNotNull(page);
        assertTrue(read(page.getData()).contains("XLAndroid"));
    }

    /**
     * A minimal main-frame GET with no headers and no gesture, which is enough for the client's
     * interception to resolve a URL.
     */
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

    /**
     * Copies until read returns a negative count and then decodes everything as UTF-8; a read of
     * zero bytes just loops again.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Builds the exact script the activity sends for a key. For example, key(13, "keydown", false)
     * gives window.XLAndroid&&XLAndroid.key(13,'keydown',false).
     */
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
        // The five-argument form sets the down time, event time, action, code and repeat count, so
        // this is the first auto-repeat of the held key; it is still reported as consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, 0, 23, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(1, 23)));
        // A mapped key keeps its repeat flag on keydown.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, 0, 85, 2)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(1, 85)));
        // Locked confirm keys, unmapped keys and Back (API 33+) go to the system.
        Harness.bridge(web).setKeyLock(true);
        // Codes 66, 29 and 4 must add no script. The wait below stops at four scripts, and the
        // exact list check shows that none of these three was forwarded.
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
        // Back gives a keydown and keyup pair with code 27 and no repeat.
        Harness.waitUntil(() -> web.scripts.size() == 6);
        assertEquals(Arrays.asList(key(27, "keydown", false), key(27, "keyup", false)), web.scripts.subList(4, 6));
    }

    @Test
    public void pictureInPictureActionsAndButtonsReachThePage() throws Exception {
        MainActivity[] out = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(out);
        MainActivity activity = out[0];
        // Page labels win; an action the page did not label keeps its English title.
        Harness.bridge(web).setLabels("{\"previous\":\"Zur\u00fcck\",\"play\":\"Abspielen\"}");
        // A session built with true has neighbours, which adds previous and next actions around
        // play or pause.
        activity.player.channel = new ChannelSession(activity.player, true);
        // Actions come out as previous, play, next. The first two take the page's labels, and next
        // falls back to its English title.
        List<RemoteAction> actions = activity.buildPipParams(new Rational(16, 9)).getActions();
        assertEquals(3, actions.size());
        assertEquals("Zur\u00fcck", actions.get(0).getTitle());
        assertEquals("Abspielen", actions.get(1).getTitle());
        assertEquals("Next channel", actions.get(2).getTitle());
        // Without neighbours only play or pause is offered.
        activity.player.channel = new ChannelSession(activity.player, false);
        assertEquals(1, activity.buildPipParams(new Rational(16, 9)).getActions().size());
        // Fires the next action from the first list. The expected scripts still put pip(true)
        // first, followed by the key pair with code 427.
        actions.get(2).getActionIntent().send();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        Harness.waitUntil(() -> web.scripts.size() == 3);
        assertEquals(Arrays.asList("window.XLAndroid&&XLAndroid.pip(true)", key(427, "keydown", false),
                key(427, "keyup", false)), web.scripts);
        // Leaving the app with no video stays out of picture-in-picture.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        // The feature is switched on so that only the missing video keeps the activity out of
        // picture-in-picture.
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void destroyReleasesWhatStartStarted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = activity.webView;
        ((NativeBridge) shadowOf(web).getJavascriptInterface("XLNative")).play("http://127.0.0.1:9/a.wav", 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.player.exoPlayer);
        // Each check below pairs something start created with its release: the player, both
        // executors, the WebView and the picture-in-picture receiver.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player.exoPlayer);
        assertTrue(activity.httpManager.executor.isShutdown());
        assertTrue(activity.store.executor.isShutdown());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // No PipReceiver may remain registered with the application after destroy.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.broadcastReceiver instanceof PipReceiver);
        }
    }
}
