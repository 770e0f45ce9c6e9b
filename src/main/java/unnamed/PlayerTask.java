/*
 * Binds one controller to an action chosen by kind, so it can be posted to the handler from other
 * threads; NativeBridge.stop, for example, posts kind 0.
 */
package unnamed;

/**
 * Work run on the controller's handler. Kind 0 releases the controller; kind 2 rebuilds the track
 * list from the player and sends it to the page.
 */
public final class PlayerTask implements Runnable {
    public final PlayerController controller;
    public final byte kind;

    public PlayerTask(PlayerController controller, byte kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                controller.release();
                break;
            // Every kind other than 0 takes this branch, kind 2 among them.
            default:
                // The player may have been released since this task was posted.
                if (controller.exoPlayer != null) {
                    controller.buildTrackList(controller.exoPlayer.getCurrentTracks());
                    // The event is sent after the rebuild, so it carries the same JSON that
                    // getTrackList returns.
                    controller.sendEvent("tracks", controller.trackListJson);
                }
                break;
        }
    }
}
