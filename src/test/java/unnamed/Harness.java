/*
 * Shared setup for the Robolectric tests. start swaps the activity's page view for a recording
 * view that keeps every evaluated script, so tests can read what the page would have received.
 * waitUntil then drives the main looper until a condition on those scripts or on app state holds.
 * serve and wav supply local HTTP content for the playback and download tests.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alletec.player.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the started activity with a WebView that records every script, and a local server. */
final class Harness {
    /** Records the scripts that the app evaluates in the page. */
    static final class RecordingWebView extends WebView {
        /**
         * Copy-on-write, so tests can iterate the list while new scripts are appended without a
         * ConcurrentModificationException.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is only stored, never run, and the callback is never called.
            scripts.add(script);
        }
    }

    /** Starts MainActivity as a launcher does; the page's scripts then land in the returned view. */
    static List<String> lastScripts;

    /**
     * The NativeBridge is read from the original view's registered interface and kept in the new
     * view's tag, where bridge() finds it. Only scripts sent after the swap are recorded. Each
     * call points lastScripts at the newest view.
     */
    static RecordingWebView start(MainActivity[] out) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordingWebView web = new RecordingWebView(activity);
        web.setTag(shadowOf(activity.webView).getJavascriptInterface("XLNative"));
        // Attached in the page's place, so that scripts posted to it run.
        ((ViewGroup) activity.webView.getParent()).addView(web);
        activity.webView = web;
        lastScripts = web.scripts;
        out[0] = activity;
        return web;
    }

    /**
     * Works only for views returned by start, whose tag holds the bridge.
     */
    static NativeBridge bridge(RecordingWebView web) {
        return (NativeBridge) web.getTag();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s of real time. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Each round advances the looper clock by 20 ms and sleeps 2 ms of real time so that server
     * and player threads can progress. A 1000 ms timer therefore fires after about 50 rounds. The
     * final idle runs whatever became due at the last clock step.
     */
    static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; page got " + lastScripts);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the given bodies by path on 127.0.0.1; a path not in the map answers 404. */
    static HttpServer serve(Map<String, byte[]> bodies) throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** 30 seconds of 8 kHz 16-bit mono silence as a WAV file. */
    static byte[] wav() {
        // 8000 samples per second times 2 bytes gives 16000 bytes per second, so 480000 bytes last
        // 30 s.
        int data = 480000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The 44-byte PCM header holds the RIFF size (36 plus data), a 16-byte fmt chunk, format
        // 1, 1 channel, 8000 Hz, 16000 bytes/s, block align 2 and 16 bits. The data bytes stay
        // zero from allocate, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    static Map<String, byte[]> bodies() {
        // Concurrent because the server's handler reads it on its own thread while a test may
        // still add paths.
        return new ConcurrentHashMap<>();
    }

    private Harness() {
    }
}
