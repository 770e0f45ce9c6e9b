/*
 * Self-rescheduling poll on the controller's main handler. Each run copies the position and
 * duration from the player, then posts itself again 500 ms later.
 */
package unnamed;

import androidx.media3.common.C;

/**
 * Keeps the controller's cachedPositionMs and durationMs current, twice a second, while a player
 * exists, so the bridge thread can read them.
 */
public final class ProgressPoller implements Runnable {
    public final PlayerController controller;
    public final byte kind;

    public ProgressPoller(PlayerController controller, byte kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlayerController c = this.controller;
        if (c.exoPlayer == null) {
            // Once the player is gone the loop stops for good. ReadyChecker starts it again for
            // the next player after removing any queued copy.
            return;
        }
        c.cachedPositionMs = c.exoPlayer.getCurrentPosition();
        long duration = c.exoPlayer.getDuration();
        // C.TIME_UNSET is reported as 0; the player returns it while the duration is unknown.
        c.durationMs = duration == C.TIME_UNSET ? 0L : duration;
        c.mainHandler.postDelayed(this, 500);
    }
}
