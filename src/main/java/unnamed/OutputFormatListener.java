/*
 * Callback receiving a changed output Format and MediaFormat with presentation and release times.
 */
package unnamed;

import android.media.MediaFormat;

import androidx.media3.common.Format;

public interface OutputFormatListener {
    void onFormatChanged(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
