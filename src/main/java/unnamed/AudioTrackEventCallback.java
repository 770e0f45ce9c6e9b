/*
 * Relays AudioTrack stream events to the owning sink's listener queue. Data requests and
 * tear-downs both send event kind 3, and the end of presentation sends kind 4, each through
 * sendEvent with -1 as its first argument.
 */
package unnamed;

import android.media.AudioTrack;

public final class AudioTrackEventCallback extends AudioTrack.StreamEventCallback {
    public final SinkReference owner;

    public AudioTrackEventCallback(SinkReference owner) {
        this.owner = owner;
    }

    @Override
    public final void onDataRequest(AudioTrack audioTrack, int sizeInFrames) {
        // owner.sink must be an AudioOutput; any other sink fails this cast.
        SinkEvent action = new SinkEvent((byte) 3);
        ((AudioOutput) owner.sink).listenerQueue.sendEvent(-1, action);
    }

    @Override
    public final void onPresentationEnded(AudioTrack audioTrack) {
        SinkEvent action = new SinkEvent((byte) 4);
        ((AudioOutput) owner.sink).listenerQueue.sendEvent(-1, action);
    }

    @Override
    public final void onTearDown(AudioTrack audioTrack) {
        SinkEvent action = new SinkEvent((byte) 3);
        ((AudioOutput) owner.sink).listenerQueue.sendEvent(-1, action);
    }
}
