/*
 * Updates the app at the page's request in stages. On one background thread, runUpdate parses the
 * request, download streams the APK to the cache while hashing it, and verifyVersion reads the
 * downloaded versionCode. Only when all three pass does install run on the UI thread, writing a
 * PackageInstaller session and committing it. Failures before the commit are reported directly
 * through callback; the final outcome arrives later as a broadcast to the kind-2 PipReceiver,
 * which install registers once. Because the executor has one thread, two downloads never write
 * update.apk at the same time.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.alletec.player.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.CloseableKt;

import org.json.JSONObject;

/**
 * The page's XLStoreNative object: downloads an update of the app to cache/update.apk, checks
 * its size, SHA-256 and versionCode, and installs it through a PackageInstaller session. Every
 * status reaches the page through callback.
 */
public final class StoreManager {
    public final MainActivity context;
    public final WebBridge callback;
    /**
     * A single thread runs update requests one after another, in the order the page sends them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The install status receiver, registered when the first install is committed. */
    public PipReceiver receiver;

    public StoreManager(MainActivity context, WebBridge callback) {
        this.context = context;
        this.callback = callback;
    }

    /** json: {"url", "size", "sha256", "versionCode"}; the download runs on the executor. */
    @JavascriptInterface
    public final void update(String json) {
        // Returns at once to the bridge thread. Nothing is reported until a check fails, the
        // install cannot start or the installer sends its status.
        executor.execute(() -> runUpdate(json));
    }

    public final void runUpdate(String json) {
        MainActivity activity = this.context;
        try {
            JSONObject info = new JSONObject(json);
            // The same fixed file is reused, so each update overwrites the previous download.
            File file = new File(activity.getCacheDir(), "update.apk");
            String url = info.getString("url");
            // size is compared with the downloaded file's byte count, so a wrong size fails even
            // when the hash matches.
            long size = info.getLong("size");
            String sha256 = info.getString("sha256");
            // Locale.ROOT keeps case mapping independent of the device locale, so hex
            // digits compare the same everywhere.
            String hash = sha256.toLowerCase(Locale.ROOT);
            // download throws on any mismatch, which skips verifyVersion and install and reports
            // failed.
            download(url, size, hash, file);
            // The versionCode is checked against the downloaded archive, not against the installed
            // app.
            verifyVersion(file, info.getLong("versionCode"));
            // Installation runs on the UI thread only after download and version
            // checks return without throwing.
            activity.runOnUiThread(() -> install(file));
        } catch (Exception e) {
            // Any failure, including a missing JSON key, is reported as "failed".
            reportFailure("failed");
        }
    }

    public final void install(File file) {
        // Writes the downloaded APK into an install session and commits it.
        MainActivity activity = this.context;
        // From API 26 the app must be allowed to request installs. Without it,
        // "permission" is reported and no session is opened.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            reportFailure("permission");
        } else {
            try {
                PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
                // MODE_FULL_INSTALL installs the whole APK. setAppPackageName ties the session to
                // this app's own package, so an APK with another package name fails the session.
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                // createSession returns a session id and openSession opens that session for
                // writing. A throw from either leads to the failed report below.
                PackageInstaller.Session session = packageInstaller.openSession(packageInstaller.createSession(params));
                try {
                    FileInputStream stream = new FileInputStream(file);
                    try {
                        // The declared length matches the file, so the session knows
                        // the full size before writing.
                        OutputStream output = session.openWrite("update.apk", 0L, file.length());
                        try {
                            byte[] buffer = new byte[8192];
                            // Copies 8 KiB at a time until read returns -1.
                            for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
                                output.write(buffer, 0, read);
                            }
                            // Flushed to storage before the stream is closed and the
                            // session committed.
                            session.fsync(output);
                        } catch (Throwable t) {
                            // On error the stream is closed with the error kept as
                            // primary, then rethrown. On success it is closed normally
                            // below.
                            CloseableKt.closeFinally(output, t);
                            throw t;
                        }
                        output.close();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(stream, t);
                        throw t;
                    }
                    stream.close();
                    // The status receiver is registered at most once per updater,
                    // however many installs are committed.
                    if (receiver == null) {
                        // This StoreManager becomes the receiver's owner, so statuses reach this
                        // instance's callback.
                        receiver = new PipReceiver(this, (byte) 2);
                        if (Build.VERSION.SDK_INT >= 33) {
                            PipCompat.registerExported(activity, receiver,
                                    new IntentFilter("com.alletec.player.direct.INSTALL_STATUS"));
                        } else {
                            // Before API 33, a receiver registered without flags is exported, so
                            // the installer's broadcast arrives the same way.
                            activity.registerReceiver(receiver,
                                    new IntentFilter("com.alletec.player.direct.INSTALL_STATUS"));
                        }
                    }
                    // setPackage keeps the status broadcast within this app.
                    Intent intent = new Intent("com.alletec.player.direct.INSTALL_STATUS")
                            .setPackage(activity.getPackageName());
                    // From API 31 it is mutable, so the installer can add the status. Request code 0
                    // with the same intent yields the same PendingIntent for every
                    // commit.
                    session.commit(PendingIntent.getBroadcast(activity, 0, intent,
                            (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT)
                            .getIntentSender());
                } catch (Throwable t) {
                    // The session is closed with the error attached and the error is rethrown. The
                    // outer block catches only Exception, so an Error still propagates out of
                    // install.
                    CloseableKt.closeFinally(session, t);
                    throw t;
                }
                // Closing after the commit releases this process's handle; the install continues
                // and reports through the broadcast.
                session.close();
                // Returning here skips the failure report. Any Exception from the
                // session work falls through to it.
                return;
            } catch (Exception e) {
                // reported below
            }
            reportFailure("failed");
        }
    }

    /** Downloads url to file; throws unless it has the given size and SHA-256 (lowercase hex). */
    public final void download(String url, long size, String sha256, File file) throws Exception {
        // The response code is not checked here. For status 400 and above, getInputStream throws,
        // and runUpdate reports failed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The digest receives exactly the bytes written to the file, so the hash covers the saved
        // APK without a second read.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 255 turns the signed byte into 0 to 255, so %02x prints exactly two digits; byte
            // -1 gives ff, not ffffffff.
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        // The expected hash must be lowercase hex, which runUpdate ensures. A file that fails the
        // check stays in the cache until the next update overwrites it.
        if (file.length() != size || !hex.toString().equals(sha256)) {
            throw new IOException("size or SHA-256 does not match");
        }
    }

    /** Throws unless the archive is an APK with this versionCode. */
    public final void verifyVersion(File file, long versionCode) throws IOException {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        // getPackageArchiveInfo returns null when the file is not a parsable APK, and null counts
        // as a mismatch. The int versionCode field is widened to long, so a requested value above
        // Integer.MAX_VALUE never matches.
        if (info == null || info.versionCode != versionCode) {
            throw new IOException("versionCode does not match");
        }
    }

    public final void reportFailure(String status) {
        // Every outcome this class reports itself goes through here; installed comes only from the
        // receiver.
        callback.evaluate(status);
    }
}
