/*
 * Runs HTTP requests for the page off the calling thread and reports each one as JSON text through
 * a WebBridge. request either answers a cached GET at once or registers a FutureTask under the
 * page's id and queues it. run performs the exchange, caches successful GET bodies and sends its
 * result only if its id is still registered, which is how cancel silences a request. The map,
 * cache and callback are used from both the caller's thread and executor threads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Native HTTP for the page. Requests run on the executor; a running one is kept in
 * pendingRequests by id until it ends or is cancelled; a finished GET body is kept in cache by URL
 * and answers the same GET again. Each result goes to callback as one JSON object:
 * {id, status, body} or {id, status: 0, error}.
 */
public final class HttpManager {
    /**
     * All four fields are assigned from outside and must be set before the first request, because
     * request and run use them without checks.
     */
    public WebBridge callback;
    public ExecutorService executor;
    public Map<Integer, Future<?>> pendingRequests;
    public Map<String, String> cache;

    public final void request(int id, String method, String url, String headers, String body) {
        // Only GET is served from cache, and only for a URL that earlier returned 2xx. The answer
        // is sent synchronously on the caller's thread with status 200, whatever 2xx status was
        // first received; for example, a cached 204 comes back as 200.
        if ("GET".equals(method) && cache.containsKey(url)) {
            callback.evaluate(result(id, 200, cache.get(url), null));
            return;
        }
        // FutureTask wraps run so that cancel(true) can interrupt the worker; the null is the
        // unused result value.
        FutureTask<Void> task = new FutureTask<>(() -> run(id, method, url, headers, body), null);
        // Stored before it starts, so a request that ends at once still finds its entry.
        pendingRequests.put(id, task);
        executor.execute(task);
    }

    /** A cancelled request sends no result. */
    public final void cancel(int id) {
        Future<?> task = pendingRequests.remove(id);
        if (task != null) {
            // Removing the entry first is what keeps run silent. cancel(true) then interrupts the
            // worker thread if the task has started, or stops it from ever starting.
            task.cancel(true);
        }
    }

    public final void run(int id, String method, String url, String headers, String body) {
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                // The connect attempt gives up after 10 s, and a read gives up after 15 s without
                // data. Either timeout throws and becomes a status-0 error result.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                // Null or empty headers mean no extra headers. Any other string must parse as a
                // JSON object, or the JSONException becomes an error result.
                JSONObject headerObject = new JSONObject(headers == null || headers.isEmpty() ? "{}" : headers);
                for (Iterator<String> names = headerObject.keys(); names.hasNext(); ) {
                    String name = names.next();
                    connection.setRequestProperty(name, headerObject.getString(name));
                }
                // A body is written only when it is non-empty; setDoOutput makes the connection
                // send it, encoded as UTF-8.
                if (body != null && !body.isEmpty()) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Status 400 and above reads the error stream, which can be null; the in != null
                // check then leaves the body empty.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[8192];
                        for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
                            bytes.write(buffer, 0, read);
                        }
                    }
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                String text = bytes.toString("UTF-8");
                // Only 2xx GET bodies are cached, keyed by the full URL; nothing here ever removes
                // an entry.
                if ("GET".equals(method) && status >= 200 && status < 300) {
                    cache.put(url, text);
                }
                result = result(id, status, text, null);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure becomes status 0 with the exception's text as error and no body. This
            // includes a malformed URL, bad headers, a timeout or an interrupt from cancel.
            result = result(id, 0, null, String.valueOf(e));
        }
        // A request cancelled while it ran has no entry left and sends nothing.
        if (pendingRequests.remove(id) != null) {
            callback.evaluate(result);
        }
    }

    /**
     * With error null it adds body, otherwise error. For example, result(7, 200, "ok", null) gives
     * {"id":7,"status":200,"body":"ok"}. A JSONException is rethrown unchecked, so callers need no
     * catch.
     */
    public static String result(int id, int status, String body, String error) {
        try {
            JSONObject result = new JSONObject().put("id", id).put("status", status);
            return (error == null ? result.put("body", body) : result.put("error", error)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
