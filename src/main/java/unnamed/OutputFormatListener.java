package unnamed;

import android.media.MediaFormat;

/**
 * Called with a track format, its platform MediaFormat and two timestamps.
 */
public interface OutputFormatListener {
    void onFormatChanged(long presentationTimeUs, long releaseTimeNs, TrackFormat format, MediaFormat mediaFormat);
}
