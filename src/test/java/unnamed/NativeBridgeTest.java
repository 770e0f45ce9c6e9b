/*
 * Tests the page-to-native bridge: the orientation preference and the HTTP proxy that answers page
 * requests with httpResult scripts. serveEcho starts a counting server whose body echoes the
 * X-Page header. httpResult parses the recorded scripts back into JSON by request id, so each test
 * checks status, body, caching and cancellation from what the page would receive. The server is
 * stopped after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alletec.player.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private HttpServer server;
    /**
     * Counts the requests that reached the server, which tells cache hits apart from network
     * fetches.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serveEcho() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // With no X-Page header, getFirst gives null, so the body reads hello null.
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("X-Page")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return Harness.url(server, "/data");
    }

    /**
     * Strips the call prefix and the closing parenthesis to parse the JSON argument. Returns the
     * first result with that id, or null while none has arrived.
     */
    private static JSONObject httpResult(Harness.RecordingWebView web, int id) throws Exception {
        for (String script : web.scripts) {
            String prefix = "window.XLAndroid&&XLAndroid.httpResult(";
            if (script.startsWith(prefix)) {
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (result.getInt("id") == id) {
                    return result;
                }
            }
        }
        return null;
    }

    @Test
    public void uprightIsSavedAppliedAndUsedAtTheNextStart() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        // 13 is ActivityInfo's full-user orientation, the value used when no preference is saved;
        // 6 is sensor landscape.
        assertEquals(13, activity[0].getRequestedOrientation());
        Harness.bridge(web).setUpright(false);
        Harness.waitUntil(() -> activity[0].getRequestedOrientation() == 6);
        // Stored under v2Upright in the activity's private preferences, with true as the default.
        assertFalse(activity[0].getPreferences(0).getBoolean("v2Upright", true));
        // A second activity reads the saved false and starts in landscape.
        Harness.start(activity);
        assertEquals(6, activity[0].getRequestedOrientation());
    }

    @Test
    public void aRequestIsAnsweredToThePage() throws Exception {
        String url = serveEcho();
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        // The header value contains an apostrophe, which must survive the request and come back
        // intact in the result script.
        Harness.bridge(web).httpRequest(1, "GET", url, "{\"X-Page\":\"it's\"}", "");
        Harness.waitUntil(() -> httpResult(web, 1) != null);
        assertEquals(200, httpResult(web, 1).getInt("status"));
        assertEquals("hello it's", httpResult(web, 1).getString("body"));
        // A finished request is removed from the pending map.
        assertTrue(activity[0].httpManager.pendingRequests.isEmpty());
    }

    @Test
    public void cachedGetsCancelledAndUnreachableRequests() throws Exception {
        String url = serveEcho();
        MainActivity[] activity = new MainActivity[1];
        Harness.RecordingWebView web = Harness.start(activity);
        NativeBridge bridge = Harness.bridge(web);
        bridge.httpRequest(1, "GET", url, "", "");
        Harness.waitUntil(() -> httpResult(web, 1) != null);
        // The same GET again is answered from the cache.
        bridge.httpRequest(2, "GET", url, "", "");
        Harness.waitUntil(() -> httpResult(web, 2) != null);
        assertEquals("hello null", httpResult(web, 2).getString("body"));
        assertEquals(1, requests.get());
        // The socket's backlog accepts connections, but the test never accepts them, so a request
        // to it hangs.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            bridge.httpRequest(3, "GET", "http://127.0.0.1:" + silent.getLocalPort() + "/", "", "");
            // Cancelling removes the request from the pending map at once, and no result is ever
            // sent for id 3.
            bridge.httpCancel(3);
            assertTrue(activity[0].httpManager.pendingRequests.isEmpty());
            // Nothing is expected to listen on port 9, so this request fails and reports status 0
            // with an error field.
            bridge.httpRequest(4, "GET", "http://127.0.0.1:9/", "", "");
            Harness.waitUntil(() -> httpResult(web, 4) != null);
            assertEquals(0, httpResult(web, 4).getInt("status"));
            assertTrue(httpResult(web, 4).has("error"));
            // Checked after id 4 has answered, which gives the cancelled request time to have sent
            // anything.
            assertEquals(null, httpResult(web, 3));
        }
    }
}
