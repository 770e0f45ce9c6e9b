/*
 * Exposes playback control and native helpers to page script. Commands that change playback
 * capture the controller and post a lambda to its mainHandler, so every player call and controller
 * write happens on that thread. Queries return fields that the handler thread keeps current, so
 * they never call into the player and never block. HTTP calls go to the activity's HttpManager,
 * and orientation is saved before it is applied.
 */
package unnamed;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.alletec.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's XLNative object. Its methods run on the WebView's bridge thread: player work is
 * posted to the player's handler, and the getters read the controller's volatile fields.
 */
public final class NativeBridge {
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void play(String url, long startPositionMs, boolean hasNeighbors) {
        PlayerController c = activity.player;
        c.mainHandler.post(() -> {
            // The fields are assigned inside the posted task rather than on the bridge thread, so
            // the controller is only changed from its handler thread.
            c.url = url;
            c.startPositionMs = startPositionMs;
            // usingHls starts false, so each new URL is first tried as a progressive source;
            // PlayerListener retries it as HLS after a parse error.
            c.usingHls = false;
            // A fresh ChannelSession per play keeps hasNeighbors tied to the URL just started.
            c.channel = new ChannelSession(c, hasNeighbors);
            c.startPlayback(false);
        });
    }

    @JavascriptInterface
    public final void stop() {
        // PlayerTask kind 0 calls controller.release on the handler thread.
        activity.player.mainHandler.post(new PlayerTask(activity.player, (byte) 0));
    }

    @JavascriptInterface
    public final void pause() {
        PlayerController c = activity.player;
        c.mainHandler.post(() -> {
            // pause and resume do nothing while there is no player, such as before the first play.
            if (c.exoPlayer != null) {
                c.exoPlayer.pause();
            }
        });
    }

    @JavascriptInterface
    public final void resume() {
        PlayerController c = activity.player;
        c.mainHandler.post(() -> {
            if (c.exoPlayer != null) {
                c.exoPlayer.play();
            }
        });
    }

    /** The page hears seekdone with this position once the player is ready there. */
    @JavascriptInterface
    public final void seek(int positionMs) {
        PlayerController c = activity.player;
        c.mainHandler.post(() -> {
            if (c.exoPlayer != null) {
                // The position is stored before seekTo. PlayerListener calls flushPendingSeek when
                // the state next turns READY.
                c.pendingSeekMs = positionMs;
                c.exoPlayer.seekTo(positionMs);
            }
        });
    }

    /** index is an entry's "index" in the track list. */
    @JavascriptInterface
    public final void selectTrack(int index) {
        PlayerController c = activity.player;
        c.mainHandler.post(() -> {
            // The bounds check runs on the handler thread against the list as it stands then. A
            // negative index, or one beyond a list that has shrunk since the page read it, is
            // ignored.
            if (index >= 0 && index < c.tracks.size()) {
                ((TrackEntry) c.tracks.get(index)).select(c);
            }
        });
    }

    @JavascriptInterface
    public final String getState() {
        // This and the getters below return whatever the handler thread last stored, without
        // calling into the player.
        return activity.player.state;
    }

    @JavascriptInterface
    public final long getPosition() {
        // ProgressPoller refreshes this every 500 ms, so it can lag the true position by about
        // that much.
        return activity.player.cachedPositionMs;
    }

    @JavascriptInterface
    public final long getDuration() {
        // The value is 0 while the duration is unknown, because ProgressPoller maps C.TIME_UNSET
        // to 0.
        return activity.player.durationMs;
    }

    @JavascriptInterface
    public final String getTrackList() {
        return activity.player.trackListJson;
    }

    @JavascriptInterface
    public final String getSelectedTrack() {
        return activity.player.selectedTrackJson;
    }

    @JavascriptInterface
    public final String getError() {
        return activity.player.errorMessage;
    }

    /** The picture-in-picture button labels: {"previous", "play", "pause", "next"}. */
    @JavascriptInterface
    public final void setLabels(String json) {
        try {
            // The parsed object replaces the previous labels as a whole and is never merged with
            // them.
            activity.labels = new JSONObject(json);
        } catch (JSONException e) {
            // Labels that are not a JSON object leave the current ones in place.
        }
    }

    /** While locked, the confirm keys go to the system instead of the page. */
    @JavascriptInterface
    public final void setKeyLock(boolean locked) {
        activity.keyInputLocked = locked;
    }

    /** Saved as v2Upright, read at the next start, and applied now. */
    @JavascriptInterface
    public final void setUpright(boolean upright) {
        ((SharedPreferences) activity.preferences.get()).edit().putBoolean("v2Upright", upright).apply();
        // The preference is written on the bridge thread with apply, which saves asynchronously,
        // while the orientation change itself is posted to the player's handler.
        activity.player.mainHandler.post(() -> activity.applyOrientation(upright));
    }

    /** headers is a JSON object of names to values, or empty; the result comes back as XLAndroid.httpResult. */
    @JavascriptInterface
    public final void httpRequest(int id, String method, String url, String headers, String body) {
        // The call returns at once and the response arrives later by id. For a cached GET, the
        // result is delivered before this call returns.
        activity.httpManager.request(id, method, url, headers, body);
    }

    @JavascriptInterface
    public final void httpCancel(int id) {
        // An unknown or already finished id is ignored.
        activity.httpManager.cancel(id);
    }
}
