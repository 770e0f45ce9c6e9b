/*
 * Turns a choice in the page's track list into a player change. An entry built from the transport
 * stream's audio state switches by pid and rebuilds playback. An entry built from a player group
 * is applied in place as a track selection override. select expects the controller's handler
 * thread and does nothing when there is no player.
 */
package unnamed;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

/**
 * One entry of the page's track list: either an audio stream of the track state (id is its pid)
 * or track trackIndex of a player group (id -1).
 */
public final class TrackEntry {
    public final int index;
    public final int type;
    public final Tracks.Group group;
    public final int trackIndex;
    public final int id;

    public TrackEntry(int index, int type, Tracks.Group group, int trackIndex, int id) {
        this.index = index;
        this.type = type;
        this.group = group;
        this.trackIndex = trackIndex;
        this.id = id;
    }

    /** Runs on the controller's handler. */
    public final void select(PlayerController controller) {
        if (controller.exoPlayer == null) {
            return;
        }
        // An id of -1 marks a player-group entry; any other id is a pid.
        if (id != -1) {
            // The data source keeps only the selected pid in each program map it reads, so the
            // player is rebuilt at the current position to read the stream again.
            AudioTrackState state = controller.trackState;
            state.selectedPid = id;
            // If several tracks share the pid, the last one's language wins.
            for (Object track : state.tracks) {
                if (((AudioTrackInfo) track).pid == id) {
                    state.preferredLanguage = ((AudioTrackInfo) track).language;
                }
            }
            // Saved before the restart so the rebuilt player resumes where this one was, keeping
            // the same HLS or progressive choice.
            controller.startPositionMs = controller.exoPlayer.getCurrentPosition();
            controller.startPlayback(controller.usingHls);
            return;
        }
        // The override replaces any override already set for this track type, and the type is
        // re-enabled so a type that was disabled plays again.
        controller.exoPlayer.setTrackSelectionParameters(controller.exoPlayer.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(type, false)
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex))
                .build());
    }
}
