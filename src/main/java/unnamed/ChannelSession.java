/*
 * A new instance is created for each play request from the page and stored on the controller. The
 * neighbour flag is fixed when it is built, while isPlaying asks the current player every time.
 */
package unnamed;

/**
 * The channel the page started: whether it has neighbours (as the page said) and whether the
 * player is playing it.
 */
public final class ChannelSession {
    public final PlayerController controller;
    public final boolean neighbors;

    public ChannelSession(PlayerController controller, boolean neighbors) {
        this.controller = controller;
        this.neighbors = neighbors;
    }

    public final boolean hasNeighbors() {
        return neighbors;
    }

    public final boolean isPlaying() {
        // Returns false when no player exists, rather than failing.
        return controller.exoPlayer != null && controller.exoPlayer.isPlaying();
    }
}
