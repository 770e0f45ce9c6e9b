/*
 * Polled every 200 ms on the controller's handler. The wait is tied to the player instance: when a
 * different ExoPlayer appears, the clock restarts, so one checker can be posted again across
 * retries without keeping the old start time. Each run ends in one of five ways: no player, ready,
 * a player error left to the listener, a timeout, or another check.
 */
package unnamed;

import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Posted after prepare: re-posts itself until the new player is ready, then sets ready and starts
 * the progress poller. Past the controller's timeoutMs the page gets an error instead.
 */
public final class ReadyChecker implements Runnable {
    public final PlayerController controller;
    public final byte kind;
    /** The player being waited for and when the wait for it began. */
    public ExoPlayer player;
    public long startedAtMs;

    public ReadyChecker(PlayerController controller, byte kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlayerController c = this.controller;
        if (c.exoPlayer == null) {
            // When no player exists the checks stop and nothing is posted again.
            return;
        }
        if (c.exoPlayer != player) {
            player = c.exoPlayer;
            startedAtMs = SystemClock.uptimeMillis();
        }
        // A short stream may already have ended, which it does only after being ready.
        if (player.getPlaybackState() >= Player.STATE_READY) {
            c.ready = true;
            // Removing the queued poller first keeps only one poll loop running, even when a later
            // player becomes ready.
            c.mainHandler.removeCallbacks(c.progressPoller);
            c.mainHandler.post(c.progressPoller);
        } else if (player.getPlayerError() != null) {
            // The listener has already told the page; a retry posts this checker again.
            return;
        } else if (SystemClock.uptimeMillis() - startedAtMs >= c.timeoutMs) {
            // For example, with timeoutMs 10000 and a wait that began at 5000 ms uptime, the first
            // run at or after 15000 ms fails. The player is left as it is, and the checker is not
            // posted again.
            c.state = "ERROR";
            c.errorMessage = "timeout";
            c.sendEvent("error", c.errorMessage);
        } else {
            // Checks again in 200 ms.
            c.mainHandler.postDelayed(this, 200);
        }
    }
}
