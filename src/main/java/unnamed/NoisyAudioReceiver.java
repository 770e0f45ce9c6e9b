/*
 * Broadcast receiver that reacts only to the audio-becoming-noisy intent, by posting a
 * ReceiverRunnable of kind 2, built around this receiver, to the dispatcher. Intents with other
 * actions are ignored, and the owner and listener are only stored here.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final EventHandler dispatcher;
    public final NoisyAudioManager owner;
    public final PlayerHolder listener;

    public NoisyAudioReceiver(NoisyAudioManager owner, EventHandler dispatcher, PlayerHolder listener) {
        this.owner = owner;
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            ReceiverRunnable event = new ReceiverRunnable(this, (byte) 2);
            this.dispatcher.post(event);
        }
    }
}
