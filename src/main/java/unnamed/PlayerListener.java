/*
 * As a Player.Listener it turns player callbacks into controller field writes, followed by page
 * events through sendEvent. The playback state maps to a string, and a parse-class error on a
 * progressive source triggers one HLS retry instead of an error. Track, video-size and cue changes
 * update the track list, the view's aspect ratio and the native captions.
 */
package unnamed;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

/**
 * Keeps the controller's state, tracks, screen flag, aspect ratio and captions current and tells
 * the page what the player does.
 */
public final class PlayerListener implements Player.Listener {
    public final PlayerController controller;

    public PlayerListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        PlayerController c = this.controller;
        switch (playbackState) {
            case Player.STATE_IDLE:
                c.state = "IDLE";
                break;
            case Player.STATE_BUFFERING:
                c.state = "BUFFERING";
                break;
            case Player.STATE_READY:
                c.state = "READY";
                break;
            // STATE_ENDED is the only value left, so the default case maps it.
            default:
                c.state = "ENDED";
                break;
        }
        c.sendEvent("state", c.state);
        // A pending seek is flushed only once the player is READY again after seeking.
        if (playbackState == Player.STATE_READY) {
            c.flushPendingSeek();
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // The screen is kept on exactly while the player is playing, and onStateChanged runs after
        // every change of that flag.
        controller.setKeepScreenOn(isPlaying);
        controller.onStateChanged.run();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        PlayerController c = this.controller;
        // A progressive source that fails to parse (error codes 3001 to 3004) is tried once more
        // as HLS.
        if (!c.usingHls && error.errorCode / 1000 == 3) {
            c.startPlayback(true);
            return;
        }
        c.state = "ERROR";
        // Gives text such as ERROR_CODE_IO_NETWORK_CONNECTION_FAILED followed by the message. A
        // null message is appended as the word null.
        c.errorMessage = error.getErrorCodeName() + ": " + error.getMessage();
        c.sendEvent("error", c.errorMessage);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // The list is rebuilt before the event is sent, so getTrackList on the bridge thread
        // already returns the new JSON.
        controller.buildTrackList(tracks);
        controller.sendEvent("tracks", controller.trackListJson);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // The width is scaled by the pixel aspect ratio so anamorphic video keeps its display
        // shape: 1440x1080 with a ratio of 4/3 gives 1920/1080, about 1.78. A zero dimension gives
        // 0 rather than Infinity or NaN.
        float ratio = videoSize.width == 0 || videoSize.height == 0
                ? 0F : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        controller.playerView.setAspectRatio(ratio);
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        // Captions are drawn natively in subtitleView and are not sent to the page.
        controller.subtitleView.setCues(cueGroup.cues);
    }
}
