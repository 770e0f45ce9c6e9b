/*
 * Tests the update path the store manager offers the page. A served APK is checked against its
 * declared size, SHA-256 and version code, then committed through the package installer, and every
 * outcome reaches the page as a storeStatus script. Setup serves the build's own resource package,
 * and update() builds a request that matches it exactly, so each failing case changes a single
 * field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import com.alletec.player.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    private HttpServer server;
    private byte[] apk;
    private MainActivity activity;
    private Harness.RecordingWebView web;
    private StoreManager store;

    @Before
    public void serveTheBuiltApk() throws Exception {
        // The build's resource package is an APK of this app (versionCode 4).
        apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
        Map<String, byte[]> bodies = Harness.bodies();
        bodies.put("/update.apk", apk);
        server = Harness.serve(bodies);
        MainActivity[] out = new MainActivity[1];
        web = Harness.start(out);
        activity = out[0];
        store = activity.store;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject update() throws Exception {
        StringBuilder hash = new StringBuilder();
        // b & 255 turns each byte into 0 to 255, so every byte prints as exactly two uppercase hex
        // digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            hash.append(String.format("%02X", b & 255));
        }
        return new JSONObject().put("url", Harness.url(server, "/update.apk")).put("size", apk.length)
                .put("sha256", hash).put("versionCode", 4);
    }

    /**
     * Waits for at least one new script after the update call and returns the first one, which is
     * its status.
     */
    private String statusAfter(JSONObject json) throws Exception {
        int before = web.scripts.size();
        store.update(json.toString());
        Harness.waitUntil(() -> web.scripts.size() > before);
        return web.scripts.get(before);
    }

    @Test
    public void aGoodUpdateIsCommittedAndItsResultReachesThePage() throws Exception {
        // Allowing install requests lets the update get past the permission check.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        boolean[] committed = {false};
        // onFinished with success shows that the session was committed and completed.
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int sessionId) {
            }

            public void onBadgingChanged(int sessionId) {
            }

            public void onActiveChanged(int sessionId, boolean active) {
            }

            public void onProgressChanged(int sessionId, float progress) {
            }

            public void onFinished(int sessionId, boolean success) {
                committed[0] = success;
            }
        }, new Handler(Looper.getMainLooper()));
        store.update(update().toString());
        Harness.waitUntil(() -> committed[0]);
        // The system's status for the session reaches the page.
        activity.sendBroadcast(new Intent("com.alletec.player.direct.INSTALL_STATUS").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        String installed = "window.XLAndroid&&XLAndroid.storeStatus(\"installed\")";
        Harness.waitUntil(() -> web.scripts.contains(installed));
    }

    @Test
    public void badUpdatesAndAMissingPermissionAreReported() throws Exception {
        String failed = "window.XLAndroid&&XLAndroid.storeStatus(\"failed\")";
        // Each case changes one field of a matching request: the size is off by one, the hash is
        // wrong, the version code differs from the file's 4, or the version code is missing. All
        // of them end as failed.
        assertEquals(failed, statusAfter(update().put("size", apk.length + 1)));
        assertEquals(failed, statusAfter(update().put("sha256", "00")));
        assertEquals(failed, statusAfter(update().put("versionCode", 5)));
        JSONObject missingKey = update();
        missingKey.remove("versionCode");
        assertEquals(failed, statusAfter(missingKey));
        // Without install permission, the status is permission rather than failed, even for an
        // otherwise matching request.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("window.XLAndroid&&XLAndroid.storeStatus(\"permission\")", statusAfter(update()));
    }
}
